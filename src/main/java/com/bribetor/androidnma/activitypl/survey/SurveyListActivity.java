/*
 * Shows a paged, searchable list of surveys, either launched by the user or joined by them,
 * fetched through SurveyClient into a pull-to-refresh list. Every load goes through SurveyAsync.
 * The caller first sets surveyType, mSearchTitle and pageNum. The task then fetches that page off
 * the main thread, and onPostExecute merges the rows into the shared list and calls updateUI,
 * which binds or notifies the adapter and moves pageNum to the server's NEXT_PAGE. Search,
 * refresh, tab switches, pulls from the start and a RESULT_OK return set pageNum to "1" first; a
 * pull from the end reuses the page updateUI stored.
 */
package com.bribetor.androidnma.activitypl.survey;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.client.SurveyClient;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.util.Constants;
import com.bribetor.util.StringHelper;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 问卷/投票列表
 *
 */
public class SurveyListActivity extends BaseActivity {
    private EditText searchEditText;
    private TextView searchTV;
    private ImageButton searchIB;
    /**
     * Search text sent with each fetch; it stays null until a search, the clear button, the
     * refresh button or a tab switch assigns it, so the first fetch from onCreate sends null.
     */
    private String mSearchTitle;
    private Button btnBack;
    private Button refreshLL;
    private Button launchListButton,participantListButton;	//发起、参与
    protected String surveyId;
    /**
     * Selects which list is fetched, "1" or "2", and is assigned only in bottomBtnPressed; it is
     * also passed on to SurveyViewActivity with the tapped row.
     */
    private String surveyType = "1";

    private SimpleAdapter adapter;
    /**
     * Rows backing the adapter, changed only on the main thread; each task collects its page in
     * its own rows buffer and merges it in onPostExecute.
     */
    private List<Map<String, String>> list = new ArrayList<Map<String, String>>();
    private SurveyClient client = new SurveyClient();
    private int totalPage = 0;

