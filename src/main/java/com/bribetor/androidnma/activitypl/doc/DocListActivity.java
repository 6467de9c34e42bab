/*
 * Shows a paged, pull-to-refresh list of documents of one kind (the DOC_KIND extra), filtered by
 * one of three state tabs and an optional title search. Every load goes through LoadDataTask,
 * which calls DocClient.getList with the current kind, state, search text and the inherited
 * pageNum. On the UI thread it then replaces or appends rows in mList and calls updateUI. On page
 * "1" updateUI builds a new adapter; on later pages it only notifies the adapter, and it then
 * advances pageNum to the server's NEXT_PAGE. Tapping a row opens DocDealActivity for a result
 * when the state is pending, or DocViewActivity otherwise, and a RESULT_OK return reloads the
 * list.
 */
package com.bribetor.androidnma.activitypl.doc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.client.DocClient;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.util.Cache;
import com.bribetor.util.Constants;
import com.bribetor.util.FileHelper;
import com.bribetor.util.StringHelper;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class DocListActivity extends BaseActivity {
    /**
     * Public static handle to the open list screen. It is set in initLayout and cleared to null by
     * both the top back button and the first back key press.
     */
    public static Activity COL_LIST_ACTIVITY = null;
    /**
     * onCreate finishes the activity without loading when this is blank, so LoadDataTask and
     * updateUI only run with a non-blank kind.
     */
    private String mDocKind;
    /**
     * Current state tab (pending, sent or ended). It is sent to getList, forwarded to the opened
     * screen, and decides which screen open() starts.
     */
    private String mDocType;
    /**
     * Title filter passed to getList, where "" means no filter. It is set only by the search view
     * and reset by the clear button and reload().
     */
    private String mSerachTitle = "";
    private SimpleAdapter mAdapter;
    private String mTitle;
    private DocClient mClient;
    private EditText searchEditText;
    /**
     * The same list instance is handed to every SimpleAdapter, so it is changed in place with
     * clear/addAll and never reassigned. Each row map carries DOC_ID, TASK_ID, DOC_TITLE,
     * DOC_SENDER and DOC_DATE from the server, and DOC_DEPT is added after loading.
     */
    private List<Map<String, String>> mList = new ArrayList<Map<String, String>>();
    private TextView searchTV;
    private ImageButton searchIB;
    private List mTmp;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.app_doc_list);
        activity = this;
        Intent intent = getIntent();
        mDocKind = intent.getStringExtra("DOC_KIND");
        // A missing or blank DOC_TYPE extra defaults to the pending state.
        mDocType = StringHelper.isBlank(intent.getStringExtra("DOC_TYPE")) ? Constants.DOC_TYPE_PADDING
                : intent.getStringExtra("DOC_TYPE");

        if (StringHelper.isBlank(mDocKind)) {
            showToast(activity, "参数传递错误!", Constants.TOAST_TYPE.ALERT,
                    Toast.LENGTH_SHORT);
            finish();
        } else {
            mClient = new DocClient();
            initLayout();
            // Argument 0 tells the task to append rather than replace; mList is still empty at
            // this point.
            new LoadDataTask().execute(0);
        }
    }

    /*
     * 初始化页面
     */
    private void initLayout() {
        commonTopBackBtn = (Button) findViewById(R.id.common_top_panel_left_btn);
        initSearchBar();
        // mDocType is the DOC_TYPE extra, pending when none: DocDealActivity reopens the list on the
        // handled tab after handling a document.
        if (Constants.DOC_TYPE_PADDING.equals(mDocType)) { // 待办
            mDocType = Constants.DOC_TYPE_PADDING;
            findViewById(R.id.btn_padding).setBackgroundResource(
                    R.drawable.common_btn_left_pressed);
            findViewById(R.id.btn_sended).setBackgroundResource(
                    R.drawable.common_btn_middle_normal);
            findViewById(R.id.btn_end).setBackgroundResource(
                    R.drawable.common_btn_right_normal);
            ((Button) findViewById(R.id.btn_padding))
                    .setTextColor(getResources().getColor(R.color.white));
            ((Button) findViewById(R.id.btn_sended))
                    .setTextColor(getResources().getColor(
                            R.color.app_doc_top_col));
            ((Button) findViewById(R.id.btn_end)).setTextColor(getResources()
                    .getColor(R.color.app_doc_top_col));

        } else { // 已办
            mDocType = Constants.DOC_TYPE_SENDED;
            findViewById(R.id.btn_padding).setBackgroundResource(
                    R.drawable.common_btn_left_normal);
            findViewById(R.id.btn_sended).setBackgroundResource(
                    R.drawable.common_btn_middle_pressed);
            findViewById(R.id.btn_end).setBackgroundResource(
                    R.drawable.common_btn_right_normal);
            ((Button) findViewById(R.id.btn_padding))
                    .setTextColor(getResources().getColor(
                            R.color.app_doc_top_col));
            ((Button) findViewById(R.id.btn_sended))
                    .setTextColor(getResources().getColor(R.color.white));
            ((Button) findViewById(R.id.btn_end)).setTextColor(getResources()
                    .getColor(R.color.app_doc_top_col));
        }
        // BOTH enables pull-down refresh and pull-up load-more. LoadDataTask's finally block
        // narrows this to PULL_FROM_START once NEXT_PAGE comes back empty.
        mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
        mPullToRefreshListView.setMode(Mode.BOTH);
        mPullToRefreshListView.setOnItemClickListener(onItemClickListener);
        final ILoadingLayout startLabels = mPullToRefreshListView
                .getLoadingLayoutProxy(true, false);
        final ILoadingLayout endLabels = mPullToRefreshListView
                .getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("上拉加载更多...");
        startLabels.setPullLabel("下拉刷新...");
        mListViewNoDataLL = (LinearLayout) findViewById(R.id.listview_nodata);
        // The empty view would appear whenever the adapter is empty. It is hidden here and again
        // in onPreExecute so it does not show during a load; LoadDataTask reveals it when a
        // finished load leaves mList empty.
        mPullToRefreshListView.setEmptyView(mListViewNoDataLL);
        mListViewNoDataLL.setVisibility(View.GONE);//隐藏显示无数据的view

        mPullToRefreshListView.setOnRefreshListener(new OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {

                String label = DateUtils.formatDateTime(getApplicationContext(),
                        System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME
                                | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);

                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // A pull-down restarts at page "1" and passes -1 so the result replaces mList. A
                // pull-up passes 0 to append the page at pageNum, which updateUI set to the
                // previous NEXT_PAGE.
                if (mPullToRefreshListView.getCurrentMode().name().equals("PULL_FROM_START")) {//如果是下拉

                    pageNum = "1";
                    new LoadDataTask().execute(-1);
                } else {
                    new LoadDataTask().execute(0);
                }

            }

        });

        // Assigned here rather than in onCreate, so it stays null when a blank DOC_KIND finishes
        // the activity early.
        COL_LIST_ACTIVITY = this;
        commonTopBackBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                COL_LIST_ACTIVITY = null;
                finish();
            }
        });
    }

    private void initSearchBar() {
        searchEditText = (EditText) findViewById(R.id.common_search_et);
        searchEditText.addTextChangedListener(new TextWatcher() {
            // Holds the latest text from onTextChanged. afterTextChanged uses it to show the
            // search and clear views only while the box contains text.
            CharSequence tmp;

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                tmp = s;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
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
            public void onClick(View v) {
                // Empty or whitespace-only input only shows a toast and starts no load.
                if (searchEditText.getText().toString().trim().equals("")) {
                    showToast(activity, "请输入查询内容!", Constants.TOAST_TYPE.INFO,
                            Toast.LENGTH_SHORT);
                } else {
                    // A new search restarts at page "1" and empties mList, notifying the adapter
                    // at once so old rows vanish before the replacing (-1) load returns.
                    mSerachTitle = searchEditText.getText().toString().trim();
                    pageNum = "1";
                    mList.clear();
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                    new LoadDataTask().execute(-1);

                    InputMethodManager im = (InputMethodManager) searchEditText
                            .getContext().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                    // Hides the soft keyboard once the search has been started.
                    im.hideSoftInputFromWindow(getCurrentFocus()
                            .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });
        searchIB = (ImageButton) findViewById(R.id.common_search_clear_ib);
        searchIB.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets only the filter and the box text. Setting "" fires the watcher, which
                // hides both search views. The current rows stay until the next load, which then
                // runs unfiltered.
                mSerachTitle = "";
                searchEditText.setText("");
            }
        });
    }

    /**
     * Restarts at page "1" with an emptied list and a replacing load, keeping whatever
     * mSerachTitle currently holds.
     */
    private void search() {
        pageNum = "1";
        mList.clear();
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        new LoadDataTask().execute(-1);
    }

    private void updateUI() {
        // Page "1" builds a fresh SimpleAdapter over mList and sets it on the list, while later
        // pages only notify the existing adapter. The outgoing kind (DOC_KIND_OUT) uses the icon
        // row layout and other kinds the receive-doc layout; both bind the same four keys to the
        // same four views.
        if (pageNum.equals("1")) {
            if (mDocKind.equals(Constants.DOC_KIND_OUT)) {
                mAdapter = new SimpleAdapter(
                        this,
                        mList,
                        R.layout.app_list_item_simple_icon,
                        new String[]{"DOC_TITLE", "DOC_SENDER",
                                "DOC_DATE", "DOC_DEPT"}, new int[]{
                        R.id.tvTitle, R.id.tvUserName, R.id.tvTime,
                        R.id.tvdept});
            } else {
                mAdapter = new SimpleAdapter(
                        this,
                        mList,
                        R.layout.app_list_item_simple_receive_doc,
                        new String[]{"DOC_TITLE", "DOC_SENDER",
                                "DOC_DATE", "DOC_DEPT"}, new int[]{
                        R.id.tvTitle, R.id.tvUserName, R.id.tvTime,
                        R.id.tvdept});
            }
            this.mPullToRefreshListView.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }
        // Advances to the server's next page. For example, after loading page "1" with NEXT_PAGE
        // "2", the next pull-up requests "2". When NEXT_PAGE is blank, pageNum is left unchanged.
        if (!StringHelper.isBlank(pageNextNum)) {
            pageNum = pageNextNum;
        }
        if (mList.size() == 0) {
        }
    }

    /**
     * 重新加载数据
     */
    private void reload() {
        // Clearing the text also hides the search views through the watcher. Unlike the search
        // view, mList is not cleared first, so old rows stay visible until the -1 load replaces
        // them.
        searchEditText.setText("");
        mSerachTitle = "";
        pageNum = "1";
        new LoadDataTask().execute(-1);
    }

    /**
     * onItemClick
     */
    private OnItemClickListener onItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            try {
                // Before any row opens, the nmafiles/sign folder on external storage is deleted if
                // it exists. Failures are only logged, so the document still opens.
                File fileDir = new File(
                        Environment.getExternalStorageDirectory()
                                + File.separator + "nmafiles"
                                + File.separator + "sign");
                if (fileDir.exists()) {
                    FileHelper.deleteDir(fileDir);
                } else {
                    Log.i("com.bribetor.androidnma.activitypl", "手写签批文件夹不在");
                }
            } catch (Exception e) {
                Log.i("com.bribetor.androidnma.activitypl", "手写签批文件夹删除失败");
            }
            try {
                // For example, tapping the first document gives position 1 and reads mList.get(0).
                // Any exception from a bad position or a cast is swallowed, and the tap then does
                // nothing.
                Map m = mList.get(position - 1);// 因为加动作条，position多一个
                String docId = (String) m.get("DOC_ID");
                String taskId = (String) m.get("TASK_ID");
                String docTitle = (String) m.get("DOC_TITLE");
                String userName = (String) m.get("DOC_SENDER");
                String time = (String) m.get("DOC_DATE");
                open(docId, docTitle, taskId, userName, time);

            } catch (Exception e) {
            }
        } ;
    };

    private void open(String docId, String docTitle, String taskId,
                      String userName, String time) {

        // Reuses the inherited intent field rather than a local variable.
        intent = new Intent();
        intent.putExtra("taskId", taskId);
        intent.putExtra("docId", docId);
        intent.putExtra("docTitle", docTitle);
        intent.putExtra("docKind", mDocKind);
        intent.putExtra("docType", mDocType);
        intent.putExtra("username", userName);
        intent.putExtra("time", time);
        // Pending documents open DocDealActivity with request code 1, and its RESULT_OK triggers
        // reload() in onActivityResult. Sent and ended documents open DocViewActivity with no
        // result expected.
        if (mDocType.equals(Constants.DOC_TYPE_PADDING)) {
            intent.setClass(this, DocDealActivity.class);
            startActivityForResult(intent, 1);
        } else {
            intent.setClass(this, DocViewActivity.class);
            startActivity(intent);
        }
    }

    /**
     * 子标签切换
     */
    public void forClick(View v) {
        // Maps the three tab button ids to states 1, 2 and 3; any other id does nothing.
        switch (v.getId()) {
            case R.id.btn_padding: // 待办
                switchList(1);

                break;
            case R.id.btn_sended: // 已办
                switchList(2);

                break;
            case R.id.btn_end:// 办结
                switchList(3);
                break;
            default:
                break;
        } ;
    }

    /**
     * Sets mDocType and highlights the chosen tab. It then always calls reload(), which also
     * discards the search text; an unknown state reloads with mDocType unchanged.
     */
    private void switchList(int state) {
        switch (state) {
            case 1: // 待办
                mDocType = Constants.DOC_TYPE_PADDING;
                findViewById(R.id.btn_padding).setBackgroundResource(
                        R.drawable.common_btn_left_pressed);
                findViewById(R.id.btn_sended).setBackgroundResource(
                        R.drawable.common_btn_middle_normal);
                findViewById(R.id.btn_end).setBackgroundResource(
                        R.drawable.common_btn_right_normal);
                ((Button) findViewById(R.id.btn_padding))
                        .setTextColor(getResources().getColor(R.color.white));
                ((Button) findViewById(R.id.btn_sended))
                        .setTextColor(getResources().getColor(
                                R.color.app_doc_top_col));
                ((Button) findViewById(R.id.btn_end)).setTextColor(getResources()
                        .getColor(R.color.app_doc_top_col));
                break;

            case 2: // 已办
                mDocType = Constants.DOC_TYPE_SENDED;
                findViewById(R.id.btn_padding).setBackgroundResource(
                        R.drawable.common_btn_left_normal);
                findViewById(R.id.btn_sended).setBackgroundResource(
                        R.drawable.common_btn_middle_pressed);
                findViewById(R.id.btn_end).setBackgroundResource(
                        R.drawable.common_btn_right_normal);
                ((Button) findViewById(R.id.btn_padding))
                        .setTextColor(getResources().getColor(
                                R.color.app_doc_top_col));
                ((Button) findViewById(R.id.btn_sended))
                        .setTextColor(getResources().getColor(R.color.white));
                ((Button) findViewById(R.id.btn_end)).setTextColor(getResources()
                        .getColor(R.color.app_doc_top_col));
                break;
            case 3:// 办结
                mDocType = Constants.DOC_TYPE_END;
                findViewById(R.id.btn_padding).setBackgroundResource(
                        R.drawable.common_btn_left_normal);
                findViewById(R.id.btn_sended).setBackgroundResource(
                        R.drawable.common_btn_middle_normal);
                findViewById(R.id.btn_end).setBackgroundResource(
                        R.drawable.common_btn_right_pressed);
                ((Button) findViewById(R.id.btn_padding))
                        .setTextColor(getResources().getColor(
                                R.color.app_doc_top_col));
                ((Button) findViewById(R.id.btn_sended)).setTextColor(getResources()
                        .getColor(R.color.app_doc_top_col));
                ((Button) findViewById(R.id.btn_end)).setTextColor(getResources()
                        .getColor(R.color.white));
                break;
            default:
                break;
        }
        reload();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK return for request code 1 reloads. Backing out of DocDealActivity
        // yields RESULT_CANCELED and leaves the list as it is.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {// 编辑完成后返回
            reload();
        }
    }

    /**
     * 内部类，异步进程，交互请求数据接口获取数据
     */
    private class LoadDataTask extends AsyncTask<Integer, Integer, Boolean> {
        /**
         * Error text shown by onPostExecute when doInBackground returns false.
         */
        private String msg = "";
        /**
         * Taken from the execute argument: -1 replaces mList, and any other value appends to it.
         */
        private boolean replaceList;
        /**
         * Holds the fetched page until onPostExecute, so mList, which the adapter reads, only
         * changes on the UI thread.
         */
        private Collection<Map<String, String>> loadedDocs;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mListViewNoDataLL.setVisibility(View.GONE);
            // The blocking progress dialog appears only for page "1"; load-more pages show just
            // the list's pull indicator.
            if (pageNum.equals("1")) {
                progressDialog = CustomProgressDialog.show(
                        DocListActivity.this, "", "数据加载中,请稍候...",
                        true);
            }
        }

        @Override
        protected Boolean doInBackground(Integer... params) {

            try {
                // Runs off the UI thread and reads pageNum, mDocType and mSerachTitle as they are
                // at this moment. It writes the inherited resInfo and pageNextNum, which the UI
                // thread reads afterwards.
                resInfo = mClient.getList(mDocKind, mDocType, mSerachTitle,
                        pageNum);

                // A success code of 0 counts as success. A null response yields the fixed failure
                // text, and an exception yields its own message.
                if (resInfo != null && resInfo.getSuccess() == 0) {
                    replaceList = params[0] == -1;
                    // Read later by updateUI to advance pageNum, and by the finally block to
                    // choose the pull mode.
                    pageNextNum = resInfo.getString("NEXT_PAGE");
                    loadedDocs = resInfo
                            .getList("DOC_LIST");

                    return true;
                } else {
                    msg = resInfo != null ? resInfo.getMsg() : "数据加载失败！";
                    return false;
                }

            } catch (Exception e) {
                e.printStackTrace();
                msg = e.getMessage();
                return false;
            }

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            try {
                if (result) {
                    if (replaceList) {
                        mList.clear();
                    }
                    mList.addAll(loadedDocs);
                    // DOC_DEPT is overwritten on every row in mList, not only the new ones, so all
                    // rows show the same Cache.ORG_DISPLAY_NAME.
                    for (Map<String, String> listem : mList) {
                        listem.put("DOC_DEPT", Cache.ORG_DISPLAY_NAME);

                    }
                    // Sent after each successful load, before the list itself is updated.
                    Intent intent = new Intent("com.bribetor.REFRESH_APP_VIEW");// 发送广播
                    sendBroadcast(intent);
                    updateUI();

                } else {
                    showToast(activity, msg, Constants.TOAST_TYPE.INFO,
                            Toast.LENGTH_SHORT);
                }
                // Call onRefreshComplete when the list has been refreshed.
                mPullToRefreshListView.onRefreshComplete();
            } catch (Exception e) {
                e.printStackTrace();
                showToast(activity, e.getMessage(), Constants.TOAST_TYPE.ALERT,
                        Toast.LENGTH_SHORT);
            } finally {
                // Runs on success, on server failure and on exceptions, so the page-"1" progress
                // dialog is always dismissed.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // Shown only when no rows remain; a failed load-more keeps the earlier rows and
                // leaves the empty view hidden.
                if (mList.size() == 0) {
                    mListViewNoDataLL.setVisibility(View.VISIBLE);
                }
                // An empty NEXT_PAGE disables pull-up so no further page is requested. Any other
                // value re-enables both directions, for example after a pull-down when a previous
                // search had reached the last page.
                if (pageNextNum.equals("")) {
                    mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

                } else {
                    mPullToRefreshListView.setMode(Mode.BOTH);
                }
            }
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key event of a back press clears the static handle; super.onKeyDown still
        // handles the actual finishing.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            COL_LIST_ACTIVITY = null;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * When scrolling comes to rest with the last item visible and a next page exists, this appends
     * that page (argument 0) without the progress dialog.
     */
    private android.widget.AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {//滚动状态改变时回调
            if (scrollState == android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                    && view.getLastVisiblePosition() == view.getCount() - 1) {
                if (!StringHelper.isBlank(pageNextNum)) { // 如果有下一页数据
                    new LoadDataTask().execute(0);
                }
            }

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
        }
    };

}
