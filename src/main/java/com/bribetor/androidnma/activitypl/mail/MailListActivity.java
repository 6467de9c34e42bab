/*
 * Shows a paged, pull-to-refresh list of mail for one of three mailboxes ("AN", "BN", "CN"), with
 * a title search, a popup for composing or entering multi-select mode, and a bottom bar for
 * select-all, reverse, delete and cancel. Every load in this class goes through MailListAsync,
 * which reads the shared fields comeFrom, searchTitle, mPullOrUp and pageUpNum, calls
 * MailClient.getMailList in the background and turns each returned row into a MailListInfo in
 * mailListInfo, the list the adapter shows. Resets (tab switch, search, return from a child
 * screen, delete) set TOTAL_PAGE to 0 and mPullOrUp to "00A" before starting a load, so the result
 * replaces the list and a new adapter is built. Deletion records the checked rows in ids and
 * mapPos, and deleteMailAsync uses mapPos to drop the rows the server reports as deleted before
 * reloading.
 */
package com.bribetor.androidnma.activitypl.mail;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.adapter.MailListNewAdapter;
import com.bribetor.androidnma.client.MailClient;
import com.bribetor.androidnma.db.ContactDbHelper;
import com.bribetor.androidnma.domain.MailListInfo;
import com.bribetor.components.AlertDialog;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.util.Constants.TOAST_TYPE;
import com.bribetor.util.TimeHelper;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MailListActivity extends BaseActivity {

	private ContactDbHelper mContactDbHelper;
	private MailListNewAdapter adapter;
	private LinearLayout list_footer;
	/**
	 * Counts MailListAsync runs since the last reset; doInBackground increments it, so a value of
	 * 1 in onPostExecute marks the first load after a reset, which must build a new adapter.
	 */
	private int TOTAL_PAGE = 0;
	private LinearLayout loading;
	Boolean footFlag = false;
	private String comeFrom;
	List<Map<String, Object>> contents;

	private ImageButton searchImageButton;
	private View searchView;

	private ImageView cleanSearchImageView;
	private String searchTitle = "";
	private ImageView startSearchImageView;
	private EditText searchEditText;
	private Button anButton;
	private Button bnButton;
	private Button cnButton;

	private MailClient mailClient = new MailClient();
	private ArrayList<MailListInfo> mailListInfo = new ArrayList<MailListInfo>();
	private String msg;
	private boolean ifShow = false;
	/**
	 * Maps each checked mail id to its index in mailListInfo at the moment delete was pressed;
	 * deleteMailAsync uses these indexes to remove rows.
	 */
	private Map<String, Integer> mapPos;
	/**
	 * Comma-separated ids of the checked mails with a trailing comma, e.g. two checked mails "x"
	 * and "y" give "x,y,"; this string is sent to deleteMail.
	 */
	private String ids = "";
	private String delSuccessIds;

	private String currentDate;

	private ImageButton searchIB;
	private TextView searchTV;

	private LinearLayout ll;
	private PopupWindow mPopupWindow;// 弹出
	private View mPopView;
	private LayoutInflater mInflater;
	private LinearLayout llNew;
	private LinearLayout llDel;
	private LinearLayout llFresh;
	private FrameLayout mCanversLayout;

	/**
	 * "00A" makes the next load fetch page "1" and replace the list; any other value fetches
	 * pageUpNum and appends to the list.
	 */
	private String mPullOrUp = "00A";
	/**
	 * Page requested by an append load; after each successful load it is overwritten with the
	 * NEXT_PAGE value from the response.
	 */
	private String pageUpNum = "2";

	/**
	 * When true, the next MailListAsync shows a progress dialog and then clears this flag, so
	 * plain pull refreshes run without the dialog.
	 */
	private boolean isDisplayLoadding = true;

	/**
	 * Starts empty so the empty-view check after a failed first load sees size 0; after a failure
	 * it keeps the previous successful result.
	 */
	private List<Map<String, String>> listResult = new ArrayList<Map<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mail_list);
		// Keeps the soft keyboard hidden on entry even though the search field is part of the
		// layout.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		activity = this;
		mContactDbHelper = new ContactDbHelper(activity);
		// The helper is opened only if it is not open yet; the same helper is handed to every
		// adapter built later.
		if (!mContactDbHelper.bIfDBOpen()) {
			mContactDbHelper.open();
		}
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
		mListViewNoDataLL = (LinearLayout) findViewById(R.id.listview_nodata);
		// Mode.BOTH allows pulling down to reload and pulling up to fetch the next page;
		// onPostExecute narrows this when no next page exists.
		mPullToRefreshListView.setMode(Mode.BOTH);
		init();

		// The first proxy covers the top (pull-down) loading layout and the second the bottom
		// (pull-up) one, so each gets its own pull label.
		ILoadingLayout startLabels = mPullToRefreshListView.getLoadingLayoutProxy(true, false);
		ILoadingLayout endLabels = mPullToRefreshListView.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("上拉刷新...");
		startLabels.setPullLabel("松手刷新...");
		new MailListAsync().execute();
		mPullToRefreshListView.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// The pull direction picks the request: pulling from the top sets "00A" (page 1,
				// replace), any other direction sets "00B" (pageUpNum, append).
				if (mPullToRefreshListView.getCurrentMode().name().equals("PULL_FROM_START")) {
					mPullOrUp = "00A";
				} else {
					mPullOrUp = "00B";
				}
				new MailListAsync().execute();
			}
		});

		mPullToRefreshListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				try {
					// The clicked position is one ahead of the data index, so position 1 maps to
					// mailListInfo index 0; a position with no matching row throws and is caught
					// below.
					MailListInfo mli = mailListInfo.get(arg2 - 1);
					// In multi-select mode a tap toggles the row's check box; otherwise it opens
					// the mail for the current mailbox.
					if (mli.isShowState()) {
						mli.setCheckState(!mli.isCheckState());
						adapter.notifyDataSetChanged();
					} else {
						adapter.notifyDataSetChanged();
						goToMailView(mli.getMailId());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		mPullToRefreshListView.setOnScrollListener(scrollListener);
	}

	private void init() {
		// With no "comeFrom" extra the screen opens on the "AN" mailbox, matching the title set
		// just below.
		comeFrom = getIntent().getStringExtra("comeFrom") == null ? "AN" : getIntent().getStringExtra("comeFrom");

		// Captured once, so judgeDate groups mails against the day the screen was created, even if
		// it stays open past midnight.
		currentDate = TimeHelper.getCurrentDate();
		
		initCommonTopBar(getResources().getString(R.string.top_title_mail_an_list));

		mInflater = LayoutInflater.from(this);
		mPopView = mInflater.inflate(R.layout.mail_list_bottom_right, null);

		llNew = (LinearLayout) mPopView.findViewById(R.id.mail_list_ll_new);
		llDel = (LinearLayout) mPopView.findViewById(R.id.mail_list_ll_delete);
		mCanversLayout = (FrameLayout) findViewById(R.id.rl_canvers);

		// The final true makes the popup focusable, so it takes touches and can be dismissed by
		// tapping outside it.
		mPopupWindow = new PopupWindow(mPopView, android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, true);
		setBtnRight(R.drawable.skin_conversation_title_right_btn);

		/** 给赋值popupWindow在disMiss的时候发生的事件 */
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				setBtnRight(R.drawable.skin_conversation_title_right_btn);
				mCanversLayout.setVisibility(View.GONE);
			}
		});

		// Shows the popup under the top-right button and reveals the overlay layout behind it; the
		// dismiss listener above hides the overlay again.
		commonTopOptBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setPopWindow(mPopupWindow, commonTopOptBtn);

				// Below API level 11 the overlay gets an explicit background colour before it is
				// shown; on newer versions it is only made visible.
				if (Build.VERSION.SDK_INT < 11) {
					mCanversLayout.setBackgroundColor(getResources().getColor(R.color.common_zhezhao_color));
					mCanversLayout.setVisibility(View.VISIBLE);
				} else {
					mCanversLayout.setVisibility(View.VISIBLE);
				}

			}

		});
		commonTopBackBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		// 多选删除条：全选，反选，删除，取消
		ll = (LinearLayout) findViewById(R.id.common_bottom_del_ll);
		// Request code 1 is shared with the mail-view screens, so onActivityResult reloads the
		// list after a compose finishes with RESULT_OK.
		llNew.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(MailListActivity.this, MailAddActivity.class);
				mPopupWindow.dismiss();
				startActivityForResult(it, 1);
			}
		});
		// Enters multi-select mode only when the list has rows: every row shows its check box, the
		// bottom delete bar appears, and ifShow makes later loaded rows show check boxes too.
		llDel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mailListInfo.size() > 0) {
					for (MailListInfo mli : mailListInfo) {
						mli.setShowState(true);
					}
					adapter.notifyDataSetChanged();
					mPopupWindow.dismiss();
					ll.setVisibility(View.VISIBLE);
					ifShow = true;
				}
			}
		});

		searchEditText = (EditText) findViewById(R.id.common_search_et);
		// onTextChanged stores the current text in tmp before afterTextChanged reads it; clearing
		// the field to empty hides the search and clear buttons, and any input shows them.
		searchEditText.addTextChangedListener(new TextWatcher() {
			CharSequence tmp;

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				tmp = s;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (tmp.length() == 0) {
					searchTV.setVisibility(View.GONE);
					searchIB.setVisibility(View.GONE);
				} else {
					if (searchTV.getVisibility() == View.GONE) {
						searchTV.setVisibility(View.VISIBLE);
						searchIB.setVisibility(View.VISIBLE);
					}
				}
			}
		});

		searchTV = (TextView) findViewById(R.id.common_search_tv);
		searchTV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A blank or whitespace-only query shows a prompt and fetches nothing.
				if (searchEditText.getText().toString().trim().equals("")) {
					showToast(activity, "请输入查询内容!", TOAST_TYPE.INFO, 0);
				} else {
					if (mailListInfo.size() > 0) {
						mailListInfo.clear();
						adapter.notifyDataSetChanged();
					}
					searchTitle = searchEditText.getText().toString().trim();
					// Resets paging and forces a replace load, so the search results start from
					// page 1 with the trimmed text as searchTitle.
					TOTAL_PAGE = 0;
					pageNum = "1";
					mPullOrUp = "00A";
					new MailListAsync().execute("");
					InputMethodManager im = (InputMethodManager) searchEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					// Hides the keyboard from whichever view has focus after the search starts.
					im.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});

		searchIB = (ImageButton) findViewById(R.id.common_search_clear_ib);
		searchIB.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the query and the field, but the list is not refetched until the next
				// load runs.
				searchTitle = "";
				searchEditText.setText("");
			}
		});

		anButton = (Button) findViewById(R.id.mail_list_btnAN);
		bnButton = (Button) findViewById(R.id.mail_list_btnBN);
		cnButton = (Button) findViewById(R.id.mail_list_btnCN);

		anButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				bottomBtnPressed(1);
			}
		});
		bnButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				bottomBtnPressed(2);
			}
		});
		cnButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				bottomBtnPressed(3);
			}
		});
	}

	/**
	 * Dispatches on the view id of the bottom delete bar buttons; the select-all and reverse cases
	 * leave the work to the adapter.
	 */
	public void forClick(View view) {
		switch (view.getId()) {

		case R.id.common_bottom_del_all:
			adapter.checkAll();
			break;
		case R.id.common_bottom_del_reverse:
			adapter.reverse();
			break;
		case R.id.common_bottom_del_del:

			// Rebuilds ids and mapPos from scratch on each delete press, walking the list in index
			// order so mapPos holds current positions.
			ids = "";
			mapPos = new HashMap<String, Integer>();
			for (int i = 0; i < mailListInfo.size(); i++) {
				if (mailListInfo.get(i).isCheckState()) {
					mapPos.put(mailListInfo.get(i).getMailId(), i);
					ids = ids + mailListInfo.get(i).getMailId() + ",";
				}
			}
			// The confirmation dialog appears only when at least one row is checked; confirming
			// runs deleteMailAsync with the ids just collected.
			if (mapPos.size() > 0) {
				final AlertDialog dialog = new AlertDialog(this);
				dialog.setTitle("邮件删除确认").setIcon(R.drawable.common_tips).setMsg("你确认要删除吗?").setLeftBtnText("确定").setRightBtnText("取消").setLeftBtnListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new deleteMailAsync().execute("");
						dialog.dismiss();
					}
				}).setRightBtnListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
			} else {
				showToast(activity, "请选择要删除的邮件!", TOAST_TYPE.INFO, 0);
			}
			break;
		case R.id.common_bottom_del_cancel:
			// Leaves multi-select mode: every row loses its check box and its check, the bar
			// hides, and ifShow is cleared for later loads.
			try {
				for (MailListInfo mli : mailListInfo) {
					mli.setShowState(false);
					mli.setCheckState(false);
				}
				adapter.notifyDataSetChanged();
				ll.setVisibility(View.GONE);
				ifShow = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		}
	}

	// 按下底下的三个按钮
	private void bottomBtnPressed(int tag) {
		// Switches to mailbox 1 ("AN"), 2 ("BN") or 3 ("CN"): highlights the chosen button, sets
		// the title and comeFrom, then leaves multi-select, clears the search and reloads page 1
		// with the progress dialog; other tags change no mailbox but still reload.
		ifShow = false;
		isDisplayLoadding = true;
		if (tag == 1) {
			anButton.setBackgroundResource(R.drawable.common_btn_left_pressed);
			bnButton.setBackgroundResource(R.drawable.common_btn_middle_normal);
			cnButton.setBackgroundResource(R.drawable.common_btn_right_normal);
			anButton.setTextColor(getResources().getColor(R.color.white));
			bnButton.setTextColor(getResources().getColor(R.color.option_text_color));
			cnButton.setTextColor(getResources().getColor(R.color.option_text_color));
			initCommonTopBar(getResources().getString(R.string.top_title_mail_an_list));
			comeFrom = "AN";
		} else if (tag == 2) {
			anButton.setBackgroundResource(R.drawable.common_btn_left_normal);
			bnButton.setBackgroundResource(R.drawable.common_btn_middle_pressed);
			cnButton.setBackgroundResource(R.drawable.common_btn_right_normal);
			anButton.setTextColor(getResources().getColor(R.color.option_text_color));
			bnButton.setTextColor(getResources().getColor(R.color.white));
			cnButton.setTextColor(getResources().getColor(R.color.option_text_color));
			initCommonTopBar(getResources().getString(R.string.top_title_mail_bn_list));
			comeFrom = "BN";
		} else if (tag == 3) {
			anButton.setBackgroundResource(R.drawable.common_btn_left_normal);
			bnButton.setBackgroundResource(R.drawable.common_btn_middle_normal);
			cnButton.setBackgroundResource(R.drawable.common_btn_right_pressed);
			anButton.setTextColor(getResources().getColor(R.color.option_text_color));
			bnButton.setTextColor(getResources().getColor(R.color.option_text_color));
			cnButton.setTextColor(getResources().getColor(R.color.white));
			initCommonTopBar(getResources().getString(R.string.top_title_mail_cn_list));
			comeFrom = "CN";
		}
		ll.setVisibility(View.GONE);
		searchTitle = "";
		// Setting the text to empty also fires the TextWatcher, which hides the search and clear
		// buttons.
		searchEditText.setText("");
		if (mailListInfo.size() > 0) {
			mailListInfo.clear();
			adapter.notifyDataSetChanged();
		}
		TOTAL_PAGE = 0;
		pageNum = "1";
		mPullOrUp = "00A";
		new MailListAsync().execute("");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Only the first back key event finishes the screen; repeated events from a held key go to
		// the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	private void back() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		});
	}

	/** 判断大小日期 **/
	private int judgeDate(String strDate) {

		// Returns 1 for today, 2 for yesterday, 3 for the day before and 4 for anything else, by
		// exact string comparison with dates derived from currentDate, so strDate must use the
		// same format TimeHelper produces.
		String yesterday = TimeHelper.addDay(currentDate, -1);
		String beforeYesterday = TimeHelper.addDay(currentDate, -2);

		int dateType = 0;// 今日、昨日、前天、更早
		if (currentDate.equals(strDate)) {// 今日
			dateType = 1;
		} else if (yesterday.equals(strDate)) {// 昨日
			dateType = 2;
		} else if (beforeYesterday.equals(strDate)) {// 前天
			dateType = 3;
		} else {
			dateType = 4;
		}
		return dateType;
	}

	// Async类
	private class MailListAsync extends AsyncTask<String, Integer, Boolean> {
		/**
		 * Hides the no-data view before every load; onPostExecute shows it again only if the
		 * result is empty.
		 */
		@Override
		protected void onPreExecute() {
			// 先将无数据显示布局隐藏，待判断后决定是否显示
			mListViewNoDataLL.setVisibility(View.GONE);
			// Any earlier dialog is dismissed before a new one is shown, so at most one loading
			// dialog is on screen.
			if (isDisplayLoadding) {
				if (progressDialog != null)
					progressDialog.dismiss();
				progressDialog = CustomProgressDialog.show(activity, "", "正在获取数据,请稍候...", true);
				isDisplayLoadding = false;
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Incremented before the request, so a failed load still counts towards TOTAL_PAGE.
			TOTAL_PAGE++;
			try {
				// "00A" always asks for page "1"; otherwise the page stored from the last
				// response's NEXT_PAGE is requested.
				if (mPullOrUp.equals("00A")) {
					resInfo = mailClient.getMailList(comeFrom, "1",searchTitle);
				} else {
					resInfo = mailClient.getMailList(comeFrom, pageUpNum,searchTitle);
				}
				// A success code of 0 counts as success; a null response or a non-zero code stores
				// a message for the toast shown in onPostExecute.
				if ((resInfo != null && resInfo.getSuccess() == 0)) {
					return true;
				} else {
					msg = resInfo != null ? resInfo.getMsg() : "获取数据失败";
				}
			} catch (Exception e) {
				msg = e.getMessage();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if (result) {
					// Broadcasts the refresh intent after every successful load, before the rows
					// are processed.
					Intent intent = new Intent("com.bribetor.REFRESH_APP_VIEW");// 通知刷新应用视图
					sendBroadcast(intent);

					listResult = resInfo.getList("MAIL_LIST");
					pageNextNum = resInfo.getString("NEXT_PAGE");
					// Saved so the next pull-up requests the page the server reported as next; an
					// empty value later limits the list to pull-down only.
					pageUpNum = pageNextNum;

					// Only a replace load clears the old rows; an append load adds the new page
					// after them.
					if (mPullOrUp.equals("00A") && mailListInfo.size() > 0) {
						mailListInfo.clear();
					}
					int mailIcon = 0;
					int i = 0;
					for (Map<String, String> resMap : listResult) {
						String mailTitle = resMap.get("MAIL_TITLE");
						String mailTime = resMap.get("SEND_TIME");
						// Keeps the part of SEND_TIME before the first space; a value with no
						// space makes substring throw, which the outer catch reports as a toast.
						mailTime = mailTime.substring(0, mailTime.indexOf(" "));
						String mailState = resMap.get("READ_FLAG");
						String mailStep = resMap.get("MAIL_STEP");
						String attachs = resMap.get("ATTACHS");
						String mailId = resMap.get("MAIL_ID");
						String mailNames = resMap.get("UIDS");
						// judgeDate compares this truncated string with currentDate, so the
						// grouping depends on both using the same date format.
						int mailSort = judgeDate(mailTime);// 得到邮件是属于哪个时间（今日，昨日，更早）

						MailListInfo mli = new MailListInfo();
						mli.setMailIcon(mailIcon);
						mli.setMailTitle(mailTitle);
						mli.setMailTime(mailTime);
						mli.setMailSender(resMap.get("MAIL_SEND"));
						mli.setMailId(mailId);
						mli.setMailSort(mailSort);
						mli.setCheckState(false);
						// New rows follow the current mode, so a page loaded while in multi-select
						// mode shows check boxes.
						mli.setShowState(ifShow);
						mli.setAttach(attachs);
						mli.setReadFlag(mailState);
						mli.setMailStep(mailStep);
						// Positions count from 0 within this response only, so appended pages
						// restart their numbering at 0.
						mli.setPosition(i++);
						mli.setHeadIds(mailNames);
						mailListInfo.add(mli);

					}
					// A first load or a replace load gets a new adapter over the same
					// mailListInfo; an append only notifies the existing adapter.
					if (TOTAL_PAGE == 1 || mPullOrUp.equals("00A")) {
						adapter = new MailListNewAdapter(activity, mailListInfo, comeFrom, mContactDbHelper);
						mPullToRefreshListView.setAdapter(adapter);
					} else {
						adapter.notifyDataSetChanged();
					}
				} else {
					showToast(activity, msg, TOAST_TYPE.INFO, 0);
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(activity, e.getMessage(), TOAST_TYPE.INFO, 0);
			} finally {
				if (progressDialog != null)
					progressDialog.dismiss();
				// 刷新时，无论是否有数据，都要数据刷新完毕
				mPullToRefreshListView.onRefreshComplete();
				// The empty view is set only when the latest result has no rows.
				if (listResult.size() < 1) {
					mPullToRefreshListView.setEmptyView(mListViewNoDataLL);
				}
				// An empty NEXT_PAGE means no further page, so only pull-down stays enabled;
				// otherwise pull-up is enabled again.
				if(pageNextNum.equals("")){
					mPullToRefreshListView.setMode(Mode.PULL_FROM_START);
				}else{
					mPullToRefreshListView.setMode(Mode.BOTH);
				}
			}
		}
	}

	/**
	 * Sends the collected ids to deleteMail and removes the rows the server reports as deleted,
	 * handling full success, partial success with a message, and failure.
	 */
	private class deleteMailAsync extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected void onPreExecute() {
			progressDialog = CustomProgressDialog.show(MailListActivity.this, "", "正在提交数据,请稍候...", true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// Cleared first so a thrown exception leaves resInfo null, which onPostExecute
				// treats as a failure with no partial deletes.
				resInfo = null;
				resInfo = mailClient.deleteMail(ids);
				if (resInfo != null && resInfo.getSuccess() == 0) {
					delSuccessIds = resInfo.getString("MAIL_DEL_OK_IDS");
					return true;
				} else {
					if (resInfo != null) {
						msg = resInfo.getMsg();
					} else {
						msg = "";
					}
					// With no server message the generic failure text is used; with a message, the
					// partially deleted ids are read so those rows can still be removed.
					if (msg == null || msg.equals("")) {
						msg = "邮件删除失败";
					} else {
						delSuccessIds = resInfo.getString("MAIL_DEL_OK_IDS");
					}
				}
			} catch (Exception e) {
				msg = e.getMessage();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Kept outside the try so the finally block can reload the list whenever at least one
			// id came back.
			String[] arrId = null;
			try {
				if (result) {// 成功
					arrId = delSuccessIds.split(",");
					int count = 0;
					for (String id : arrId) {
						// Each removal shifts later rows down by one, so the stored index is
						// reduced by the number already removed; ids at indexes 2 and 5, returned
						// in that order, remove index 2 and then index 4.
						int pos = mapPos.get(id);
						mailListInfo.remove(pos - count);
						count++;
					}
					adapter.notifyDataSetChanged();
					showToast(activity, "删除邮件成功!", TOAST_TYPE.INFO, 0);

				} else {// 失败

					if (resInfo == null) {
						showToast(activity, msg, TOAST_TYPE.INFO, 0);
					} else {
						// An empty id string gives an empty array instead of splitting it, so
						// nothing is removed and the count reported below is 0.
						arrId = delSuccessIds.length() == 0 ? new String[0] : delSuccessIds.split(",");
						int count = 0;
						for (String id : arrId) {
							mailListInfo.remove(mapPos.get(id) - count);
							count++;
						}
						adapter.notifyDataSetChanged();
						// Reports the number selected (mapPos size) against the number the server
						// deleted, e.g. "3 total, 1 deleted".
						msg = "总共删除邮件 " + mapPos.size() + " 封，成功删除邮件 " + arrId.length + " 封";
						showToast(activity, msg, TOAST_TYPE.INFO, 0);
					}
				}
			} catch (Exception e) {
				showToast(activity, e.getMessage(), TOAST_TYPE.INFO, 0);
			} finally {
				if (progressDialog != null)
					progressDialog.dismiss();
				// After any deletion the list is cleared and reloaded from page 1, replacing the
				// locally trimmed rows with server data.
				if (arrId != null && arrId.length > 0) {
					if (mailListInfo.size() > 0) {
						mailListInfo.clear();
						adapter.notifyDataSetChanged();
					}
					TOTAL_PAGE = 0;
					pageNum = "1";
					mPullOrUp = "00A";
					new MailListAsync().execute("");
				}
			}
		}
	}

	/**
	 * Empties the list and refreshes the adapter, skipping both when the list is already empty.
	 */
	private void updateViews() {
		if (mailListInfo.size() > 0) {
			mailListInfo.clear();
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Posted to the handler; "AN" opens the read view, "BN" opens the compose screen with opt 4,
	 * and "CN" opens the compose screen without opt, each with the mail id and mailbox.
	 */
	private void goToMailView(final String mailId) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Intent it;
				if ("AN".equals(comeFrom)) {
					it = new Intent(MailListActivity.this, MailViewActivity.class);
					it.putExtra("mailId", mailId);
					it.putExtra("mailbox", comeFrom);
					startActivityForResult(it, 1);
				} else if ("BN".equals(comeFrom)) {
					it = new Intent(MailListActivity.this, MailAddActivity.class);
					it.putExtra("mailId", mailId);
					it.putExtra("mailbox", comeFrom);
					it.putExtra("opt", 4);
					startActivityForResult(it, 1);
				} else if ("CN".equals(comeFrom)) {
					it = new Intent(MailListActivity.this, MailAddActivity.class);
					it.putExtra("mailId", mailId);
					it.putExtra("mailbox", comeFrom);
					startActivityForResult(it, 1);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results for request code 1 with RESULT_OK trigger a reload; the list is cleared
		// first so stale rows are not shown.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				if (mailListInfo.size() > 0) {
					mailListInfo.clear();
					adapter.notifyDataSetChanged();
				}
				// A result carrying saveDraft true switches to mailbox 3 ("CN"), which reloads
				// that mailbox; any other OK result reloads the current mailbox with the progress
				// dialog.
				if( data!=null && data.getBooleanExtra("saveDraft", false)){
					bottomBtnPressed(3);
				}else{
					TOTAL_PAGE = 0;
					pageNum = "1";
					mPullOrUp = "00A";
					isDisplayLoadding = true;
					new MailListAsync().execute("");
				}
			}
		}
	}

	/**
	 * onScroll keeps these two values current so the idle callback can tell the adapter which rows
	 * are on screen.
	 */
	private int mFirstCount = 0; // 第一个可见项的下标
	private int mVisibleCount = 0;
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// When scrolling stops, the adapter lazy-loads rows from mFirstCount up to mFirstCount
			// + mVisibleCount and its first-load flag is set.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				adapter.onLazyLoad(mFirstCount, mVisibleCount + mFirstCount);
				adapter.setFirstLoad(true);
			}
			// A touch scroll clears the first-load flag; the adapter receives every new scroll
			// state afterwards.
			if (adapter.isFirstLoad() && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
				adapter.setFirstLoad(false);
			}
			adapter.setScrollState(scrollState);
		}

		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			mFirstCount = firstVisibleItem;
			mVisibleCount = visibleItemCount;
		}
	};
}
