/*
 * Shows a full-screen web page for handwritten approval; the URL comes from the handWriteWeb
 * extra, and the back button of the common top bar closes the page.
 */
package com.bribetor.androidnma.activitypl.collaborate;

import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;

/**
 * 手写签批: 显示服务端的手写签批页 (handWriteWeb, 即详情的 VIEW_HAND_WEB)。
 */
public class ColIdeaDialogActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must be called before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.common_single_web);
		initCommonTopBar("手写签批");
		((WebView) findViewById(R.id.wvhelp)).loadUrl(getIntent().getStringExtra("handWriteWeb"));
	}
}
