/*
 * Shared base for the contact tabs. init opens the database, wires the search box, and either
 * loads at once or first syncs the current unit. A sync starts ContactService, shows a progress
 * dialog and polls the sync state in the database once a second. Polling stops when the state
 * leaves syncing or the time limit runs out, and load is called whatever the outcome. Subclasses
 * supply load and search; search runs on every text change.
 */
package com.bribetor.androidnma.activitypl.contact;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.db.ContactDbHelper;
import com.bribetor.androidnma.service.ContactService;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.util.Cache;
import com.bribetor.util.ConfigurationHelper;
import com.bribetor.util.Constants;

/**
 * 通讯录各标签页(部门、姓名、组合)的公共部分: 同步通讯录, 搜索栏
 */
public abstract class ConTabActivity extends BaseActivity {
	protected ContactDbHelper mDbHelper;
	private View mSearchV;
	private EditText mSearchET;
	/**
	 * Counts the remaining one-second polls of the sync state.
	 */
	private int mTotalMinutes;

	/** 显示列表(同步完成后) */
	protected abstract void load();

	/** 按关键字查询人员, 关键字为空时恢复原列表 */
	protected abstract void search(String key);

	/**
	 * 在 setContentView 和 listView 之后调用: 本单位尚未同步时先同步
	 */
	protected void init() {
		// The database is opened before the sync check below reads the state.
		mDbHelper = new ContactDbHelper(this).open();
		listView.setEmptyView(findViewById(R.id.listview_nodata));
		mSearchV = findViewById(R.id.contact_search_v);
		mSearchET = (EditText) findViewById(R.id.common_search_et);
		mSearchET.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void afterTextChanged(Editable s) {
				// Text is trimmed, so whitespace-only input searches with an empty key.
				search(s.toString().trim());
			}
		});
		findViewById(R.id.common_search_clear_ib).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mSearchET.setText("");
			}
		});
		if (ContactDbHelper.SYNC_STATE_DONE.equals(mDbHelper.ifNeedSync(Cache.ORG_ID))) {
			load();
		} else {
			asyncContact();
		}
	}

	/**
	 * 同步本单位通讯录
	 */
	public void asyncContact() {
		sync(Cache.ORG_ID);
	}

	/**
	 * 启动 ContactService 下载单位通讯录, 每秒查询同步状态, 完成、失败或超时后显示列表
	 */
	protected void sync(final String orgId) {
		// The state is marked syncing first so the first poll does not end at once.
		mDbHelper.setSyncState(orgId, ContactDbHelper.SYNC_STATE_SYNCING);
		Intent intent = new Intent(this, ContactService.class);
		intent.putExtra("org_id", orgId);
		startService(intent);
		progressDialog = CustomProgressDialog.show(getParent() == null ? this : getParent(), "", "正在同步通讯录,请稍候...", false);
		// client.socketout in milliseconds divided by 1000. For 30000 that gives 30 polls, about
		// 30 seconds.
		mTotalMinutes = ConfigurationHelper.getPropertyByInt("client.socketout") / 1000;
		handler.postDelayed(new Runnable() {
			public void run() {
				String s = mDbHelper.ifNeedSync(orgId);
				// The decrement happens only while still syncing. Starting from 30, the 30th poll
				// brings it to 0 and stops polling, and a timeout is reported.
				if (s.equals(ContactDbHelper.SYNC_STATE_SYNCING) && --mTotalMinutes > 0) {
					handler.postDelayed(this, 1000);
					return;
				}
				progressDialog.dismiss();
				if (s.equals(ContactDbHelper.SYNC_STATE_SYNCING)) {
					showToast(activity, "连接超时,通讯录同步失败!", Constants.TOAST_TYPE.ALERT, 0);
				} else if (s.equals(ContactDbHelper.SYNC_STATE_FAILED)) {
					showToast(activity, "通讯录同步失败!", Constants.TOAST_TYPE.ALERT, 0);
				}
				// load runs after success, failure and timeout alike, showing whatever is in the
				// database.
				load();
			}
		}, 1000);
	}

	/**
	 * 顶部搜索按钮: 显示或隐藏搜索栏
	 */
	public void btSearchLYState() {
		setSearchVisible(mSearchV.getVisibility() != View.VISIBLE);
	}

	/**
	 * 切换到本页时: 隐藏搜索栏
	 */
	public void swithSearchLYState() {
		setSearchVisible(false);
	}

	private void setSearchVisible(boolean visible) {
		mSearchV.setVisibility(visible ? View.VISIBLE : View.GONE);
		// Hiding clears the text, which through the watcher runs search("") and restores the list.
		if (!visible && mSearchET.length() > 0) {
			mSearchET.setText("");
		}
	}
}
