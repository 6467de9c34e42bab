/*
 * Shows one vote fetched by its id and lets the user choose options and submit them, refresh the
 * data, or delete the vote. onCreate reads the "voteID" extra and starts VoteDetailTask, whose
 * onPostExecute copies the response into fields and calls updateUI to rebuild one row per option
 * and wire the top-right button. Row listeners collect the chosen ITEM_IDs in optList; VoteSubTask
 * joins them with commas, submits them, broadcasts a refresh and finishes. VoteDelTask deletes the
 * vote and finishes on success. All three tasks share progressDialog and resInfo: each writes
 * resInfo in doInBackground and reads it back in onPostExecute.
 */
package com.bribetor.androidnma.activitypl.vote;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.client.VoteClient;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.util.Cache;
import com.bribetor.util.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VoteViewActivity extends BaseActivity {
	private TextView titleView;
	private TextView contentView;
	private TextView timeView;
	private TextView optionView;
	private LinearLayout llReFresh;
	private LinearLayout llVote;
	private LinearLayout optionLinearlayout;
	/**
	 * Filled from the "voteID" extra; onCreate finishes at once when it is null, so every task can
	 * rely on it.
	 */
	private String voteId = "";
	private ProgressBar myProgressRadio;
	private ProgressBar myProgressCheck;
	private VoteClient client = new VoteClient();
	private LinearLayout voteSub;
	/**
	 * Comma-joined ITEM_IDs sent by VoteSubTask; it is rebuilt from optList right before each
	 * submit.
	 */
	private String voteOptIds = "";
	/**
	 * ITEM_ID strings currently selected. Radio rows rebuild it on each click; checkbox rows add
	 * or remove one id per click.
	 */
	private List<String> optList = new ArrayList<String>();
	/**
	 * One map per option, with the keys ITEM_ID, ITEM_TITLE, ITEM_SCALE and VOTE_RESULT_LIST; it
	 * is replaced wholesale by each successful detail load.
	 */
	private List<Map<String, Object>> optionList = new ArrayList<Map<String, Object>>();
	private List<Map<String, String>> itemList = new ArrayList<Map<String, String>>();
	private List<Map<String, String>> resultList = new ArrayList<Map<String, String>>();
	/**
	 * "1" disables every option button; "0" (also the default when the response lacks the key)
	 * puts the vote popup on the top-right button.
	 */
	private String isVote = "";
	private String isJoin = "";
	private LayoutInflater inflater;
	/**
	 * "0" builds radio rows and any other value builds checkbox rows, but the vote entry submits
	 * only for "0" or "1".
	 */
	private String voteMode = "";
	/**
	 * Upper bound on checked options in checkbox mode, parsed from VOTE_MAX_SIZE.
	 */
	public int maxSize = 0;
	private PopupWindow mPopupWindow;
	private LayoutInflater mInflater;
	private View mPopView;
	private FrameLayout mCanversLayout;
	/**
	 * Sent back in the refresh broadcast after a vote; it stays -1 unless the intent carries
	 * "postion".
	 */
	private int postion = -1; // 点击的位置
	private boolean bIfFromHome = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		activity = VoteViewActivity.this;
		voteId = getIntent().getStringExtra("voteID");
		setContentView(R.layout.vote_view);
		// Only the presence of the extra is tested here; its value is read separately and falls
		// back to -1.
		bIfFromHome = getIntent().hasExtra("postion");
		if (bIfFromHome) {
			postion = getIntent().getIntExtra("postion", -1);
		}
		if (voteId != null) {
			init();
			new VoteDetailTask().execute("");
		} else {
			showToast(activity, "参数传递错误!", Constants.TOAST_TYPE.INFO, 0);
			finish();
		}
	}

	private void init() {
		initCommonTopBar("投票详情");
		inflater = LayoutInflater.from(this);
		titleView = (TextView) findViewById(R.id.vote_title);
		contentView = (TextView) findViewById(R.id.vote_content);
		timeView = (TextView) findViewById(R.id.vote_time);
		optionLinearlayout = (LinearLayout) findViewById(R.id.vote_opt_linearlayout);
		optionView = (TextView) findViewById(R.id.vote_opt);
		voteSub = (LinearLayout) findViewById(R.id.vote_sub_linerLayout);
		// 删除投票: 只有发起人可删, 其他人由服务端拒绝并提示
		findViewById(R.id.vote_view_del).setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				new VoteDelTask().execute("");
			}
		});
	}

	/**
	 * Runs on the UI thread after each successful detail load, so every refresh re-inflates the
	 * popup, replaces the listeners and rebuilds all option rows from optionList.
	 */
	public void updateUI() {
		if (isVote.equals("0")) {
			// setPopupWindow
			mInflater = LayoutInflater.from(activity);
			mPopView = mInflater.inflate(R.layout.vote_top_right, null);
			llReFresh = (LinearLayout) mPopView.findViewById(R.id.vote_list_ll_refresh);
			llVote = (LinearLayout) mPopView.findViewById(R.id.vote_list_ll_vote);
			mCanversLayout = (FrameLayout) findViewById(R.id.rl_canvers);
			mPopupWindow = new PopupWindow(mPopView, LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, true);
			setBtnRight(R.drawable.skin_conversation_title_right_btn);
			mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					setBtnRight(R.drawable.skin_conversation_title_right_btn);
					mCanversLayout.setVisibility(android.view.View.GONE);
				}
			});
			// Shows the popup anchored to the button and raises the dimming overlay; the popup's
			// dismiss listener hides the overlay again.
			commonTopOptBtn.setOnClickListener(new Button.OnClickListener() {

				@Override
				public void onClick(View v) {

					setPopWindow(mPopupWindow, commonTopOptBtn);
					if (Build.VERSION.SDK_INT < 11) {
						mCanversLayout.setBackgroundColor(getResources().getColor(R.color.common_zhezhao_color));
						mCanversLayout.setVisibility(android.view.View.VISIBLE);
					} else {
						mCanversLayout.setVisibility(android.view.View.VISIBLE);
					}
				}
			});

			llReFresh.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					// "0" tells VoteDetailTask to clear optionList and optList, so selections made
					// before the refresh are dropped.
					new VoteDetailTask().execute("0");
					mPopupWindow.dismiss();
				}
			});

			llVote.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Guard checked before any mode rules, so an empty selection never reaches the
					// server.
					if (optList.size() == 0) {
						showToast(activity, "您没有选择投票项！", Constants.TOAST_TYPE.INFO, 0);
					} else {
						// Radio mode submits only when exactly one id is selected.
						if (voteMode.equals("0") && optList.size() == 1) {
							new VoteSubTask().execute("");
						} else if (voteMode.equals("1")) {
							// Example: with maxSize 3 and four boxes checked, the toast is shown
							// and the method returns early, leaving the popup open.
							if (maxSize < optList.size()) {
								showToast(activity, "超出最大的可投票项数！", Constants.TOAST_TYPE.INFO, 0);
								return;
							}
							new VoteSubTask().execute("");
						}
						// Reached whenever something is selected, even in radio mode with more
						// than one id, where no task is started.
						mPopupWindow.dismiss();
					}
				}
			});
		} else {
			setBtnRight(R.drawable.survey_refresh_normal);
			// Returning true consumes the touch, so ACTION_DOWN starts the refresh and shows the
			// pressed icon, and ACTION_UP restores the normal icon.
			commonTopOptBtn.setOnTouchListener(new Button.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if (mPopupWindow != null) {
							mPopupWindow.dismiss();
						}
						new VoteDetailTask().execute("0");
						setBtnRight(R.drawable.survey_refresh_pressed);
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						setBtnRight(R.drawable.survey_refresh_normal);
					}
					return true;
				}

			});
		}
		// Read after the listeners are set; they look at voteMode only when clicked, so they see
		// this new value.
		voteMode = resInfo.getString("VOTE_MODE");
		// Clearing first keeps a refresh from stacking a second set of rows under the old ones.
		voteSub.removeAllViews();
		if (voteMode.equals("0")) {
			// Rows are added in optionList order, so child k of voteSub belongs to optionList
			// entry k; the click handler below relies on this.
			for (int i = 0; i < optionList.size(); i++) {
				View view = inflater.inflate(R.layout.vote_add_detail_radio, null);
				TextView optionView = (TextView) view.findViewById(R.id.vote_option_title_radio);
				myProgressRadio = (ProgressBar) view.findViewById(R.id.ProgressBarRadio);
				TextView numView = (TextView) view.findViewById(R.id.vote_img_num);
				final RadioButton radioButton = (RadioButton) view.findViewById(R.id.vote_img_radio);
				radioButton.setOnClickListener(new Button.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Every click rebuilds the selection from scratch, so optList ends up
						// holding only the clicked row's id.
						voteOptIds = "";
						optList.clear();
						// Checks the row whose tag matches the clicked button and unchecks the
						// radio button in every other row, so only one row stays checked.
						for (int k = 0; k < voteSub.getChildCount(); k++) {
							if (radioButton.getTag().equals(optionList.get(k).get("ITEM_ID"))) {
								radioButton.setChecked(true);
								voteOptIds = optionList.get(k).get("ITEM_ID").toString();
								optList.add(voteOptIds);
								voteOptIds = "";
							} else {
								RadioButton rb = (RadioButton) voteSub.getChildAt(k).findViewById(
										R.id.vote_img_radio);
								rb.setChecked(false);
							}
						}
					}
				});
				// Bar colours cycle every five rows; for example row 7 gives 7 % 5 = 2 and uses
				// drawable 03.
				if (i % 5 == 0) {
					myProgressRadio.setProgressDrawable(getResources().getDrawable(
							R.drawable.progressbar_drawable_vote_01));
				}
				if (i % 5 == 1) {
					myProgressRadio.setProgressDrawable(getResources().getDrawable(
							R.drawable.progressbar_drawable_vote_02));
				}
				if (i % 5 == 2) {
					myProgressRadio.setProgressDrawable(getResources().getDrawable(
							R.drawable.progressbar_drawable_vote_03));
				}
				if (i % 5 == 3) {
					myProgressRadio.setProgressDrawable(getResources().getDrawable(
							R.drawable.progressbar_drawable_vote_04));
				}
				if (i % 5 == 4) {
					myProgressRadio.setProgressDrawable(getResources().getDrawable(
							R.drawable.progressbar_drawable_vote_05));
				}
				// ITEM_SCALE is taken as a whole-number percentage, e.g. "40" fills the bar to 40;
				// a value that is not an integer throws, and onPostExecute's catch shows that
				// message as a toast.
				String strp = String.valueOf(optionList.get(i).get("ITEM_SCALE"));
				Integer percent = Integer.parseInt(strp);
				percent = percent == null ? 0 : percent;
				myProgressRadio.setProgress(percent);

				String optionTitle = (String) optionList.get(i).get("ITEM_TITLE");
				Object res = optionList.get(i).get("VOTE_RESULT_LIST");
				resultList = (List<Map<String, String>>) res;
				int size = resultList.size();
				radioButton.setTag(optionList.get(i).get("ITEM_ID"));
				// If the signed-in user appears among the option's voters, the earlier choice is
				// shown checked and locked.
				for (Map<String, String> map : resultList) {
					if (map.get("USER_ID").equals(Cache.SID)) {
						radioButton.setChecked(true);
						radioButton.setEnabled(false);
						break;
					}
				}
				// Applied after the per-voter check, so these flags can disable buttons the user
				// never voted for.
				if (isVote.equals("1")) {
					radioButton.setEnabled(false);
				}
				if (isJoin.equals("0")) {
					radioButton.setEnabled(false);
				}
				numView.setText(String.valueOf(size));
				optionView.setText(optionTitle);
				voteSub.addView(view);
			}
		} else {
			// Checkbox mode shows the "at most N" hint built from maxSize.
			optionLinearlayout.setVisibility(View.VISIBLE);
			this.optionView.setText("最多可投" + this.maxSize + "项");
			for (int i = 0; i < optionList.size(); i++) {
				View view = inflater.inflate(R.layout.vote_add_detail_checkbox, null);
				TextView optionView = (TextView) view.findViewById(R.id.vote_option_title_check);
				TextView numView = (TextView) view.findViewById(R.id.vote_img_num);
				final CheckBox checkButton = (CheckBox) view.findViewById(R.id.vote_img_check);
				Object res = optionList.get(i).get("VOTE_RESULT_LIST");
				resultList = (List<Map<String, String>>) res;
				int size = resultList.size();
				checkButton.setTag(optionList.get(i).get("ITEM_ID"));
				checkButton.setOnClickListener(new Button.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The button's checked state has already flipped when onClick runs, so
						// checked means add the id and unchecked means remove it.
						if (checkButton.isChecked()) {
							for (int j = 0; j < optionList.size(); j++) {
								if (checkButton.getTag().equals(optionList.get(j).get("ITEM_ID"))) {
									optList.add((String) optionList.get(j).get("ITEM_ID"));
									checkButton.setChecked(true);
								}
							}
						} else {
							for (int j = 0; j < optionList.size(); j++) {
								if (checkButton.getTag().equals(optionList.get(j).get("ITEM_ID"))) {
									// Removes the first equal string from optList, so one uncheck
									// undoes one earlier add.
									optList.remove(optionList.get(j).get("ITEM_ID"));
									checkButton.setChecked(false);
								}
							}
						}
					}
				});
				myProgressCheck = (ProgressBar) view.findViewById(R.id.ProgressBarCheck);
				if (i % 5 == 0) {
					myProgressCheck.setProgressDrawable(getResources().getDrawable(
							R.drawable.progressbar_drawable_vote_01));
				}
				if (i % 5 == 1) {
					myProgressCheck.setProgressDrawable(getResources().getDrawable(
							R.drawable.progressbar_drawable_vote_02));
				}
				if (i % 5 == 2) {
					myProgressCheck.setProgressDrawable(getResources().getDrawable(
							R.drawable.progressbar_drawable_vote_03));
				}
				if (i % 5 == 3) {
					myProgressCheck.setProgressDrawable(getResources().getDrawable(
							R.drawable.progressbar_drawable_vote_04));
				}
				if (i % 5 == 4) {
					myProgressCheck.setProgressDrawable(getResources().getDrawable(
							R.drawable.progressbar_drawable_vote_05));
				}
				String strp = String.valueOf(optionList.get(i).get("ITEM_SCALE"));
				Integer percent = Integer.parseInt(strp);
				percent = percent == null ? 0 : percent;
				myProgressCheck.setProgress(percent);
				// Same locking rules as the radio rows.
				for (Map<String, String> map : resultList) {
					if (map.get("USER_ID").equals(Cache.SID)) {
						checkButton.setChecked(true);
						checkButton.setEnabled(false);
						break;
					}
				}
				if (isVote.equals("1")) {
					checkButton.setEnabled(false);
				}
				if (isJoin.equals("0")) {
					checkButton.setEnabled(false);
				}
				numView.setText(String.valueOf(size));
				String optionTitle = (String) optionList.get(i).get("ITEM_TITLE");
				optionView.setText(optionTitle);
				voteSub.addView(view);
			}
		}
		voteSub.setVisibility(View.VISIBLE);
	}

	/**
	 * Loads the vote details; the parameter "0" also clears the current options and selection,
	 * while the first load passes "" and keeps them.
	 */
	private class VoteDetailTask extends AsyncTask<String, Integer, Boolean> {
		private String msg = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = CustomProgressDialog.show(VoteViewActivity.this, "", "正在获取数据,请稍候...", false);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				resInfo = client.getJoinView(voteId);
				if (resInfo != null && resInfo.getSuccess() == 0) {
					// Expects one non-null argument; an empty argument array would throw here and
					// be reported as a failure.
					if (params[0].equals("0")) {
						optionList.clear();
						optList.clear();
					}
					return true;
				}
				// A failed response is reported through its message; a null response by a fixed text.
				msg = resInfo != null ? resInfo.getMsg() : "获取数据失败";
			} catch (Exception e) {
				msg = e.getMessage();
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if (result) {
					titleView.setText(resInfo.getString("VOTE_SUBJECT"));
					contentView.setText(resInfo.getString("VOTE_SUBJECT"));
					timeView.setText(resInfo.getString("EXPIRATION_TIME"));
					// A missing IS_VOTE or IS_JION value is treated as "0".
					isVote = resInfo.getString("IS_VOTE") == null ? "0" : resInfo.getString("IS_VOTE");
					isJoin = resInfo.getString("IS_JION") == null ? "0" : resInfo.getString("IS_JION");
					// A non-numeric VOTE_MAX_SIZE throws here, before updateUI, and the catch
					// shows its message.
					maxSize = Integer.parseInt(resInfo.getString("VOTE_MAX_SIZE"));
					optionList = (List<Map<String, Object>>) resInfo.getList3("ITEM_LIST");
					updateUI();
				} else {
					// -1 is the value of RESULT_OK, so the caller receives the same code here as
					// after a successful vote or delete.
					setResult(-1);
					showToast(activity, "该数据可能已不存在!", Constants.TOAST_TYPE.INFO, 0);
					finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(activity, e.getMessage(), Constants.TOAST_TYPE.INFO, 0);
			} finally {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}
	}

	/**
	 * Submits the selected option ids; on success it notifies listeners of the list, then closes
	 * the screen.
	 */
	private class VoteSubTask extends AsyncTask<String, Integer, Boolean> {
		private String msg = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = CustomProgressDialog.show(VoteViewActivity.this, "", "正在投票,请稍候...", false);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// Example: optList ["12", "15"] builds "12,15," and the trailing comma is cut to
				// give "12,15". An empty optList leaves voteOptIds as it was.
				if (optList != null && optList.size() > 0) {
					voteOptIds = "";
					for (int i = 0; i < optList.size(); i++) {
						voteOptIds += optList.get(i) + ",";
					}
					voteOptIds = voteOptIds.substring(0, voteOptIds.length() - 1);
				}
				resInfo = client.subVote(voteId, voteOptIds);
				if (resInfo != null && resInfo.getSuccess() == 0) {
					msg = resInfo.getMsg();
					return true;
				}
				msg = resInfo != null ? resInfo.getMsg() : "投票失败！";
			} catch (Exception e) {
				msg = e.getMessage();
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if (result) {
					// 发广播
					Intent intent = new Intent("com.bribetor.REFRESH_OFFICE_LIST");
					// Receivers of this action get the position this screen was opened from, or
					// -1.
					intent.putExtra("postion", postion);
					sendBroadcast(intent);
					showToast(activity, msg, Constants.TOAST_TYPE.INFO, 0);
				} else {
					if (msg.equals("")) {
						msg = "投票失败！";
					}
					showToast(activity, msg, Constants.TOAST_TYPE.INFO, 0);
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(activity, e.getMessage(), Constants.TOAST_TYPE.INFO, 0);
			} finally {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				// Runs after the dialog is dismissed, so the screen closes only after a successful
				// vote, even if showing the toast threw.
				if (result) {
					setResult(RESULT_OK);
					finish();
				}
			}
		}
	}

	/**
	 * Deletes the vote and closes the screen on success; on failure the screen stays open.
	 */
	private class VoteDelTask extends AsyncTask<String, Integer, Boolean> {
		private String msg = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = CustomProgressDialog.show(VoteViewActivity.this, "", "正在删除数据,请稍候...", false);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				resInfo = client.delVote(voteId);
				// The server message is stored before the success test, so the toast shows the
				// server's text in both outcomes.
				msg = resInfo != null ? resInfo.getMsg() : "删除失败！";
				if (resInfo != null && resInfo.getSuccess() == 0) {
					return true;
				}
			} catch (Exception e) {
				msg = e.getMessage();
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if (result) {
					showToast(activity, msg, Constants.TOAST_TYPE.INFO, 0);
					setResult(RESULT_OK);
					finish();
				} else {
					showToast(activity, msg, Constants.TOAST_TYPE.INFO, 0);
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(activity, e.getMessage(), Constants.TOAST_TYPE.INFO, 0);
			} finally {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}
	}

}
