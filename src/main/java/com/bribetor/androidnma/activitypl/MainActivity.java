/*
 * Hosts four tabs in a TabHost. The office, contact and mine tabs run as embedded activities,
 * while the app tab is a view in this layout that holds a grid of navigation entries.
 * initNavigation fills the grid from the MENU_SETTING entries saved for the current Cache.SID,
 * filtered by Cache.RIGHTS, and toModule turns a tapped entry's type code into a module page. The
 * menu-editing pages return under REQUEST_MENU to reload the grid; any other result is forwarded
 * to the current tab page. onCreate also registers the unread-refresh receiver, which onDestroy
 * removes, and starts the contact sync and NmaService.
 */
package com.bribetor.androidnma.activitypl;

import android.app.Activity;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.Toast;

import com.bribetor.androidnma.activitypl.calendar.CalendarActivity;
import com.bribetor.androidnma.activitypl.collaborate.CollborateMainNewActivity;
import com.bribetor.androidnma.activitypl.doc.DocListActivity;
import com.bribetor.androidnma.activitypl.docRead.DocReadListActivity;
import com.bribetor.androidnma.activitypl.docexin.DocExInListActivity;
import com.bribetor.androidnma.activitypl.ecp.ECPInstructionActivity;
import com.bribetor.androidnma.activitypl.info.DocumentManagerActivity;
import com.bribetor.androidnma.activitypl.mail.MailListActivity;
import com.bribetor.androidnma.activitypl.meeting.MeetingListActivity;
import com.bribetor.androidnma.activitypl.message.MesSendActivity;
import com.bribetor.androidnma.activitypl.mission.MissionListActivity;
import com.bribetor.androidnma.activitypl.notice.NoticeListActivity;
import com.bribetor.androidnma.activitypl.report.ReportListActivity;
import com.bribetor.androidnma.activitypl.shake.ShakeToSignActivity;
import com.bribetor.androidnma.activitypl.survey.SurveyListActivity;
import com.bribetor.androidnma.activitypl.vote.VoteListActivity;
import com.bribetor.androidnma.activitypl.workplan.WorkplanListActivity;
import com.bribetor.androidnma.adapter.NavConfigAdapter;
import com.bribetor.androidnma.db.ContactDbHelper;
import com.bribetor.androidnma.service.ContactService;
import com.bribetor.androidnma.service.NmaService;
import com.bribetor.components.navigation.Navigation;
import com.bribetor.util.Cache;
import com.bribetor.util.Constants;
import com.bribetor.util.JsonHelper;
import com.bribetor.util.SharedPreferenceHelper;
import com.bribetor.util.StringHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * 主界面: 底部菜单 (办公、应用、通讯录、我的) 切换的标签页。
 * 办公、通讯录、我的是各自的页面, 它们经 getParent() 启动的页面的返回值由这里交给当前页
 * (OnTabActivityResultListener); 应用页是各模块的导航。
 */
@SuppressWarnings("deprecation")
public class MainActivity extends TabActivity {

	/** 我的: 新消息提示 */
	public static ImageButton mMainMineMsgIB;
	/** 导航菜单的排序 (DragGridViewActivity) 和应用设置 (AppAdjustActivity) */
	private static final int REQUEST_MENU = 2001;

