/*
 * Shows the current activity page in a WebView only when a URL is known and the current time falls
 * inside its start and end window; otherwise it shows the no-activity layout. init reads the URL
 * and bounds from Cache and fills them from the NMA_SETTING preferences when the cached URL is
 * blank. It records the URL and start time under MINE_DOING_STATE_VALUE, and for the _GD version
 * it appends phone, time and IMEI parameters. Each path that loads nothing sends message 1 so the
 * progress dialog closes. The top-bar button and the back key both leave through back().
 */
package com.bribetor.androidnma.activitypl.mine;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.util.Cache;
import com.bribetor.util.Constants;
import com.bribetor.util.SharedPreferenceHelper;
import com.bribetor.util.StringHelper;
import com.bribetor.util.TimeHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 我的活动
 */
public class MineDoingActivity extends BaseActivity {
    private WebView activityWV;
    private WebSettings webSettings;
    private LinearLayout noDoingLL;
    /**
     * This is the final URL loaded into the WebView, including any query parameters appended for
     * _GD.
     */
    private String activityUrl = "";

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    progressDialog.show();
                    break;
                case 1:
                    progressDialog.dismiss();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mine_doing);
        this.activity = this;
        initCommonTopBar("活动");
        commonTopOptBtn = (Button) this.findViewById(R.id.common_top_panel_right_btn);
        commonTopBackBtn = (Button) this.findViewById(R.id.common_top_panel_left_btn);
        commonTopOptBtn.setVisibility(View.INVISIBLE);

        // The top-bar button goes through back(), so it destroys the WebView and returns RESULT_OK
        // the same way the back key does.
        commonTopBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
        progressDialog = CustomProgressDialog.show(this, "", "正在载入页面，请稍候...");
        handler.sendEmptyMessage(0);
        init();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        try {
            activityWV = (WebView) findViewById(R.id.activity_wv);
            noDoingLL = (LinearLayout) findViewById(R.id.no_Doing_ll);

            webSettings = activityWV.getSettings();
            // SINGLE_COLUMN lays the page content out to fit the screen width.
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            webSettings.setJavaScriptEnabled(true);


            activityWV.setWebChromeClient(new WebChromeClient() {
                public void onProgressChanged(WebView view, int progress) {
                    if (progress == 100) {
                        handler.sendEmptyMessage(1);
                    }
                    super.onProgressChanged(view, progress);
                }
            });
            activityWV.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // 如果页面中链接，如果希望点击链接继续在当前browser中响应
                    if (view != null && StringHelper.isNotBlank(url)) {
                        view.loadUrl(url);
                    }
                    // True is returned even for a blank URL, so such a link is consumed and
                    // nothing loads.
                    return true;
                }
            });
            // Preferences are read only while the cached URL is blank. Once the URL is set, the
            // Cache values are reused and the start and end times are not reloaded.
            if (StringHelper.isBlank(Cache.MINE_ACTIVITY_URL)) {
                Map p = SharedPreferenceHelper.getParams(activity, "NMA_SETTING");
                Cache.MINE_ACTIVITY_URL = (String) p.get(Constants.MINE_ACTIVITY_URL);
                Cache.MINE_ACTIVITY_START_TIME = (String) p.get(Constants.MINE_ACTIVITY_START_TIME);
                Cache.MINE_ACTIVITY_END_TIME = (String) p.get(Constants.MINE_ACTIVITY_END_TIME);
            }

            String url = Cache.MINE_ACTIVITY_URL;
            if (StringHelper.isBlank(url)) {
                handler.sendEmptyMessage(1);
                noDoingLL.setVisibility(View.VISIBLE);
            } else if (StringHelper.isNotBlank(url)) {
                Cache.MINE_ACTIVITY_STATE = false;
                Map<String, String> tesmMap = new HashMap<String, String>();
                // The saved value joins the URL and start time with '&'; for example, URL "A" and
                // start "B" give "A&B".
                String stateValue = Cache.MINE_ACTIVITY_URL + "&" + Cache.MINE_ACTIVITY_START_TIME;
                tesmMap.put(Constants.MINE_DOING_STATE_VALUE, stateValue);
                SharedPreferenceHelper.saveParams(activity, "NMA_SETTING", tesmMap);
                //执行活动时间判断
                String dates = TimeHelper.getCurrentTime(); //当前时间

                // A missing start or end time is treated as no activity, the same as a blank URL.
                if (StringHelper.isNotBlank(Cache.MINE_ACTIVITY_START_TIME) && StringHelper.isNotBlank(Cache.MINE_ACTIVITY_END_TIME)) {
                    // compareTo orders the strings character by character, so this matches
                    // chronological order only when the current time and both bounds share one
                    // fixed-width format. Both bounds are exclusive, so a time equal to the start
                    // or end shows the no-activity view.
                    if (dates.compareTo(Cache.MINE_ACTIVITY_START_TIME) > 0 && dates.compareTo(Cache.MINE_ACTIVITY_END_TIME) < 0) {
                        if (this.getVerCode().equals("_GD")) {
                            // _GD版本在地址后附加mobile、time、imei参数
                            String phone = Cache.USER_PHONE;
                            Date d = new Date();
                            // The time is whole seconds since the epoch with the remainder
                            // truncated; for example, 12345678 ms becomes "12345".
                            String time = String.valueOf(d.getTime() / 1000);
                            String imei = Cache.IMEI;
                            url = url + "?mobile=" + phone + "&time=" + time + "&imei=" + imei;
                        }
                        activityUrl = url;

                        if (StringHelper.isNotBlank(activityUrl)) {
                            noDoingLL.setVisibility(View.GONE);
                            activityWV.loadUrl(activityUrl);

                        }
                    } else {
                        handler.sendEmptyMessage(1);
                        noDoingLL.setVisibility(View.VISIBLE);
                    }
                } else {
                    handler.sendEmptyMessage(1);
                    noDoingLL.setVisibility(View.VISIBLE);
                }


            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = false;
        // Only the first press of the back key is handled here; every other key keeps its default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            back();
            flag = true;
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    private void back() {
        // The WebView is destroyed before finishing, and the caller receives RESULT_OK on both
        // back paths.
        activityWV.destroy();
        setResult(RESULT_OK);
        finish();
    }
}
