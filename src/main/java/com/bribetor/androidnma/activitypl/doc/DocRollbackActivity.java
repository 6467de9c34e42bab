/*
 * Lets the user send a document back to an earlier workflow step with chosen handlers and a
 * written reason. LoadDataTask calls getBackUserList and receives the current step name plus a
 * JSON list of candidate steps. It parses that list with Jackson into mActivityList, and updateUI
 * adds one row per step. Tapping a row selects that step alone and opens DocSelectUserActivity.
 * onActivityResult turns the picked users into comma-joined id and name strings. submit validates
 * the choice and runs RollBackTask, which calls DocClient.rollBack. The static Cache selections
 * are shared with the picker and are cleared when leaving and after a successful rollback.
 */
package com.bribetor.androidnma.activitypl.doc;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.client.DocClient;
import com.bribetor.androidnma.domain.User;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.util.AndroidHelper;
import com.bribetor.util.Cache;
import com.bribetor.util.Constants;
import com.bribetor.util.StringHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class DocRollbackActivity extends BaseActivity {
	private TextView mNameTv;
	private EditText mMessageEt;
	private Button mSubmitBtn;
	private LinearLayout mLayout;
	/**
	 * mSList, mUList and mImageList are filled in the same order by addActivit, so index i in each
	 * refers to mActivityList.get(i).
	 */
	private List<CheckBox> mSList;
	private List<EditText> mUList;
	private List<ImageButton> mImageList;
	/**
	 * Set by a row's listeners, then read by selectUser, clearCache and onActivityResult to know
	 * which row the picker result belongs to.
	 */
	private EditText mCurrentEt;
	private int mCurrentIndex;

	private ObjectMapper mOp;
	
	private DocClient mClient;
	private String mDocId;
	private String mDocKind;
	
	private String mTaskId;
	private String mWorkflowId;
	/**
	 * Each element is a map parsed from JSON; the code reads its keys activityName, activityCode
	 * and userList.
	 */
	private List mActivityList;
	
	private final int REQUEST_CODE_USER = 1001;
	
	/**
	 * mActivityCode, mUserIds, mUserNames and mBackMessage are the values sent by RollBackTask.
	 */
	private String mActivityCode;
	private String mUserIds;
	private String mUserNames;
	private String mBackMessage;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.app_doc_roll_back);
		activity = this;

		mDocId = this.getIntent().getStringExtra("docId");
		mDocKind = this.getIntent().getStringExtra("docKind");
		mTaskId = this.getIntent().getStringExtra("taskId");
		mWorkflowId = this.getIntent().getStringExtra("workflowId");

		mClient = new DocClient();
		mOp = new ObjectMapper();
		// All four extras are required because each is passed to getBackUserList or rollBack.
		if (StringHelper.isBlank(mDocId) || StringHelper.isBlank(mDocKind)
				|| StringHelper.isBlank(mTaskId)
				|| StringHelper.isBlank(mWorkflowId)) {
			this.showToast(this.activity, "参数传递错误!",
					Constants.TOAST_TYPE.ALERT, Toast.LENGTH_SHORT);
			this.finish();
		} else {
			mSList = new ArrayList<CheckBox>();
			mUList = new ArrayList<EditText>();
			mImageList = new ArrayList<ImageButton>();
			initLayout();
			LoadDataTask task = new LoadDataTask();
			task.execute("");
		}
	}

	private void initLayout() {
		TextView tvtitle = (TextView) findViewById(R.id.top_title);
		tvtitle.setText("公文回退");
		
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		mNameTv = (TextView) this.findViewById(R.id.tv_name);
		mSubmitBtn = (Button) this.findViewById(R.id.btn_rollback);
		mMessageEt = (EditText) this.findViewById(R.id.et_sign);
		mLayout = (LinearLayout) this.findViewById(R.id.layout_doc);
		
		mSubmitBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				submit();
			}
		});

		Button ivback = (Button) findViewById(R.id.common_top_panel_left_btn);
		// Clears the shared picker selections before closing, the same steps as onBackPressed.
		ivback.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				Cache.ls2.clear();
				Cache.conPersonSel.clear();
				Cache.conUnitSel.clear();
				DocRollbackActivity.this.activity.finish();
			}
		});
	}
	
	/**
	 * Runs on the UI thread after a successful load; rows are added in list order, so each row's
	 * position matches its mActivityList index.
	 */
	private void updateUI() {
		mNameTv.setText(mActivityName);
		this.findViewById(R.id.layout_toolbar).setVisibility(View.VISIBLE);
		for (int i = 0; i < mActivityList.size(); i++) {
			Map activity = (Map) mActivityList.get(i);
			String activityName = (String) activity.get("activityName");
			addActivit(activityName, i);
		}
	}

	private void addActivit(String label, final int position) {
		LinearLayout view = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.app_doc_deal_select, null);
		TextView tv = (TextView) view.findViewById(R.id.tv_label);
		final EditText et = (EditText) view.findViewById(R.id.et_users);
		CheckBox ckb = (CheckBox) view.findViewById(R.id.cb_activity);
		ImageButton sel = (ImageButton) view.findViewById(R.id.btn_sel);
		mSList.add(ckb);
		mUList.add(et);
		mImageList.add(sel);

		tv.setText("办理环节 ：" + label);
		// The field is read-only, so tapping it opens the picker instead of the keyboard.
		AndroidHelper.setEditTextReadOnly(et);
		et.setOnClickListener(new OnClickListener() {
			// Makes this row the only checked one, clears the others' text, and marks cached picks
			// of the other rows unchecked before opening the picker.
			public void onClick(View v) {
				mCurrentEt = et;
				mCurrentIndex = position;
				mSList.get(mCurrentIndex).setChecked(true);
				for (int j = 0; j < mSList.size(); j++) {
					if (j != mCurrentIndex) {
						mSList.get(j).setChecked(false);
						mUList.get(j).setText("");
						clearCache("A");

					}
				}
				selectUser();
			}
		});
		sel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The picker button reuses the field's click handler, so both paths select the row
				// the same way.
				et.performClick();
			}
		});
		ckb.setOnClickListener(new OnClickListener() {
			// CompoundButton toggles before onClick runs, so isChecked reports the new state.
			// Unchecking clears this row and its cached picks, and any click resets the chosen
			// users.
			public void onClick(View v) {
				mCurrentIndex = position;
				mUserIds = "";
				mUserNames = "";
				if (!mSList.get(mCurrentIndex).isChecked()) {
					mUList.get(mCurrentIndex).setText("");
					clearCache("B");
				}
				for (int j = 0; j < mSList.size(); j++) {
					if (j != mCurrentIndex) {
						mSList.get(j).setChecked(false);
						mUList.get(j).setText("");
						clearCache("A");
					}
				}
			}
		});
		mLayout.addView(view, LP_FW);
	}
	
	/**
	 * With "A", every cached entry whose currentIndex differs from mCurrentIndex gets check "f";
	 * with any other value, only entries that match get it. For example, with mCurrentIndex 1 and
	 * entries "0", "1" and "2", "A" marks "0" and "2" while "B" marks "1".
	 */
	private void clearCache(String string){
		if(Cache.ls2 != null && Cache.ls2.size()>0){
			for(int i=0;i<Cache.ls2.size();i++){
				if(string.equals("A")){
					// currentIndex is compared as a string, matching the string form put into the
					// intent in selectUser.
					if(!(String.valueOf(mCurrentIndex)).equals(Cache.ls2.get(i).get("currentIndex"))){
						Cache.ls2.get(i).put("check", "f");
					}
				}else{
					if((String.valueOf(mCurrentIndex)).equals(Cache.ls2.get(i).get("currentIndex"))){
						Cache.ls2.get(i).put("check", "f");
					}
				}
			}
			
			
		}
	}

	private void selectUser() {
		Map activity = (Map) mActivityList.get(mCurrentIndex);
		// The chosen step's activityCode is what rollBack later receives.
		mActivityCode = (String) activity.get("activityCode");
		List ls = (List) activity.get("userList");
		
		this.intent = new Intent(DocRollbackActivity.this, DocSelectUserActivity.class);
		this.intent.putExtra("title","选择回退环节办理人");
		this.intent.putExtra("isBack",true);
		this.intent.putParcelableArrayListExtra("userList", (ArrayList<? extends Parcelable>) ls);
		// The row index goes along so the picker can tag its cached selections, which clearCache
		// filters on.
		this.intent.putExtra("currentIndex", String.valueOf(mCurrentIndex));
		DocRollbackActivity.this.startActivityForResult(this.intent, REQUEST_CODE_USER);
	}


	/**
	 * The checks run in order (step checked, handlers chosen, reason filled), and only the first
	 * failure is reported.
	 */
	private void submit() {
		boolean canSubmit = true;
		mBackMessage = mMessageEt.getText().toString();
		
		boolean hasStep = false;
		for (CheckBox ckb:mSList) {
			if (ckb.isChecked()) hasStep = true;
		}
		
		if (!hasStep) {
			canSubmit = false;
			this.showToast(this.activity, "请选择要回退的办理环节!",
					Constants.TOAST_TYPE.INFO, Toast.LENGTH_SHORT);
		}
		else if (StringHelper.isBlank(mUserIds)) {
			canSubmit = false;
			this.showToast(this.activity, "请选择回退环节的办理人!",
					Constants.TOAST_TYPE.INFO, Toast.LENGTH_SHORT);
		}
		else if (StringHelper.isBlank(mBackMessage)) {
			canSubmit = false;
			mMessageEt.requestFocus();
			mMessageEt.setError("请填写回退意见！");
		}
		
		if (canSubmit) {
			RollBackTask task = new RollBackTask();
			task.execute("");
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Cancelled or other results are ignored, so the previous selection stays.
		if(resultCode == Activity.RESULT_OK) {
			mUserIds = "";
			mUserNames = "";
			List<User> userlist = new ArrayList<User>();
			switch (requestCode) {
			case REQUEST_CODE_USER:
				List ls = data.getParcelableArrayListExtra("selList");
				// An empty pick leaves mUserIds as "", which makes submit ask for handlers.
				if (ls == null || ls.isEmpty()) break; 
				for (int i=0; i<ls.size(); i++) {
					Map m = (Map)ls.get(i);
					String id = (String)m.get("USER_ID");
					String name = (String)m.get("USER_NAME");
					User user = new User(id, name);
					userlist.add(user);
					// Two picks u1/A and u2/B give mUserIds "u1,u2," and names "A,B,", each with a
					// trailing comma.
					mUserIds += (id + ",");
					mUserNames += (name + ",");
				}
				mCurrentEt.setText(mUserNames);
				break;
			default:
				break;
			}
			
		}
	}
	
	@Override
	public void onBackPressed() {
		Cache.ls2.clear();
		Cache.conPersonSel.clear();
		Cache.conUnitSel.clear();
		DocRollbackActivity.this.activity.finish();
	}
	

	private class RollBackTask extends AsyncTask<String, Integer, Boolean> {
		private String msg = "";
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = CustomProgressDialog.show(DocRollbackActivity.this, "",
					"数据提交中,请稍候...", true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				resInfo = mClient.rollBack(mDocId, mDocKind, mWorkflowId, mTaskId, mActivityCode, mUserIds, mBackMessage, "");
				if (resInfo != null
						&& resInfo.getSuccess() == 0) {
					return true;
				} else {
					msg = resInfo != null ? resInfo.getMsg() : "公文回退失败！";
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg = e.getMessage();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				if (result) {
					showToast(DocRollbackActivity.this.activity, "公文回退成功！",
							Constants.TOAST_TYPE.INFO, Toast.LENGTH_SHORT);
					// RESULT_OK tells the caller the rollback went through; only Cache.ls2 is
					// cleared on this path.
					DocRollbackActivity.this.setResult(Activity.RESULT_OK);
					Cache.ls2.clear();
					DocRollbackActivity.this.finish();
				} else {
					showToast(DocRollbackActivity.this.activity, msg,
							Constants.TOAST_TYPE.INFO, Toast.LENGTH_SHORT);
					// A failed rollback also closes the screen after showing the server or
					// exception message.
					DocRollbackActivity.this.finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(
						DocRollbackActivity.this.activity, 
						e.getMessage(),
						Constants.TOAST_TYPE.ALERT,
						Toast.LENGTH_SHORT);
				DocRollbackActivity.this.finish();
			} finally {
				if (progressDialog != null) {  
					progressDialog.dismiss();
				}
			}
		}
	}

	/**
	 * Written in doInBackground and read by updateUI after the task finishes.
	 */
	private String mActivityName;
	
	private class LoadDataTask extends AsyncTask<String, Integer, Boolean> {
		private String msg="";
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = CustomProgressDialog.show(DocRollbackActivity.this, "",
					"数据加载中,请稍候...", true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				resInfo = mClient.getBackUserList(mTaskId, mWorkflowId);
				if (resInfo != null
						&& resInfo.getSuccess() == 0) {
					mActivityName = resInfo.getString("CURRENT_ACTIVITY_NAME");
					String tmp = resInfo.getString("DEF_NEXT_ACTIVITY");
					// DEF_NEXT_ACTIVITY arrives as a JSON string; a parse error lands in the catch
					// and ends the screen with its message.
					mActivityList = mOp.readValue(tmp, List.class);
					return true;
				} else {
					msg = resInfo != null ? resInfo.getMsg() : "数据加载失败！";
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg = e.getMessage();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				if (result) {
					// An exception while building rows is caught below, shown, and closes the
					// screen.
					updateUI();
				} else {
					showToast(DocRollbackActivity.this.activity, msg,
							Constants.TOAST_TYPE.INFO, Toast.LENGTH_SHORT);
					DocRollbackActivity.this.finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(
						DocRollbackActivity.this.activity, 
						e.getMessage(),
						Constants.TOAST_TYPE.ALERT,
						Toast.LENGTH_SHORT);
				DocRollbackActivity.this.finish();
			} finally {
				if (progressDialog != null) {  
					progressDialog.dismiss();
				}
			}
		}
	}
}
