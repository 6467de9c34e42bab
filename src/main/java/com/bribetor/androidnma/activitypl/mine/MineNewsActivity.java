/*
 * Shows the signed-in user's news posts in a pull-to-refresh list, with paging, inline commenting
 * and deleting. GetMineNewsAsync fetches page mPageNo through MineClient. Its onPostExecute uses
 * mPullOrUp to replace or append rows, and dealNewsDate turns each raw map into a MineNewsListInfo
 * in mListInfos, the list the adapter draws. The adapter calls back through MineNewsInterfaceImp
 * to start the delete and save tasks, which edit the row lists in place and notify the adapter.
 * mPullOrUp and mPageNo must be set before each fetch, and the mCommentDel fields before each
 * comment delete.
 */
package com.bribetor.androidnma.activitypl.mine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.adapter.MineNewsListAdapter;
import com.bribetor.androidnma.client.MineClient;
import com.bribetor.androidnma.domain.FileInfo;
import com.bribetor.androidnma.domain.MineNewsCommentListInfo;
import com.bribetor.androidnma.domain.MineNewsListInfo;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.components.multiPic.utils.ScreenUtils;
import com.bribetor.util.Cache;
import com.bribetor.util.Constants;
import com.bribetor.util.StringHelper;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every task below runs on the main thread before and after its background step. They share the
 * inherited resInfo, progressDialog and activity fields with this activity.
 */
public class MineNewsActivity extends BaseActivity implements android.view.View.OnClickListener
{
	/**
	 * Request code for PublishActivity. onActivityResult matches it to reload the list after a
	 * publish.
	 */
	private static final int REQ_NEWS_PUBLISH = 2;

	/**
	 * The adapter is given this same list instance, so it is changed only in place (clear, add,
	 * remove) and followed by notifyDataSetChanged.
	 */
	private ArrayList<MineNewsListInfo> mListInfos = new ArrayList<MineNewsListInfo>();

	private MineClient mClient = new MineClient();

	private MineNewsListAdapter mAdapter;

	/**
	 * Fetch mode read by GetMineNewsAsync: "00C" is the first load, "00A" a pull-down refresh and
	 * "00B" a pull-up load of more rows.
	 */
	private String mPullOrUp = "00C";

	/**
	 * Next page to request. It is reset to 1 on refresh and advanced only when a fetch returns at
	 * least one row.
	 */
	private int mPageNo = 1;

	/**
	 * Sent with every news fetch; no code here changes it from 1.
	 */
	private int mCommentPageNo = 1;

	Animation mAnimationTop = null;

	Animation mAnimationBottom = null;

	private LinearLayout mMineNewsLL, mMineNewsCommentLL;

	private EditText mMineNewsCommentET;

	private Button mMineNewsCommentBTN;

	/**
	 * Static, and recycled in onDestroy when it is non-null.
	 */
	private static Bitmap mBitmap = null;

	/**
	 * List, type and index saved by delMineNewsComment, so DelCommentAsync.onPostExecute removes
	 * the right entry after the server confirms.
	 */
	private List<MineNewsCommentListInfo> mCommentDelListInfo;

	private String mCommentDelType;

	private int mCommentDelPostion;

	/**
	 * Last message text, shared by all tasks and shown in their toasts.
	 */
	private String msg;

	protected ImageLoader imageLoader = ImageLoader.getInstance();

	DisplayImageOptions options;

	/**
	 * Static map from an image URL to the ImageView showing it. The scroll listener reads it when
	 * scrolling stops, and onDestroy clears it.
	 */
	public static Map mNewsPicViewMap = new HashMap();

	/**
	 * Visible window from the latest onScroll call, used by onScrollStateChanged once scrolling
	 * goes idle.
	 */
	private	int mFirstCount = 0;
	private	int mVisibleCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or the platform rejects the
        // request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏标题栏
		setContentView(R.layout.mine_news);

		// Stores this activity in the inherited field that the tasks use for dialogs and toasts.
		activity = this;
		ScreenUtils.initScreen(this);