	private TabHost mTabHost;
	/**
	 * The adapter's backing list; initNavigation refills it in place, so the adapter keeps the
	 * same reference.
	 */
	private List<Navigation> mNavList = new ArrayList<Navigation>();
	private NavConfigAdapter mNavAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_layout);
		// Static, so each new MainActivity's onCreate replaces it with that instance's view.
		mMainMineMsgIB = (ImageButton) findViewById(R.id.main_mine_message_ib);

		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		// The tags are the names that onCheckedChanged and getLocalActivityManager().getActivity
		// use; the app tab is a view, so it has no activity behind it.
		mTabHost.addTab(mTabHost.newTabSpec("office").setIndicator("office").setContent(new Intent(this, OfficeActivity.class)));
		mTabHost.addTab(mTabHost.newTabSpec("app").setIndicator("app").setContent(R.id.app_layout_out_ll));
		mTabHost.addTab(mTabHost.newTabSpec("contact").setIndicator("contact")
				.setContent(new Intent(this, ContactActivity.class)));
		mTabHost.addTab(mTabHost.newTabSpec("mine").setIndicator("mine").setContent(new Intent(this, MineActivity.class)));
		((RadioGroup) findViewById(R.id.main_tab_group)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any checked id other than app, contact or mine falls back to office.
				mTabHost.setCurrentTabByTag(checkedId == R.id.main_tab_app ? "app"
						: checkedId == R.id.main_tab_contact ? "contact" : checkedId == R.id.main_tab_mine ? "mine" : "office");
			}
		});
		((RadioButton) findViewById(R.id.main_tab_office)).setChecked(true);

		GridView navGrid = (GridView) findViewById(R.id.dragGridView);
		mNavAdapter = new NavConfigAdapter(this, mNavList, true);
		navGrid.setAdapter(mNavAdapter);
		navGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes mNavList, which is the same list the adapter shows.
				toModule(mNavList.get(position).getType());
			}
		});
		// 长按: 排序导航菜单
		navGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				startActivityForResult(new Intent(MainActivity.this, DragGridViewActivity.class), REQUEST_MENU);
				// Returning true consumes the long press, so it does not also count as a click.
				return true;
			}
		});
		findViewById(R.id.app_adds_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses the same REQUEST_MENU code as the sort page, so a save on either one
				// reloads the grid.
				startActivityForResult(new Intent(MainActivity.this, AppAdjustActivity.class), REQUEST_MENU);
			}
		});
		// Runs after the adapter is set, because initNavigation calls notifyDataSetChanged on it.
		initNavigation();
		// Registered here and removed in onDestroy, so the receiver lives exactly as long as this
		// activity.
		registerReceiver(mUnreadReceiver, new IntentFilter("com.bribetor.REFRESH_TYPE_UNREAD"));

		// 本单位通讯录还没下载时在后台下载: 选人页面 (ConDeptSelActivity) 只等它, 不自己下载本单位
		ContactDbHelper dbHelper = new ContactDbHelper(this).open();
		// Any state other than SYNC_STATE_DONE marks the org as syncing and starts ContactService
		// for Cache.ORG_ID.
		if (!ContactDbHelper.SYNC_STATE_DONE.equals(dbHelper.ifNeedSync(Cache.ORG_ID))) {
			dbHelper.setSyncState(Cache.ORG_ID, ContactDbHelper.SYNC_STATE_SYNCING);
			startService(new Intent(this, ContactService.class).putExtra("org_id", Cache.ORG_ID));
		}
		// The helper is closed right away; the service does the download.
		dbHelper.close();
		// 后台服务: 创建时注册来电监听 (来电提醒)
		startService(new Intent(this, NmaService.class));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mUnreadReceiver);
		super.onDestroy();
	}

	/**
	 * 某类待办有了变化 (BaseActivity.refreshUnread): 主页的待办列表重新读取
	 */
	private BroadcastReceiver mUnreadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Finds the embedded office page by its tab tag. If that tab has not been created yet,
			// or is not an OfficeActivity, nothing happens. The broadcast's num and typeId extras
			// are never read.
			Activity office = getLocalActivityManager().getActivity("office");
			if (office instanceof OfficeActivity) {
				((OfficeActivity) office).refreshList();
			}
		}
	};

	/**
	 * 导航菜单: 保存的菜单 (MENU_SETTING, 按 SID; 第一次保存登录时有权限的全部菜单) 中有权限的各项
	 */
	private void initNavigation() {
		// For a SID that has no menus yet, the whole permitted list Cache.MENUS_RIGHT is saved as
		// both all_menu_ and my_menu_ for that SID. Later runs read whatever my_menu_ holds by
		// then.
		Map<String, String> menu = SharedPreferenceHelper.getParams(this, "MENU_SETTING");
		// The list is cleared before parsing, so a parse failure leaves the grid empty rather than
		// showing stale entries.
		mNavList.clear();
		try {
			if (StringHelper.isBlank(menu.get("all_menu_" + Cache.SID))) {
				String all = JsonHelper.listToJson(Cache.MENUS_RIGHT);
				menu.put("sid_" + Cache.SID, Cache.SID);
				menu.put("all_menu_" + Cache.SID, all);
				menu.put("my_menu_" + Cache.SID, all);
				SharedPreferenceHelper.saveParams(this, "MENU_SETTING", menu);
			}
			List<Navigation> navs = new ObjectMapper().readValue(menu.get("my_menu_" + Cache.SID),
					new TypeReference<List<Navigation>>() {
					});
			for (Navigation nav : navs) {
				// A null RIGHTS means no filtering, so every saved entry is shown.
				if (Cache.RIGHTS == null || Cache.RIGHTS.contains(nav.getType())) {
					mNavList.add(nav);
				}
			}
		} catch (Exception e) {
			// Errors are only logged; notifyDataSetChanged below still runs.
			Log.e("nma_log", "读取导航菜单出错：" + e.getMessage());
		}
		mNavAdapter.notifyDataSetChanged();
	}

	/**
	 * 按类型码打开模块的页面
	 */
	private void toModule(String type) {
		// An unknown type code only shows a toast and starts nothing; 1501 and 1502 share
		// DocListActivity and differ only in DOC_KIND.
		Intent intent = new Intent();
		if (type.equals("1000")) {// 邮件
			intent.setClass(this, MailListActivity.class);
		} else if (type.equals("1100")) {// 公告
			intent.setClass(this, NoticeListActivity.class);
		} else if (type.equals("1200")) {// 办公文档
			intent.setClass(this, DocumentManagerActivity.class);
		} else if (type.equals("1300")) {// 会议
			intent.setClass(this, MeetingListActivity.class);
		} else if (type.equals("1501") || type.equals("1502")) {// 收文、发文
			intent.setClass(this, DocListActivity.class);
			intent.putExtra("DOC_KIND", type.equals("1501") ? Constants.DOC_KIND_IN : Constants.DOC_KIND_OUT);
		} else if (type.equals("1503")) {// 阅文
			intent.setClass(this, DocReadListActivity.class);
		} else if (type.equals("1504")) {// 外来文件 (公文交换)
			intent.setClass(this, DocExInListActivity.class);
		} else if (type.equals("1600")) {// 审批
			intent.setClass(this, CollborateMainNewActivity.class);
		} else if (type.equals("1700")) {// 任务
			intent.setClass(this, MissionListActivity.class);
		} else if (type.equals("1800")) {// 工作计划
			intent.setClass(this, WorkplanListActivity.class);
		} else if (type.equals("1900")) {// 工作汇报
			intent.setClass(this, ReportListActivity.class);
		} else if (type.equals("2000")) {// 手机短信
			intent.setClass(this, MesSendActivity.class);
		} else if (type.equals("2200")) {// 考勤签到
			intent.setClass(this, ShakeToSignActivity.class);
		} else if (type.equals("2300")) {// 投票
			intent.setClass(this, VoteListActivity.class);
		} else if (type.equals("2400")) {// 调查
			intent.setClass(this, SurveyListActivity.class);
		} else if (type.equals("2700")) {// 日程: 进入时从服务器同步
			intent.setClass(this, CalendarActivity.class);
			intent.putExtra("BifFresh", true);
		} else if (type.equals("ecp")) {// 电话会议: 先看资费说明
			intent.setClass(this, ECPInstructionActivity.class);
		} else {
			Toast.makeText(this, "该功能正在开发中……", Toast.LENGTH_SHORT).show();
			return;
		}
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A REQUEST_MENU result is handled here and is never forwarded; any other request code
		// goes to the current tab page if it implements OnTabActivityResultListener.
		if (requestCode == REQUEST_MENU) {
			// 保存了菜单 (RESULT_OK) 才重新读取
			if (resultCode == RESULT_OK) {
				initNavigation();
			}
			return;
		}
		Activity current = getLocalActivityManager().getCurrentActivity();
		if (current instanceof OnTabActivityResultListener) {
			((OnTabActivityResultListener) current).onTabActivityResult(requestCode, resultCode, data);
		}
	}
}
