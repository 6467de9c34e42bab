/*
 * Shows the online customer-service page inside a WebView with JavaScript enabled. The address
 * comes from the init parameters under cust_service_online, and the top bar's option button is
 * hidden.
 */
package com.bribetor.androidnma.activitypl.mine;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;

/**
 * 在线客服: 打开登录返回的客服页面地址 (cust_service_online)
 */
public class ServiceOnlineWebviewActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mine_service_online_webview);
		activity = this;
		initCommonTopBar(getString(R.string.mine_online_services_webview));
		commonTopOptBtn.setVisibility(View.INVISIBLE);
		WebView webView = (WebView) findViewById(R.id.wvhelp);
		webView.getSettings().setJavaScriptEnabled(true);
		// Without that key the WebView loads nothing and stays blank.
		String url = getInitParams().get("cust_service_online");
		if (url != null) {
			webView.loadUrl(url);
		}
	}
}