		initCommonTopBar("我的动态");
		commonTopOptBtn = (Button) findViewById(R.id.common_top_panel_right_btn);
		commonTopOptBtn.setBackgroundResource(R.drawable.report_add_normal);
		commonTopOptBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the publish screen for a result. On RESULT_OK, onActivityResult reloads
				// page 1.
				intent = new Intent();
				intent.setClass(activity, PublishActivity.class);
				startActivityForResult(intent, REQ_NEWS_PUBLISH);
			}
		});

		commonTopBackBtn = (Button) findViewById(R.id.common_top_panel_left_btn);
		commonTopBackBtn.setOnClickListener(this);

		// initLayout assigns mPullToRefreshListView, so it must run before the loading-layout
		// lines below use it.
		initLayout();

		// (true, false) selects the header loading layout shown on pull-down; (false, true) below
		// selects the footer shown on pull-up.
		ILoadingLayout pullLoadingLayout = mPullToRefreshListView
				.getLoadingLayoutProxy(true, false);
		mPullToRefreshListView.getLoadingLayoutProxy(false, true)
				.setPullLabel("上拉加载更多动态...");
		pullLoadingLayout.setPullLabel("下拉刷新当天动态...");
		mListViewNoDataLL = (LinearLayout) findViewById(R.id.listview_nodata);
		// 设置没有内容时的视图
		mPullToRefreshListView.setEmptyView(mListViewNoDataLL);

		// The first fetch runs with mPullOrUp "00C" and mPageNo 1, so it shows the progress dialog
		// and fills the list.
		new GetMineNewsAsync().execute("");

		// RGB_565 stores two bytes per pixel instead of four, which halves the bitmap memory.
		options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY_STRETCHED).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(
						getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);

				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				// A pull from the top refreshes from page 1. A pull from the bottom keeps mPageNo,
				// which already points at the next unread page.
				if (mPullToRefreshListView.getCurrentMode().name()
						.equals("PULL_FROM_START")) {
					mPullOrUp = "00A";
					mPageNo = 1;
				} else {
					mPullOrUp = "00B";
				}

				new GetMineNewsAsync().execute("");
			}
		});

		/** 监听ListView事件 **/
		mPullToRefreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Images are redrawn only once scrolling stops, and only for URLs that already
				// have an ImageView in mNewsPicViewMap. The rows scanned are those from the last
				// onScroll: for first=3 and visible=4 these are list positions 3 to 6, less the
				// header rows, skipping header and footer rows.
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && !MineNewsActivity.mNewsPicViewMap.isEmpty()){
					for(int i = mFirstCount;i < mFirstCount + mVisibleCount;i++){
						int pos = i - ((ListView) view).getHeaderViewsCount();
						if (pos < 0 || pos >= mListInfos.size()) {
							continue;
						}
						// The picture list can be null, because dealNewsDate sets it only when the
						// server sent pictures.
						List<HashMap<String, String>> newsPicList = mListInfos.get(pos).getPicList();
						if ((newsPicList != null) && newsPicList.size()>0) {
							for (int j = 0; j < newsPicList.size(); j++) {
								String imgUrl = newsPicList.get(j).get("NEWS_PIC_URL");
								if (StringHelper.isNotBlank(imgUrl) && null != mNewsPicViewMap.get(imgUrl)) {
									ImageView imgView = (ImageView)mNewsPicViewMap.get(imgUrl);
									imageLoader.displayImage(imgUrl, imgView);
								}
							}
						}
					}
				 }
			}

			@Override
			public void onScroll(AbsListView view,int firstVisibleItem,int visibleItemCount, int totalItemCount) {
				// This fires many times per scroll, so it only records the window; images are
				// loaded later, when scrolling stops.
				mFirstCount = firstVisibleItem;
				mVisibleCount = visibleItemCount;
			}
		});

	}

	public static Bitmap getmBitmap() {
		return mBitmap;
	}

	/**
	 * Binds the comment bar views and the list, and gives the adapter mListInfos plus a
	 * MineNewsInterfaceImp for its callbacks.
	 */
	private void initLayout() {
		mMineNewsLL = (LinearLayout) findViewById(R.id.mine_news_layout_ll);
		mMineNewsLL.setOnClickListener(this);

		mMineNewsCommentLL = (LinearLayout) findViewById(R.id.mine_news_comment_ll);
		mMineNewsCommentLL.setOnClickListener(this);

		mMineNewsCommentET = (EditText) findViewById(R.id.mine_news_comment_et);
		mMineNewsCommentET.setOnClickListener(this);

		mMineNewsCommentBTN = (Button) findViewById(R.id.mine_news_comment_btn);
		mMineNewsCommentBTN.setOnClickListener(this);

		mMineNewsCommentET.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// afterTextChanged runs after this and settles the final look. For example,
				// deleting the last character sets the send image here, then the empty check below
				// disables the button and swaps the image back.
				mMineNewsCommentBTN.setBackgroundResource(R.drawable.mine_news_comment_send);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (mMineNewsCommentET.getText().length() > 0) {
					mMineNewsCommentBTN.setEnabled(true);// 设置可用
					mMineNewsCommentBTN.setBackgroundResource(R.drawable.mine_news_comment_send);
				} else {
					mMineNewsCommentBTN.setEnabled(false);// 设置不可用
					mMineNewsCommentBTN.setBackgroundResource(R.drawable.mine_news_comment_send_no_text_normal);
				}
			}
		});

		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
		mPullToRefreshListView.setVerticalScrollBarEnabled(false);

		// 为ListView设置适配器
		mAdapter = new MineNewsListAdapter(this, mListInfos,
				new MineNewsInterfaceImp());
		mPullToRefreshListView.setAdapter(mAdapter);
		// BOTH turns on pull-down and pull-up; the refresh listener tells them apart by the
		// current mode.
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.common_top_panel_left_btn:
			back();
			break;
		case R.id.mine_news_layout_ll:
			// A tap on the page closes the comment bar and the keyboard only while the bar is
			// open.
			if (mMineNewsCommentLL.getVisibility() == android.view.View.VISIBLE) {
				mMineNewsCommentLL.setVisibility(android.view.View.GONE);
				// 关闭键盘
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mMineNewsCommentET.getWindowToken(), 0);
			}
			break;
		case R.id.mine_news_comment_btn:
			// Blank or whitespace-only text is ignored. The button then stays open and nothing is
			// sent.
			String commentContent = mMineNewsCommentET.getText().toString();
			if (StringHelper.isNotBlank(commentContent)) {
				// Position of the row whose comment bar the adapter opened, used as an index into
				// mListInfos.
				int index = mAdapter.getmCurrentItemPos();
				List<MineNewsCommentListInfo> mCommentList = new ArrayList<MineNewsCommentListInfo>();
				mCommentList = mListInfos.get(index).getCommentList();

				// The comment is built locally with biz type "8300" and comment type "0", the only
				// type dealNewsDate keeps.
				MineNewsCommentListInfo commentInfo = new MineNewsCommentListInfo();
				commentInfo.setCommentUserId(Cache.SID);
				commentInfo.setCommentUserName(Cache.USER_NAME);
				commentInfo.setCommentContent(commentContent);
				commentInfo.setBizId(mListInfos.get(index).getBizId());
				commentInfo.setBizType("8300");
				commentInfo.setCommentType("0");// 评论
				// The save runs later, and its onPostExecute runs after this handler returns, so
				// the add below is always done first. On success the task stores the server ID in
				// this object; on failure it removes this object from the rows again.
				new MineNewsInterfaceImp().saveMineNewsComment(commentInfo);

				// A row with no server comments has no list yet, so one is created to hold this
				// comment.
				if (mCommentList != null) {
					mCommentList.add(commentInfo);
				} else {
					List<MineNewsCommentListInfo> mCommentList1 = new ArrayList<MineNewsCommentListInfo>();
					mCommentList1.add(commentInfo);
					mListInfos.get(index).setCommentList(mCommentList1);
				}

				// 关闭键盘
				if (mMineNewsCommentLL.getVisibility() == android.view.View.VISIBLE) {
					mMineNewsCommentLL.setVisibility(android.view.View.GONE);
					// 关闭键盘
					InputMethodManager imm = (InputMethodManager) activity
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(
							mMineNewsCommentET.getWindowToken(), 0);
				}

				mAdapter.notifyDataSetChanged();
			}

			break;

		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Both statics outlive this activity. Clearing the map releases the ImageViews of this
		// screen.
		if (mBitmap != null) {
			mBitmap.recycle();
		}
		mNewsPicViewMap.clear();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		back();
	}

	private void back() {
		// Always reports RESULT_OK to the caller, then passes the same "8300" biz type used for
		// comments to refreshUnread with -1.
		setResult(Activity.RESULT_OK);
		refreshUnread("8300", -1);
		finish();
	}

	/**
	 * Appends one MineNewsListInfo to mListInfos for each raw map and never clears it. Callers
	 * clear it first when they replace the rows. A null or empty list adds nothing.
	 */
	private void dealNewsDate(List<Map<String, String>> list) {
		if (list != null && list.size() > 0) {
			for (Map resMap : list) {
				String newsId = (String) resMap.get("NEWS_ID");
				String bizId = (String) resMap.get("BIZ_ID");
				String newsContent = (String) resMap.get("NEWS_CONTENT");
				String newsPublishTime = (String) resMap.get("NEWS_PUBLISH_TIME");
				String newsPublishUserId = (String) resMap.get("NEWS_PUBLISH_USER_ID");
				String newsPublishUserName = (String) resMap.get("NEWS_PUBLISH_USER_NAME");
				String newsPublishRange = (String) resMap.get("NEWS_PUBLISH_RANGE");

				List<HashMap<String, String>> newsPicList = (List<HashMap<String, String>>) resMap
						.get("NEWS_PIC_LIST");
				List<HashMap<String, String>> newsPraiseList = (List<HashMap<String, String>>) resMap
						.get("NEWS_PRAISE_LIST");
				List<HashMap<String, String>> commentList = (List<HashMap<String, String>>) resMap
						.get("NEWS_COMMENT_LIST");
				List<HashMap<String, String>> newsFileList = (List<HashMap<String, String>>) resMap
						.get("NEWS_FILE_LIST");

				MineNewsListInfo info = new MineNewsListInfo();
				// Pictures and attachments are set only when present, so a row without them keeps
				// whatever the info object holds by default.
				if (newsPicList != null && newsPicList.size() > 0) {
					info.setPicList(newsPicList);
				}

				if (newsFileList != null && newsFileList.size() > 0) {
					List<FileInfo> commentListInfo = new ArrayList<FileInfo>();
					for (HashMap<String, String> fileMap : newsFileList) {
						FileInfo fileInfo = new FileInfo();

						//1 文件ID
						String fileId = fileMap.get("NEWS_FILE_ID");
						//2 文件名称
						String fileName = fileMap.get("NEWS_FILE_TITLE");
						//3 文件大小
						String fileSize = fileMap.get("NEWS_FILE_SIZE");
						//4 文件类型
						String fileType = fileMap.get("NEWS_FILE_TYPE");
						//5 下载链接
						String aUrl = fileMap.get("NEWS_FILE_URL");

						fileInfo.setFileId(fileId);
						fileInfo.setFileName(fileName);
						fileInfo.setFileSize(fileSize);
						fileInfo.setFileType(fileType);
						fileInfo.setaUrl(aUrl);

						commentListInfo.add(fileInfo);
					}
					info.setAttachmentList(commentListInfo);
				}

				// The praise state starts false and turns true when any praiser's name equals
				// Cache.USER_NAME. That entry is moved to the front, so praisers [A, me, B] become
				// [me, A, B].
				info.setPraiseState(false);

				if (newsPraiseList != null && newsPraiseList.size() > 0) {
					List<MineNewsCommentListInfo> praiseListInfo = new ArrayList<MineNewsCommentListInfo>();
					for (HashMap<String, String> commentMap : newsPraiseList) {
						MineNewsCommentListInfo praiseInfo = new MineNewsCommentListInfo();

						String commentId = commentMap.get("NEWS_COMMENT_ID");
						String commentUserName = commentMap.get("NEWS_PRAISE_NAME");

						praiseInfo.setCommentId(commentId);
						praiseInfo.setCommentUserName(commentUserName);

						if (commentUserName.equals(Cache.USER_NAME)) {
							praiseListInfo.add(0, praiseInfo);
							info.setPraiseState(true);
						}else {
							praiseListInfo.add(praiseInfo);
						}
					}

					info.setPraiseList(praiseListInfo);
				}

				// Only entries whose NEWS_COMMENT_TYPE is "0" are kept; other types are dropped.
				// Each kept comment takes the post's BIZ_ID and BIZ_TYPE.
				if (commentList != null && commentList.size() > 0) {
					List<MineNewsCommentListInfo> commentListInfo = new ArrayList<MineNewsCommentListInfo>();
					for (HashMap<String, String> commentMap : commentList) {
						MineNewsCommentListInfo commentInfo = new MineNewsCommentListInfo();

						String commentId = commentMap.get("NEWS_COMMENT_ID");
						String commentContent = commentMap.get("NEWS_COMMENT_CONTENT");
						String commentType = commentMap.get("NEWS_COMMENT_TYPE");
						String commentUserId = commentMap.get("NEWS_COMMENT_USER_ID");
						String commentUserName = commentMap.get("NEWS_COMMENT_USER_NAME");

						String bizType = (String) resMap.get("BIZ_TYPE");

						commentInfo.setBizId(bizId);

						commentInfo.setBizType(bizType);
						if (commentType.equals("0")) {// 评论
							commentInfo.setCommentId(commentId);
							commentInfo.setCommentContent(commentContent);
							commentInfo.setCommentType(commentType);
							commentInfo.setCommentUserId(commentUserId);
							commentInfo.setCommentUserName(commentUserName);

							commentListInfo.add(commentInfo);

						}
					}

					info.setCommentList(commentListInfo);
				}

				info.setNewsContent(newsContent);
				info.setNewsContentMore(false);
				// Opening img tags are stripped before measuring. A post with 150 characters of
				// text and a 100-character img tag measures 150, so it is not marked as having
				// more than 200.
				String tempNewsContent = fiterHtmlTag(newsContent, "img");
				if (StringHelper.isNotBlank(tempNewsContent)) {
					if (tempNewsContent.length() > 200) {
						info.setNewsContentMore(true);
					}
				}

				info.setNewsId(newsId);
				info.setBizId(bizId);
				info.setNewsPublishRange(newsPublishRange);
				info.setNewsPublishTime(newsPublishTime);
				info.setNewsPublishUserId(newsPublishUserId);
				info.setNewsPublishUserName(newsPublishUserName);
				mListInfos.add(info);
			}

		}
	}

	/**
	 * Removes every opening tag of the given name that has at least one space after the name. With
	 * tag "img", "a<img src=x>b" becomes "ab", while "<img>" and closing tags stay. str must not
	 * be null, since Pattern.matcher rejects null input.
	 */
	public static String fiterHtmlTag(String str, String tag) {
		String regxp = "<\\s*" + tag + "\\s+([^>]*)\\s*>";
		Pattern pattern = Pattern.compile(regxp);
		Matcher matcher = pattern.matcher(str);
		StringBuffer sb = new StringBuffer();
		boolean result1 = matcher.find();
		while (result1) {
			// appendReplacement copies the text before each match and drops the match; appendTail
			// then copies the rest after the last match.
			matcher.appendReplacement(sb, "");
			result1 = matcher.find();
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// Results other than RESULT_OK, such as a cancelled publish, leave the list as it is.
		if(resultCode == RESULT_OK){
			switch (requestCode) {
			// 发布新闻、动态
			case REQ_NEWS_PUBLISH:
				// This reloads page 1 as a refresh ("00A"), so the "00A" branch in onPostExecute
				// replaces the rows.
				mPullOrUp = "00A";
				mPageNo = 1;
				new GetMineNewsAsync().execute("");
				break;
			}
		}

	}

	// 删除动态
	class DelMineNewsAsync extends AsyncTask<String, Integer, Boolean> {

		/**
		 * Server message from this request, preferred over the default text when the delete fails.
		 */
		private String mResMsg;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// A getSuccess value of 0 means success. Any other value, a null response or an
				// exception returns false.
				resInfo = mClient.delMineNews(params[0]);

				if (resInfo != null) {
					mResMsg = resInfo.getMsg();
					if (resInfo.getSuccess() == 0) {
						return true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg = "数据删除失败！";
			}

			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				// For the message shown, this request's server text comes first, then the default.
				if (!result) {
					if (StringHelper.isNotBlank(mResMsg)) {
						msg = mResMsg;
					} else {
						msg = "数据删除失败！";
					}
					showToast(activity, msg, Constants.TOAST_TYPE.ALERT, Toast.LENGTH_LONG);
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg = "数据删除失败！";
				showToast(activity, msg, Constants.TOAST_TYPE.ALERT, Toast.LENGTH_LONG);
			}
		}
	}

	// 删除评论
	class DelCommentAsync extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress dialog is shown only for type "0" deletes, and the finally block below
			// dismisses it.
			if (StringHelper.isNotBlank(mCommentDelType)
					&& mCommentDelType.equals("0")) {
				progressDialog = CustomProgressDialog.show(activity, "",
						"正在删除,请稍候...", true);
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				resInfo = mClient.delMineNewsComment(params[0]);

				if (resInfo != null) {
					if (resInfo.getSuccess() == 0) {
						return true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg = "操作失败！";
			}

			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				if (result) {
					// 评论移除
					if (mCommentDelType.equals("0")) {// 评论
						if (mCommentDelListInfo != null
								&& mCommentDelListInfo.size() > 0) {
							// Removes by the index saved in delMineNewsComment from the list saved
							// there, then redraws.
							mCommentDelListInfo.remove(mCommentDelPostion);
							mAdapter.notifyDataSetChanged();
						}

					}
				} else {
					msg = "操作失败！";
					showToast(activity, msg, Constants.TOAST_TYPE.ALERT, Toast.LENGTH_LONG);
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg = "操作失败！";
				showToast(activity, msg, Constants.TOAST_TYPE.ALERT, Toast.LENGTH_LONG);
			} finally {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}
	}

	// 保存评论
	class SaveCommentAsync extends
			AsyncTask<MineNewsCommentListInfo, Integer, Boolean> {

		/**
		 * Kept from doInBackground so onPostExecute can set its ID or take it back out of the
		 * rows.
		 */
		private MineNewsCommentListInfo commentInfo;

		private String mSavedCommentId;

		private String mResMsg;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected Boolean doInBackground(MineNewsCommentListInfo... params) {
			try {
				commentInfo = params[0];

				resInfo = mClient.saveMineNewsComment(params[0]);

				if (resInfo != null) {
					mResMsg = resInfo.getMsg();
					if (resInfo.getSuccess() == 0) {
						// The server's COMMENT_ID is kept so the comment can be deleted later,
						// because delMineNewsComment skips entries with a blank ID.
						mSavedCommentId = resInfo.getString("COMMENT_ID");
						return true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg = "数据保存失败！";
			}

			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				if (result) {
					String commentId = mSavedCommentId;
					// The ID is set and the input cleared only when the server returned an ID.
					// Without one, the comment stays in the list with no ID.
					if (commentInfo != null && commentId != null) {
						commentInfo.setCommentId(commentId);

						mAdapter.notifyDataSetChanged();

						mMineNewsCommentET.setText("");
					}
				} else {
					if (commentInfo != null) {
						// Undoes the optimistic add. Every row's comment and praise lists are
						// searched for this object, and a row that lost a praise entry has its
						// praise state reset.
						for (MineNewsListInfo newsInfo : mListInfos) {
							if (newsInfo.getCommentList() != null) {
								newsInfo.getCommentList().remove(commentInfo);
							}
							// 点赞保存失败时同样撤回
							if (newsInfo.getPraiseList() != null && newsInfo.getPraiseList().remove(commentInfo)) {
								newsInfo.setPraiseState(false);
							}
						}
						mAdapter.notifyDataSetChanged();
					}
					if (StringHelper.isNotBlank(mResMsg)) {
						msg = mResMsg;
					} else {
						msg = "数据保存失败！";
					}
					showToast(activity, msg, Constants.TOAST_TYPE.ALERT, Toast.LENGTH_LONG);
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg = "数据保存失败！";
				showToast(activity, msg, Constants.TOAST_TYPE.ALERT, Toast.LENGTH_LONG);
			}
		}
	}

	class GetMineNewsAsync extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mListViewNoDataLL.setVisibility(View.GONE);
			//如果是第一页，则显示进度条
			if (mPageNo == 1 && mPullOrUp.equals("00C")) {
				progressDialog = CustomProgressDialog.show(activity, "",
						"正在加载数据,请稍候...", true);
			}

		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// mPageNo is read here on the background thread; it changes only in onPostExecute
				// or before execute.
				resInfo = mClient.getMineNews(String.valueOf(mPageNo),String.valueOf(mCommentPageNo));

				if (resInfo != null) {
					if (resInfo.getSuccess() == 0) {
						return true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg = "获取动态数据失败！";
			}

			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				if (result) {
					// Refresh: a non-empty page 1 replaces all rows and sets mPageNo to 2, so the
					// next pull-up asks for page 2. An empty result keeps the old rows.
					if(mPullOrUp.equals("00A")){
						// 刷新加载新数据
						List<Map<String, String>> list = new ArrayList<Map<String, String>>();
						list = resInfo.getList("NEWS_LIST");
						if (list != null && list.size() > 0) {
							mListInfos.clear();
							dealNewsDate(list);
							mAdapter.notifyDataSetChanged();
							mPageNo = mPageNo + 1;
						} else {
							showToast(activity,"暂无最新动态",Constants.TOAST_TYPE.INFO,Toast.LENGTH_SHORT);
						}
					}else if(mPullOrUp.equals("00B")){
						// 刷新加载更多数据
						List<Map<String, String>> list = new ArrayList<Map<String, String>>();
						list = resInfo.getList("NEWS_LIST");
						if (list != null && list.size() > 0) {
							dealNewsDate(list);
							mAdapter.notifyDataSetChanged();
							mPageNo = mPageNo + 1;
						} else {
							showToast(activity,"没有更多数据了",Constants.TOAST_TYPE.INFO,Toast.LENGTH_SHORT);
						}
					}else{
						// 初次加载数据
						List<Map<String, String>> list = new ArrayList<Map<String, String>>();
						list = resInfo.getList("NEWS_LIST");
						if (list != null && list.size() > 0) {
							mListInfos.clear();
							dealNewsDate(list);
							mAdapter.notifyDataSetChanged();
							mPageNo = mPageNo + 1;
						} else {
							showToast(activity,"暂无动态！",Constants.TOAST_TYPE.INFO,Toast.LENGTH_SHORT);
						}
					}
				} else {
					if (resInfo != null
							&& StringHelper.isNotBlank(resInfo.getMsg())) {
						msg = resInfo.getMsg();
					} else {
						msg = "获取动态数据失败！";
					}
					showToast(activity, msg, Constants.TOAST_TYPE.ALERT, Toast.LENGTH_LONG);
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg = "获取动态数据失败！";
				showToast(activity, msg, Constants.TOAST_TYPE.ALERT, Toast.LENGTH_LONG);
			} finally {
				// Runs on every outcome. It closes the dialog, puts the empty view back when there
				// are no rows, and ends the pull animation so another pull can start.
				progressDialog.dismiss();
				if(mListInfos.size()<1){
					mPullToRefreshListView.setEmptyView(mListViewNoDataLL);
				}
				mPullToRefreshListView.onRefreshComplete();
			}
		}
	}

	/**
	 * Callbacks the adapter uses to reach this activity's comment bar and tasks. onClick also
	 * creates one to save a new comment.
	 */
	class MineNewsInterfaceImp implements MineNewsInterface {

		@Override
		public LinearLayout getCommentLL() {
			return mMineNewsCommentLL;
		}

		@Override
		public EditText getCommentET() {
			return mMineNewsCommentET;
		}

		@Override
		public void delMineNews(String id) {
			new DelMineNewsAsync().execute(id);
		}

		@Override
		public void delMineNewsComment(List<MineNewsCommentListInfo> listInfo,
				int postion, String type) {
			// The ID is read before the fields are saved. The fields are saved even when the ID is
			// blank, but then no delete task runs, as for a comment whose save has not returned an
			// ID yet.
			String commentId = listInfo.get(postion).getCommentId();

			mCommentDelListInfo = listInfo;
			mCommentDelType = type;
			mCommentDelPostion = postion;

			// 评论ID不为空时才删除
			if (StringHelper.isNotBlank(commentId)) {
				new DelCommentAsync().execute(commentId);
			}

		}

		@Override
		public void saveMineNewsComment(MineNewsCommentListInfo commentInfo) {
			new SaveCommentAsync().execute(commentInfo);
		}

	}

}
