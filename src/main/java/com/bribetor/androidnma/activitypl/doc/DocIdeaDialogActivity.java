/*
 * Shows a document's handwritten sign-off page in a title-less screen. The WebView loads the URL
 * from the "handWriteWeb" extra with built-in zoom turned on, and a click on the outer layout
 * closes the screen.
 */
package com.bribetor.androidnma.activitypl.doc;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;

/**
 * 手写意见: 对话框中显示公文的手写签批页面 (handWriteWeb), 点击页面外关闭
 */
public class DocIdeaDialogActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, because Android rejects window
		// features requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.app_doc_handwrite_detail);
		WebView webView = (WebView) findViewById(R.id.wv_idea);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.loadUrl(getIntent().getStringExtra("handWriteWeb"));
		findViewById(R.id.doclayout_idea).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
