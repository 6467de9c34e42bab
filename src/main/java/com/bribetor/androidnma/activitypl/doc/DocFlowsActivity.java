/*
 * Shows the approval flow of one document as a vertical list of flow cards. onCreate checks the
 * docId extra, builds the title bar and starts LoadDataTask, which fetches flows through DocClient
 * on a background thread while a progress dialog is shown. On success, onPostExecute turns each
 * flow map into an inflated card via getFlows, fills it with one HTML text row per handler,
 * colours it by state with changeColor and appends it to mDocLayout. On failure or any exception
 * while drawing, it toasts and finishes, and the dialog is dismissed in every case.
 */
package com.bribetor.androidnma.activitypl.doc;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.client.DocClient;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.util.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DocFlowsActivity extends BaseActivity {

    private DocClient mClient;

    /**
     * Starts empty and is replaced by the "FLOWS" list once the task succeeds; onPostExecute reads
     * it only on success.
     */
    private List<Map<String, String>> mList = new ArrayList<Map<String, String>>();

    private String mDocId;

    private String mDocKind;

    private String mDocType;

    private String mTitle;

    private LinearLayout mDocLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.app_doc_flows);
        this.activity = this;
        mDocId = getIntent().getStringExtra("docId");

        mDocKind = getIntent().getStringExtra("docKind");
        mDocType = getIntent().getStringExtra("docType");
        // Only docId is required; a null docKind or docType is passed through to getFlowList as
        // is.
        if (mDocId == null || mDocId.equals("")) {
            this.showToast(this.activity, "参数传递错误！", Constants.TOAST_TYPE.ALERT, 0);
            this.finish();
        } else {
            initLayout();
            // The task must start after initLayout, because onPostExecute appends cards to
            // mDocLayout.
            new LoadDataTask().execute("");
        }
    }

    private void initLayout() {
        TextView tvtitle = (TextView) this.findViewById(R.id.common_top_panel_middle_tv);
        tvtitle.setText(this.getResources().getString(R.string.app_doc_right_look));
        findViewById(R.id.ivhand_sign).setVisibility(View.GONE);
        Button ivback = (Button) this.findViewById(R.id.common_top_panel_left_btn);
        ivback.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                activity.finish();
            }
        });
        // Container that receives one inflated card per flow, in list order.
        mDocLayout = (LinearLayout) this.findViewById(R.id.layout_doc);
    }

    /**
     * Filled once per inflated card and not kept, so it only groups the lookups inside getFlows.
     */
    private class ViewHolder {
        public TextView name;
        public TextView state;
        public TextView branch;
        public LinearLayout dealInfo;
    }

    // 绘制出相关进度信息
    private void getFlows(Map m) {
        // Inflated with a null parent, so the card gets its layout params from LP_FW when it is
        // added to mDocLayout.
        RelativeLayout view = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.app_doc_flows_item, null);
        ViewHolder holder = new ViewHolder();
        holder.name = (TextView) view.findViewById(R.id.tv_name);
        holder.state = (TextView) view.findViewById(R.id.tv_state);
        holder.branch = (TextView) view.findViewById(R.id.tv_branch);
        // This lookup runs inside the inflated card, so it finds the card's own layout_doc and not
        // the activity container of the same id.
        holder.dealInfo = (LinearLayout) view.findViewById(R.id.layout_doc);
        // The flow values are cast to String; a value of another type throws ClassCastException,
        // which onPostExecute catches by toasting and finishing.
        holder.name.setText((String) m.get("FLOW_NAME"));
        holder.state.setText((String) m.get("FLOW_STATE"));
        holder.branch.setText((String) m.get("FLOW_SPLIT_TYPE"));
        // FLOW_VO must be a List of maps; a null list throws here, and any cards already appended
        // stay on screen until finish.
        List vo = (List) m.get("FLOW_VO");
        for (int i = 0; i < vo.size(); i++) {
            Map msg = (Map) vo.get(i);
            StringBuffer sb = new StringBuffer();
            // Each handler becomes a block of name, time and state lines between two horizontal
            // rules; a missing key is concatenated as the text "null".
            sb.append("<hr/>").append("&nbsp;&nbsp&nbsp;&nbsp;办理人： " + msg.get("USER_NAME") + " <br>")
                    .append("办理时间：  " + msg.get("DEAL_TIME") + " <br>")
                    .append("办理状态： " + msg.get("DEAL_STATE") + " <br>").append("<hr/>");
            TextView tv = new TextView(this);
            tv.setText(Html.fromHtml(sb.toString()));
            tv.setTextColor(getResources().getColor(R.color.black));
            holder.dealInfo.addView(tv, LP_FW);
        }
        changeColor(view, (String) m.get("FLOW_STATE"));
        mDocLayout.addView(view, LP_FW);
    }

    /**
     * A null state throws on equals and is handled by onPostExecute; a state other than the three
     * known ones leaves the card's default look.
     */
    private void changeColor(RelativeLayout view, String dealState) {
        ImageView ivround = (ImageView) view.findViewById(R.id.ivround);
        LinearLayout layflow = (LinearLayout) view.findViewById(R.id.layflow);
        if (dealState.equals("办理完")) {
            ivround.setBackgroundResource(R.drawable.app_doc_flow_blue);
        } else if (dealState.equals("办理中")) {
            ivround.setBackgroundResource(R.drawable.app_doc_flow_green);
            layflow.setBackgroundColor(getResources().getColor(R.color.app_doc_flows_lay_bg));
            // Every child of layflow except the last is recoloured, so with 4 children indices 0
            // to 2 change; a child that is not a LinearLayout holding two TextViews throws and is
            // skipped by the empty catch.
            for (int i = 0; i < layflow.getChildCount() - 1; i++) {
                try {
                    LinearLayout ly = (LinearLayout) layflow.getChildAt(i);
                    TextView v = (TextView) ly.getChildAt(0);
                    TextView v1 = (TextView) ly.getChildAt(1);

                    v.setTextColor(getResources().getColor(R.color.app_doc_flows_doing_edit_title));
                    v1.setTextColor(getResources().getColor(R.color.app_doc_flows_doing_edit_content));
                } catch (Exception e) {
                }

            }
        } else if (dealState.equals("未办理")) {
            ivround.setBackgroundResource(R.drawable.app_doc_flow_red);
        }
    }

    private int getBgColor(String dealState) {
        int dealcolor;
        if (dealState.equals("办理完")) {
            dealcolor = getResources().getColor(R.color.green);
        } else if (dealState.equals("办理中")) {
            dealcolor = getResources().getColor(R.color.orange);
        } else if (dealState.equals("未办理")) {
            dealcolor = getResources().getColor(R.color.gray);
        } else {
            dealcolor = getResources().getColor(R.color.transparent);
        }
        return dealcolor;
    }

    /**
     * The progress dialog is opened in onPreExecute and closed in onPostExecute's finally block,
     * so it is dismissed on both success and failure.
     */
    private class LoadDataTask extends AsyncTask<String, Integer, Boolean> {

        /**
         * Written on the background thread and read in onPostExecute; it only holds a value when
         * doInBackground returns false.
         */
        private String msg = "";// 错误信息

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The client is created here on the UI thread, before doInBackground uses it.
            mClient = new DocClient();
            progressDialog = CustomProgressDialog.show(DocFlowsActivity.this, "", "数据加载中,请稍候...", true);
        }

        @Override
        protected Boolean doInBackground(String... paras) {
            try {
                resInfo = mClient.getFlowList(mDocId, mDocKind, mDocType);
                // Only a non-null response with success code 0 counts as loaded; any other code
                // falls through to the failure message.
                if (resInfo != null && resInfo.getSuccess() == 0) {
                    mList = resInfo.getList("FLOWS");
                    return true;
                }
                // A null response gets the fixed load-failed text; otherwise the server's own
                // message is shown.
                msg = resInfo != null ? resInfo.getMsg() : "数据加载失败！";
            } catch (Exception e) {
                e.printStackTrace();
                // For an exception the message is whatever getMessage returns, which can be null.
                msg = e.getMessage();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            try {
                if (result) {
                    // Flows are drawn in the order the server returned them, each appended below
                    // the previous one.
                    for (Map m : mList) {
                        getFlows(m);
                    }
                } else {
                    showToast(activity, msg, Constants.TOAST_TYPE.INFO, 0);
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
                showToast(activity, e.getMessage(), Constants.TOAST_TYPE.ALERT, 0);
                finish();
            } finally {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }
    }
}
