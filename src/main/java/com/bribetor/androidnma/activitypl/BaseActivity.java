/*
 * Holds what the app's pages share. onCreate registers each page with CompleteQuit, so quit() can
 * close them all later. The class builds the shared top bar, toasts, popups and croutons. Its
 * helpers read and write the static Cache and three SharedPreferences files: NMA_SETTING for
 * login, NMA_CACHE and MENU_SETTING. assignCacheData fills Cache from NMA_SETTING, and
 * clearUserCache empties the session fields of both. The contact helpers read ContactDbHelper
 * cursors into nested maps in Cache, keyed first by org id and then by user id or department code,
 * and the JSON helpers share one Jackson mapper.
 */
package com.bribetor.androidnma.activitypl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bribetor.androidnma.activitypl.file.FileDownloadActivity;
import com.bribetor.androidnma.db.ContactDbHelper;
import com.bribetor.androidnma.domain.Contact;
import com.bribetor.androidnma.domain.FileInfo;
import com.bribetor.components.AlertDialog;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.components.crouton.Crouton;
import com.bribetor.components.crouton.Style;
import com.bribetor.ioop.bcs.agreement.pojo.ResponseObject;
import com.bribetor.util.AndroidHelper;
import com.bribetor.util.Cache;
import com.bribetor.util.CompleteQuit;
import com.bribetor.util.ConfigurationHelper;
import com.bribetor.util.Constants;
import com.bribetor.util.JsonHelper;
import com.bribetor.util.SharedPreferenceHelper;
import com.bribetor.util.StringHelper;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * 所有页面的基类: 公共顶部栏、提示、缓存参数、版本与退出。
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class BaseActivity extends Activity {

	/** 纵向布局中占满宽度的子项 */
	public static final LinearLayout.LayoutParams LP_FW = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	/** 纵向布局中占满宽度、高 1 像素的分隔线 */
	public static final LinearLayout.LayoutParams LP_FW_1_H = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, 1);

	// One mapper is shared by stringToObject and jsonToList, so a parse does not build its own
	// mapper.
	private static final ObjectMapper MAPPER = new ObjectMapper();

	// Set to this in onCreate, so anonymous listeners and tasks in subclasses can reach the page.
	protected Activity activity;
	protected Bundle bundle;
	protected Intent intent;
	// Built while the activity is created, so it is bound to the UI thread's looper and posted
	// work runs there.
	protected Handler handler = new Handler();
	protected ListView listView;
	// progressDialog and resInfo are shared with subclasses' AsyncTasks: they are set in
	// onPreExecute or doInBackground and read in onPostExecute.
	protected CustomProgressDialog progressDialog;
	protected ResponseObject resInfo;
	protected String msg = "";
	// initGrid sets both to one eighth of the screen width.
	protected int width, height;
	/** 列表的当前页与下一页 */
	protected String pageNum = "1";
	protected String pageNextNum = "";
	protected PullToRefreshListView mPullToRefreshListView;
	protected LinearLayout mListViewNoDataLL;
	protected PopupWindow mPopupWindow;
	/** 公共顶部栏 (common_top_panel): 返回、操作按钮和标题 */
	protected Button commonTopBackBtn, commonTopOptBtn;
	protected TextView commonTopTitleTV;
	/** 主界面标签页顶部的操作按钮 */
	protected Button mainTopOptBtn;
	// Fetched once in onCreate, for subclasses.
	protected Vibrator vibrator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// Registering every page here lets quit() close them all through exitAll. This only
		// happens if subclasses call super.onCreate.
		CompleteQuit.getInstance().pushActivity(this);
	}

	/**
	 * 选图片的弹出框 (mine.PopupWindows) 的"拍照"与"从相册中选择": 由选图片的页面实现
	 */
	public void camera() {
	}

	// Empty, like camera(); a page that does not override it does nothing when the option is
	// chosen.
	public void photoWall() {
	}

	/**
	 * 初始化公共顶部栏: 标题, 返回按钮关闭页面
	 */
	protected void initCommonTopBar(String title) {
		// The layout passed to setContentView must include common_top_panel, or these lookups
		// return null and setText throws.
		commonTopBackBtn = (Button) findViewById(R.id.common_top_panel_left_btn);
		commonTopOptBtn = (Button) findViewById(R.id.common_top_panel_right_btn);
		commonTopTitleTV = (TextView) findViewById(R.id.common_top_panel_middle_tv);
		commonTopTitleTV.setText(title);
		commonTopBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back only finishes the page and sets no result.
				finish();
			}
		});
	}

	/**
	 * 顶部栏右侧按钮的图片
	 */
	protected void setBtnRight(int resId) {
		// The right button is made visible only here, so a page that never calls this keeps the
		// visibility set in its layout.
		commonTopOptBtn.setVisibility(View.VISIBLE);
		commonTopOptBtn.setBackgroundResource(resId);
	}

	/**
	 * 客户端自定义Toast
	 */
	public void showToast(Context context, String msg, Constants.TOAST_TYPE toastType, int lastTime) {
		// A toast with a custom view: the ALERT type gets one background colour and every other
		// type gets the other.
		View v = View.inflate(context, R.layout.common_toast, null);
		Toast toast = new Toast(context);
		toast.setView(v);
		v.findViewById(R.id.common_toast_ll).setBackgroundColor(
				toastType == Constants.TOAST_TYPE.ALERT ? 0xEECC3333 : 0xEE3377CC);
		((TextView) v.findViewById(R.id.common_toast_tv)).setText(msg);
		// lastTime goes straight to setDuration, so callers pass 0 (LENGTH_SHORT) or 1
		// (LENGTH_LONG).
		toast.setDuration(lastTime);
		toast.show();
	}

	/**
	 * 在顶部栏按钮下方弹出菜单, 点菜单外关闭
	 */
	protected void setPopWindow(PopupWindow popupWindow, View anchor) {
		// A background drawable is set because on older Android versions a popup without one
		// ignores outside touches and so never closes.
		popupWindow.setBackgroundDrawable(new ColorDrawable(0));
		popupWindow.setOutsideTouchable(true);
		popupWindow.showAsDropDown(anchor);
	}

	/**
	 * 在指定布局中显示的提示
	 */
	protected Crouton createCrouton(Activity activity, String text, Style style, int viewGroupResId) {
		return Crouton.makeText(activity, text, style, viewGroupResId);
	}

	protected void showCrouton(Crouton crouton, int duration) {
		crouton.setDuration(duration).show();
	}

	/**
	 * 通知主页刷新某类待办的未读数
	 */
	protected void refreshUnread(String typeId, int num) {
		// This action must match the filter that MainActivity registers for mUnreadReceiver, which
		// reacts only by refreshing the office list.
		Intent unreadIntent = new Intent("com.bribetor.REFRESH_TYPE_UNREAD");
		unreadIntent.putExtra("num", num);
		unreadIntent.putExtra("typeId", typeId);
		sendBroadcast(unreadIntent);
	}

	/**
	 * 当前版本名称
	 */
	public String getVersion() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// An empty string is returned when the package info lookup fails.
			return "";
		}
	}

	/**
	 * 版本标识: "_" + 平台编码, 如 _JT
	 */
	public static String getVerCode() {
		// The platform.code property with an underscore in front, so "JT" gives "_JT".
		return "_" + ConfigurationHelper.getPropertyByStr("platform.code");
	}

	/**
	 * 服务器版本是否比当前版本新
	 */
	protected boolean isUpdate(String newVersion) {
		// A blank server version never counts as newer.
		if (StringHelper.isBlank(newVersion)) {
			return false;
		}
		// Compares the dot-separated numeric parts from left to right, treating a missing part of
		// the shorter version as 0; the first part that differs decides. For example, 2.1.10
		// against an installed 2.1.9 compares 2=2, then 1=1, then 10>9, so the result is true. A
		// non-numeric part makes parseInt throw NumberFormatException, and this method does not
		// catch it.
		String[] news = newVersion.split("\\.");
		String[] olds = getVersion().split("\\.");
		for (int i = 0; i < Math.max(news.length, olds.length); i++) {
			int n = i < news.length ? Integer.parseInt(news[i].trim()) : 0;
			int o = i < olds.length ? Integer.parseInt(olds[i].trim()) : 0;
			if (n != o) {
				return n > o;
			}
		}
		// Every part is equal, for example 2.1 against 2.1.0, so this is not an update.
		return false;
	}

	/**
	 * 手机信息: 登录时提交
	 */
	protected void initMobileInfo() {
		Cache.HANDMODEL = Build.MODEL;
		Cache.HANDSYS = Build.VERSION.RELEASE;
		Cache.NMAVERSION = getVersion();
		// The resolution is stored as width*height, for example 1080*1920.
		Cache.RESOLUTION = AndroidHelper.getEqumentWidth(this) + "*" + AndroidHelper.getEqumentHeight(this);
		try {
			// Reading the device and subscriber ids needs the phone-state permission; without it
			// the SecurityException sets both to empty strings instead of crashing.
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			Cache.IMEI = tm.getDeviceId();
			Cache.IMSI = tm.getSubscriberId();
		} catch (SecurityException e) {
			Cache.IMEI = "";
			Cache.IMSI = "";
		}
	}

	/**
	 * 没有网络: 提示打开网络设置
	 */
	protected void setNetConnection() {
		// Settings is the left button and Cancel the right; both dismiss the dialog, and Settings
		// first opens the system wireless settings.
		final AlertDialog dialog = new AlertDialog(this);
		dialog.setTitle("提示").setIcon(R.drawable.common_tips).setMsg("网络连接不可用,是否进行设置?")
				.setLeftBtnText("设置").setRightBtnText("取消")
				.setLeftBtnListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
						dialog.dismiss();
					}
				}).setRightBtnListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
	}

	/**
	 * 退出程序: 关闭所有页面
	 */
	protected void quit() {
		// Passes killProcess=true, so the process is ended after every registered page has closed.
		quit(true);
	}

	protected void quit(boolean killProcess) {
		CompleteQuit.getInstance().exitAll(killProcess);
	}

	protected void exit() {
		// Does the same as quit(), including killing the process.
		quit();
	}

	/**
	 * 登录保存的设置 (NMA_SETTING)
	 */
	protected Map<String, String> getInitParams() {
		// Returns every saved pair in NMA_SETTING; assignCacheData and getOaUrl both read it.
		return SharedPreferenceHelper.getParams(this, "NMA_SETTING");
	}

	/**
	 * 进程重启后从登录保存的设置恢复缓存, 未登录返回 false
	 */
	protected boolean assignCacheData() {
		Map<String, String> map = getInitParams();
		// A blank saved sid means there is no saved login, so Cache is left as it is and the
		// method returns false.
		if (StringHelper.isBlank(map.get("sid"))) {
			return false;
		}
		// The keys are a mix of literals and Constants names, and they must match what login
		// saved; a key that is missing puts null into that Cache field.
		Cache.SID = map.get("sid");
		Cache.SESSION_ID = map.get("sessionId");
		Cache.USER_ACCOUNT = map.get("login_name");
		Cache.USER_PWD = map.get("login_pwd");
		Cache.ORG_ID = map.get(Constants.ORG_ID);
		Cache.USER_NAME = map.get(Constants.USER_NAME);
		Cache.USER_PHONE = map.get(Constants.USER_PHONE);
		Cache.FULL_ORG_NAME = map.get(Constants.FULL_ORG_NAME);
		Cache.ORG_DISPLAY_NAME = map.get(Constants.ORG_DISPLAY_NAME);
		Cache.OA_URL = map.get(Constants.OA_URL);
		Cache.ATTACHMENT_DOWNLOAD_ADDRESS = map.get(Constants.ATTACHMENT_DOWNLOAD_ADDRESS);
		Cache.ATTACHMENT_UPLOAD_ADDRESS = map.get(Constants.ATTACHMENT_UPLOAD_ADDRESS);
		Cache.ATTACHMENT_DELETE_ADDRESS = map.get(Constants.ATTACHMENT_DELETE_ADDRESS);
		Cache.IS_HAVE_RELATIVEORG = map.get(Constants.IS_HAVE_RELATIVEORG);
		// The menu lists are saved as JSON text; jsonToList turns a missing or unparsable value
		// into an empty list.
		Cache.MENU_LIST = jsonToList(map.get(Constants.MENU_LIST));
		Cache.MENUS_RIGHT = jsonToList(map.get(Constants.MENUS_RIGHT));
		return true;
	}

	/**
	 * OA 地址: 正文中的相对路径以它补全
	 */
	protected String getOaUrl() {
		// Prefers Cache.OA_URL in memory and falls back to the saved login settings when it is
		// blank, for example before assignCacheData has run.
		return StringHelper.isNotBlank(Cache.OA_URL) ? Cache.OA_URL : getInitParams().get(Constants.OA_URL);
	}

	/**
	 * 本地缓存 (NMA_CACHE)
	 */
	protected Map<String, String> getCacheParams() {
		return SharedPreferenceHelper.getParams(this, "NMA_CACHE");
	}

	protected void savaCacheParams(Map<String, String> map) {
		// Writes the map into NMA_CACHE through SharedPreferenceHelper.
		SharedPreferenceHelper.saveParams(this, "NMA_CACHE", map);
	}

	/**
	 * 导航菜单配置 (MENU_SETTING)
	 */
	protected Map getMenuParams() {
		return SharedPreferenceHelper.getParams(this, "MENU_SETTING");
	}

	protected void saveMenuParams(Map map) {
		SharedPreferenceHelper.saveParams(this, "MENU_SETTING", map);
	}

	protected void clearMenuParams() {
		// Removes every key in MENU_SETTING, including the menus saved for other SIDs, and writes
		// synchronously with commit.
		getSharedPreferences("MENU_SETTING", Context.MODE_PRIVATE).edit().clear().commit();
	}

	/**
	 * 退出登录: 清除用户缓存和保存的登录信息
	 */
	protected void clearUserCache() {
		// Only the session ids, the password and the publishing rights are reset; the account
		// name, org and menu lists stay in Cache.
		Cache.SID = "";
		Cache.SESSION_ID = "";
		Cache.USER_PWD = "";
		Cache.publishableType = null;
		Cache.hasPublicRight = 0;
		SharedPreferences.Editor editor = getSharedPreferences("NMA_SETTING", Context.MODE_PRIVATE).edit();
		// The saved sid becomes empty, so assignCacheData returns false on the next start;
		// login_auto is removed entirely.
		editor.putString("sid", "").putString("sessionId", "").putString("login_pwd", "").remove("login_auto");
		editor.commit();
	}

	/**
	 * 网格图标的大小: 每行四格, 图标占半格
	 */
	protected void initGrid() {
		// For example, a screen 1080 pixels wide gives square icons of 135 pixels.
		width = AndroidHelper.getEqumentWidth(this) / 8;
		height = width;
	}

	/**
	 * 单位 (部门) 名称
	 */
	protected String getOrgNameByDeptId(String orgId) {
		// Builds a new ContactDbHelper for each call.
		return new ContactDbHelper(this).getOrgNameById(orgId);
	}

	/**
	 * 选中部门的人员放入已选人员 (Cache.conPersonSel)
	 */
	protected void getUserIdAndNameByDeptId(String orgId, String deptCode) {
		addPersonsToCache(new ContactDbHelper(this).getUsersByDeptCode(orgId, deptCode));
	}

	/**
	 * 用户id串 (逗号分隔) 对应的人员放入已选人员
	 */
	protected void addUserToCacheByUserId(String userIds) {
		addPersonsToCache(new ContactDbHelper(this).getUsersByIds(userIds));
	}

	// Each row becomes a type-1 Contact keyed by user_id under its org_id. A user who is already
	// selected is replaced but keeps their place, because a LinkedHashMap keeps its first
	// insertion order. The cursor is closed here, so callers must not use it afterwards.
	private void addPersonsToCache(Cursor cursor) {
		while (cursor.moveToNext()) {
			String orgId = cursor.getString(cursor.getColumnIndex("org_id"));
			String userId = cursor.getString(cursor.getColumnIndex("user_id"));
			putSelected(Cache.conPersonSel, orgId, userId, new Contact(1, orgId, userId,
					cursor.getString(cursor.getColumnIndex("user_img")), cursor.getString(cursor.getColumnIndex("user_name")),
					cursor.getString(cursor.getColumnIndex("user_phone"))));
		}
		cursor.close();
	}

	// Creates the inner map for an org the first time that org is used; it is a LinkedHashMap, so
	// the selections list in the order they were chosen.
	private static void putSelected(Map<String, LinkedHashMap<String, Contact>> sel, String orgId, String key, Contact contact) {
		if (sel.get(orgId) == null) {
			sel.put(orgId, new LinkedHashMap<String, Contact>());
		}
		sel.get(orgId).put(key, contact);
	}

	/**
	 * 从通讯录进入时, 所选的部门或人员作为参与人放入已选 (Cache.conUnitSel / conPersonSel)
	 */
	protected void getJoiner(boolean bIfDept, String orgId, String code, String userId, String userName, String userPhone) {
		// A department goes to conUnitSel as type 2, keyed by its code; a person goes to
		// conPersonSel as type 1, keyed by userId.
		if (bIfDept) {
			putSelected(Cache.conUnitSel, orgId, code, new Contact(2, orgId, userId, code, userName, userPhone));
		} else {
			putSelected(Cache.conPersonSel, orgId, userId, new Contact(1, orgId, userId, code, userName, userPhone));
		}
	}

	/**
	 * 复制已选单位或人员, bIfClear 时先清空目标
	 */
	protected void copyMapData(Map<String, LinkedHashMap<String, Contact>> src,
			Map<String, LinkedHashMap<String, Contact>> dest, boolean bIfClear) {
		// Without bIfClear, each org in src replaces the same org in dest, and dest's other orgs
		// remain. The inner maps are copied, but the Contact objects in them are shared by both
		// sides.
		if (bIfClear) {
			dest.clear();
		}
		for (Map.Entry<String, LinkedHashMap<String, Contact>> entry : src.entrySet()) {
			dest.put(entry.getKey(), new LinkedHashMap<String, Contact>(entry.getValue()));
		}
	}

	/**
	 * 详情页的附件列表: 每个附件一行 (图标、名称和大小), 点击后选择打开或下载 (FileDownloadActivity, downloadType)
	 */
	public void setFileRowView(LinearLayout layout, final Activity activity, List<FileInfo> fileList, final int downloadType) {
		// Appends one row per file without clearing the layout first, so calling this twice lists
		// every file twice.
		for (final FileInfo fi : fileList) {
			View row = View.inflate(activity, R.layout.list_item_file_view, null);
			((ImageView) row.findViewById(R.id.iv_icon)).setBackgroundResource(AndroidHelper.getTypePic(fi.getFileType()));
			((TextView) row.findViewById(R.id.tv_title)).setText(fi.getFileName() + "(" + fi.getFileSize() + ")");
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Open and Download each dismiss the dialog and start FileDownloadActivity;
					// the two differ only in isOpen.
					final AlertDialog dialog = new AlertDialog(activity);
					dialog.setTitle("提示").setIcon(R.drawable.common_tips).setMsg("请选择文件操作类型：")
							.setLeftBtnText("打开").setMiddleBtnText("下载").setRightBtnText("取消")
							.setLeftBtnListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
									download(true);
								}
							}).setMiddleBtnListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
									download(false);
								}
							});
				}

				private void download(boolean isOpen) {
					// Every extra comes from the clicked FileInfo, which the row's listener
					// captured, plus the downloadType given to setFileRowView.
					Intent intent = new Intent(activity, FileDownloadActivity.class);
					intent.putExtra("url", fi.getaUrl());
					intent.putExtra("fileId", fi.getFileId());
					intent.putExtra("fileName", fi.getFileName());
					intent.putExtra("isOpen", isOpen);
					intent.putExtra("downloadType", downloadType);
					activity.startActivity(intent);
				}
			});
			layout.addView(row, LP_FW);
		}
	}

	/**
	 * 输入是否符合每个正则
	 */
	protected boolean ifMeetRequire(String str, String... regs) {
		// Each pattern must match the whole string, because matches is used and not find. With no
		// patterns the result is true. The patterns are compiled again on every call.
		for (String reg : regs) {
			if (!Pattern.compile(reg).matcher(str).matches()) {
				return false;
			}
		}
		return true;
	}

	public static Object stringToObject(String json, Class clazz) throws Exception {
		// Parses into the given class with the shared mapper; parse errors go to the caller.
		return MAPPER.readValue(json, clazz);
	}

	protected List<Map<String, String>> jsonToList(String json) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		try {
			// Parsed as a raw List, so each element is whatever Jackson builds for a JSON object,
			// whatever the declared element type. On any failure the empty list created above is
			// returned.
			list = MAPPER.readValue(json, List.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	protected List<Map> jsonToListMap(String json) {
		// The same parse as jsonToList, cast to raw maps.
		return (List) jsonToList(json);
	}

	protected String listToJsonMap(List<Map> list) {
		try {
			// Returns "" when JsonHelper fails.
			return JsonHelper.listToJsonMap(list);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