    /**
     * Requests the progress dialog for the next fetch only, since onPreExecute clears it after
     * showing; bottomBtnPressed sets it again, so the first load and tab switches get a dialog
     * while searches, refreshes and pulls do not.
     */
    private boolean isDisplayLoadding = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.survey_list);
        activity = this;

        // init must run before the first task because onPreExecute and onPostExecute use the list
        // view and the no-data layout that init looks up.
        init();
        new SurveyAsync().execute("");
    }

    public void init() {
        mPullToRefreshListView = (PullToRefreshListView)findViewById(R.id.pull_to_refresh_listview);
        mPullToRefreshListView.setOnItemClickListener(onItemClickListener);
        btnBack=(Button)findViewById(R.id.common_top_panel_left_btn);
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        searchEditText= (EditText) findViewById(R.id.common_search_et);
        searchEditText.addTextChangedListener(textWatcher);
        searchIB= (ImageButton) findViewById(R.id.common_search_clear_ib);
        searchIB.setVisibility(View.GONE);
        searchIB.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Emptying the text makes the TextWatcher hide both search controls; no reload
                // happens here, only the next fetch sends an empty title.
                searchEditText.setText("");
                mSearchTitle="";
            }
        });

        refreshLL = (Button) findViewById(R.id.common_top_panel_right_btn);
        refreshLL.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Full reload of page 1 with the search cleared; the current surveyType is kept.
                searchEditText.setText("");
                mSearchTitle="";
                pageNum="1";
                new SurveyAsync().execute("");
            }
        });
        searchTV = (TextView) findViewById(R.id.common_search_tv);
        searchTV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // A blank or all-space query only shows a hint and fetches nothing.
                if(searchEditText.getText().toString().trim().equals(""))
                {
                    showToast(activity, "请输入查询内容!", Constants.TOAST_TYPE.INFO,0);
                }
                else
                {
                    mSearchTitle = searchEditText.getText().toString().trim();
                    pageNum = "1";
                    // Emptied at once so rows from the previous query are not shown while the new
                    // page loads.
                    list.clear();
                    if(adapter != null){
                        adapter.notifyDataSetChanged();
                    }
                    new SurveyAsync().execute("");
                    InputMethodManager im = (InputMethodManager) searchEditText.getContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    im.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),  InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });
        launchListButton =  (Button)findViewById(R.id.btn_padding);
        participantListButton =  (Button)findViewById(R.id.btn_sended);
        launchListButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                bottomBtnPressed(1);
            }
        });

        participantListButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                bottomBtnPressed(2);
            }
        });

        // BOTH enables pull-down refresh and pull-up load-more; onPostExecute narrows this to
        // PULL_FROM_START when the server reports no next page.
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        mPullToRefreshListView.setOnItemClickListener(onItemClickListener);
        ILoadingLayout pullLoadingLayout = mPullToRefreshListView.getLoadingLayoutProxy(true, false);
        ILoadingLayout loadingLayout = mPullToRefreshListView.getLoadingLayoutProxy(false, true);

        loadingLayout.setPullLabel("上拉加载更多...");
        pullLoadingLayout.setPullLabel("下拉刷新...");
        mListViewNoDataLL = (LinearLayout) findViewById(R.id.listview_nodata);
        //反馈没有数据
        mPullToRefreshListView.setEmptyView(mListViewNoDataLL);
        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // Do work to refresh the list here.
                if(mPullToRefreshListView.getCurrentMode().name().equals("PULL_FROM_START"))
                {
                    pageNum = "1";
                }
                // A pull from the end keeps pageNum, which updateUI already moved to NEXT_PAGE, so
                // this fetch gets the following page and onPostExecute appends it.
                new SurveyAsync().execute("");
            }
        });

    }

    /**
     * listItemClick处理事件
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View view, int pos,
                                long arg3) {
            // SimpleAdapter reports the position as the item id, so arg3 indexes list even when
            // pos is shifted by header views of the list view.
            Map<String, String> map = list.get((int) arg3);
            surveyId = map.get("SURVEY_ID");
            intent = new Intent();
            intent.setClass(SurveyListActivity.this, SurveyViewActivity.class);

            intent.putExtra("surveyId",surveyId);
            intent.putExtra("surveyType", surveyType);

            // onActivityResult does not check the request code; any RESULT_OK reloads page 1.
            startActivityForResult(intent, 1);
        }
    };

    /**
     * On page 1 a new adapter is bound to list; on later pages the existing adapter is notified of
     * the appended rows. pageNum then advances to NEXT_PAGE for the next pull-up.
     */
    private void updateUI() {
        if(pageNum.equals("1"))
        {
            adapter = new SimpleAdapter(this, list, R.layout.survey_list_item,
                    new String[] {"SURVEY_SUBJECT", "SURVEY_SEND", "CREATE_TIME"},
                    new int[] { R.id.tv_title, R.id.tv_content ,R.id.tv_desc});
            mPullToRefreshListView.setAdapter(adapter);
        }
        else
        {
            adapter.notifyDataSetChanged();
        }

        // E.g. page "1" returning NEXT_PAGE "2" sets pageNum to "2"; page "2" returning a blank
        // NEXT_PAGE leaves pageNum at "2".
        if(StringHelper.isNotBlank(pageNextNum)){
            pageNum = pageNextNum;
        }

        if( list.size() == 0)
        {
            mPullToRefreshListView.setEmptyView(mListViewNoDataLL);
        }

    }

    private TextWatcher textWatcher = new TextWatcher() {
        // Holds the text from onTextChanged, which runs before afterTextChanged for the same edit,
        // so afterTextChanged reads the current length.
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
            if(tmp.length() == 0 ) {
                searchTV.setVisibility(View.GONE);
                searchIB.setVisibility(View.GONE);
            } else{
                // Both controls are shown together, and only when hidden, so further typing does
                // not reset them.
                if(searchTV.getVisibility() == View.GONE) {
                    searchTV.setVisibility(View.VISIBLE);
                    searchIB.setVisibility(View.VISIBLE);
                }
            }

        }
    };

    /**
     * Tag 1 highlights the left button and selects list "1", tag 2 the right button and list "2";
     * any other tag changes neither but still resets the search and reloads page 1 of the current
     * list.
     */
    private void bottomBtnPressed( int tag)
    {
        isDisplayLoadding = true;
        if (tag == 1)
        {
            findViewById(R.id.btn_padding).setBackgroundResource(R.drawable.common_btn_left_pressed);
            findViewById(R.id.btn_sended).setBackgroundResource(R.drawable.common_btn_right_normal);
            launchListButton.setTextColor(getResources().getColor(R.color.white));
            participantListButton.setTextColor(getResources().getColor(R.color.app_doc_top_col));
            // Setting empty text also fires the TextWatcher, which hides the search controls.
            searchEditText.setText("");
            surveyType = "1";//我发起的
        }
        else if (tag == 2)
        {
            findViewById(R.id.btn_padding).setBackgroundResource(R.drawable.common_btn_left_normal);
            findViewById(R.id.btn_sended).setBackgroundResource(R.drawable.common_btn_right_pressed);
            launchListButton.setTextColor(getResources().getColor(R.color.app_doc_top_col));
            participantListButton.setTextColor(getResources().getColor(R.color.white));
            searchEditText.setText("");
            surveyType = "2";//我参与的
        }
        mSearchTitle = "";
        totalPage = 0;
        pageNum = "1";
        new SurveyAsync().execute("");
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == Activity.RESULT_OK){
            pageNum = "1";
            new SurveyAsync().execute("");
        }
    }

    /**
     * An AsyncTask runs only once, so every caller creates a new instance; it reads surveyType,
     * mSearchTitle and pageNum when doInBackground runs, not when it is constructed.
     */
    public class SurveyAsync extends AsyncTask<String, Integer, Boolean>{
        private String msg = "";
        /**
         * Per-task page buffer filled off the main thread so the shared list is touched only in
         * onPostExecute.
         */
        private List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hidden during the load; onPostExecute shows it again if the list is still empty.
            mListViewNoDataLL.setVisibility(View.GONE);
            if(isDisplayLoadding)
            {
                if(progressDialog != null)
                {
                    // An earlier dialog is closed first so two are never stacked.
                    progressDialog.dismiss();
                }

                progressDialog = CustomProgressDialog.show(activity, "", "正在获取数据,请稍候...", true);
                isDisplayLoadding = false;
            }
        }

        @Override
        protected Boolean doInBackground(String... arg0) {

            try{
                resInfo = client.getListSurvey(surveyType, mSearchTitle, pageNum);
                // A success code of 0 marks a usable response; a null response or any other code
                // falls through to the error message.
                if(resInfo !=null && resInfo.getSuccess() == 0){
                    // The fetched page is kept in rows; onPostExecute replaces the list with it
                    // on page "1" and appends it to the list otherwise.
                    rows.addAll(resInfo.getList("SURVEY_LIST"));
                    // Rewrites the subject in place for every fetched row that has a sender name, so
                    // "Budget vote" from "Li" becomes "Budget vote(Li)". This is the text the
                    // adapter shows in tv_title.
                    for (Map<String, String> map : rows) {
                        if (StringHelper.isNotBlank(map.get("SURVEY_USER_NAME"))) {
                            String title = map.get("SURVEY_SUBJECT") + "(" + map.get("SURVEY_USER_NAME") + ")";
                            map.put("SURVEY_SUBJECT", title);
                        }
                    }
                    // onPostExecute treats an empty NEXT_PAGE as the last page.
                    pageNextNum = resInfo.getString("NEXT_PAGE");
                    return true;
                }else{
                    // A non-zero code shows the server's message; a null response shows the fixed
                    // fallback text.
                    msg = resInfo != null ? resInfo.getMsg() : "获取数据失败";
                }
            }catch(Exception e){
                msg = e.getMessage();
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try{
                if(result)
                {
                    //发送刷新通知主界面更新状态
                    Intent intent = new Intent("com.bribetor.REFRESH_APP_VIEW");
                    // Sent after every successful fetch, including pull-up pages.
                    sendBroadcast(intent);
                    // Page "1" replaces the list and any other page appends, e.g. 10 shown rows
                    // plus a second page of 10 gives 20.
                    if(pageNum.equals("1")){
                        list.clear();
                    }
                    list.addAll(rows);
                    updateUI();

                }
                else
                {
                    // On failure the list and pageNum stay as they were, so the next pull-up
                    // retries the same page.
                    showToast(activity, msg, Constants.TOAST_TYPE.INFO,0);
                }
            }catch(Exception e){
                e.printStackTrace();
                showToast(activity, e.getMessage(), Constants.TOAST_TYPE.INFO,0);
            }finally{
                // The finally block runs after success, failure or an exception in the UI update,
                // so the dialog and the refresh animation always end.
                if(progressDialog != null) {
                    progressDialog.dismiss();
                }
                mPullToRefreshListView.onRefreshComplete();
                // Pull-up is turned off when there is no next page and turned back on when there
                // is.
                if (pageNextNum.equals("")) {
                    mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                } else {
                    mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
                }
                if(list.size() < 1)
                {
                    // Also shown after a failed fetch that followed a search, because the search
                    // already emptied the list.
                    mListViewNoDataLL.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
