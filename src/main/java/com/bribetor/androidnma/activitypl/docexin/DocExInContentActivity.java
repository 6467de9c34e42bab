/*
 * Displays the main text of a received document in a WebView and offers a download of it. onCreate
 * reads five intent extras. If docId, contentId or contentUrl is blank, it shows an alert and
 * finishes before any view is set up. Otherwise initLayout sets up the title, the back and
 * download buttons and a zoomable WebView. The page loads straight from contentUrl only when
 * contentType is exactly ".doc" or ".docx"; any other type gets a hint to use the download button,
 * which passes contentId and docTitle to FileDownloadActivity.
 */
package com.bribetor.androidnma.activitypl.docexin;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.activitypl.file.FileDownloadActivity;
import com.bribetor.util.Constants;
import com.bribetor.util.StringHelper;

/**
 * 收文正文
 */
public class DocExInContentActivity extends BaseActivity {

	private WebView webView;
	private String docId;
	private String contentId;
	private String docTitle;
	private String contentUrl;
	private String contentType;
	private Button downloadBtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.app_doc_content);
		activity = this;
		this.docId = getIntent().getStringExtra("docId");
		this.docTitle = getIntent().getStringExtra("docTitle");
		this.contentId = getIntent().getStringExtra("contentId");
		this.contentUrl = getIntent().getStringExtra("contentUrl");
		this.contentType = getIntent().getStringExtra("contentType");
		// docTitle and contentType are not checked here; a null contentType fails both equals
		// tests in initLayout and takes the non-Word branch.
		if (StringHelper.isBlank(docId) || StringHelper.isBlank(contentId)
				|| StringHelper.isBlank(contentUrl)) {
			showToast(activity, "参数传递错误!", Constants.TOAST_TYPE.ALERT, 0);
			this.finish();
		} else {
			this.initLayout();
		}
	}

	/**
	 * 初始化布局.
	 */
	private void initLayout() {
		TextView tvtitle = (TextView) findViewById(R.id.top_title);
		tvtitle.setText(getResources().getString(
				R.string.app_title_doc_view_content));
		commonTopBackBtn = (Button) findViewById(R.id.common_top_panel_left_btn);
		commonTopBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});

		downloadBtn = (Button) findViewById(R.id.top_btn_opt);
		downloadBtn.setBackgroundResource(R.drawable.btn_download);
		downloadBtn.setOnClickListener(onClickListener);

		webView = (WebView) findViewById(R.id.wv_content);
		WebSettings webSettings = webView.getSettings();
		webSettings.setBuiltInZoomControls(true);
		// A wide viewport together with overview mode makes the page open zoomed out to the screen
		// width, and the zoom settings let the reader zoom back in.
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		try {
			if(".doc".equals(contentType)
					||".docx".equals(contentType)){
				webView.loadUrl(contentUrl);
			}else{
				showToast(activity, "该正文不是word格式,不支持查看,请使用下载功能查看", Constants.TOAST_TYPE.INFO,0);
			}
		} catch (Exception e) {
			showToast(activity, "加载正文内容出错：", Constants.TOAST_TYPE.ALERT, 0);
		}
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			intent = new Intent(DocExInContentActivity.this,
					FileDownloadActivity.class);
			// The download screen gets the content ID as its file ID and the document title as its
			// file name; isOpen false and downloadType 2 are passed as fixed values.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("fileId", contentId);
			intent.putExtra("fileName", docTitle);
			intent.putExtra("isOpen", false);
			intent.putExtra("downloadType", 2);
			startActivity(intent);	
		}
	};

}
