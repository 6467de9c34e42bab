/*
 * Shows a document's body text in a WebView and lets the user download it. onCreate reads docId,
 * docTitle, contentId, contentUrl and contentType from the launching intent. If docId, contentId
 * or contentUrl is blank, it closes the screen with a toast. Otherwise initLayout builds the title
 * bar and the WebView, and loads contentUrl only for Word types. The download button hands
 * contentId and docTitle to FileDownloadActivity, and onDestroy clears the WebView when the layout
 * was built.
 */
package com.bribetor.androidnma.activitypl.docRead;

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
 * 
 * @类功能描述 正文文件预览
 */
public class DocReadContentActivity extends BaseActivity {
	private Button downloadBtn;
	private WebView webView;
	/**
	 * Only contentId goes on to the download screen; contentUrl is what the WebView loads.
	 */
	private String contentId;// 正文file_id
	private String contentUrl;// 正文文件url
	private String contentType;// 正文文件类型
	private String docId; // 公文ID
	private String docTitle;// 公文标题

	/**
	 * 创建方法
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.app_doc_content);
		activity = this;
		docId = getIntent().getStringExtra("docId");
		docTitle = getIntent().getStringExtra("docTitle");
		contentId = getIntent().getStringExtra("contentId");
		contentUrl = getIntent().getStringExtra("contentUrl");
		contentType = getIntent().getStringExtra("contentType");
		// The return is needed because finish() only schedules closing; without it initLayout
		// would still run with the missing extras.
		if (StringHelper.isBlank(docId) || StringHelper.isBlank(contentId)
				|| StringHelper.isBlank(contentUrl)) {
			showToast(activity, "参数传递错误!", Constants.TOAST_TYPE.ALERT, 0);
			finish();
			return;
		}
		initLayout();
	}

	/**
	 * 初始界面
	 */
	private void initLayout() {
		TextView tvtitle = (TextView) this.findViewById(R.id.top_title);
		tvtitle.setText(getResources().getString(
				R.string.app_title_doc_view_content));
		commonTopBackBtn = (Button) this
				.findViewById(R.id.common_top_panel_left_btn); // 标题左边【返回】图标
		commonTopBackBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.finish();
			}
		});
		downloadBtn = (Button) this.findViewById(R.id.top_btn_opt);// 标题右【下载】图标
		downloadBtn.setBackgroundResource(R.drawable.btn_download);
		downloadBtn.setOnClickListener(onClickListener);
		this.webView = (WebView) findViewById(R.id.wv_content);
		WebSettings settings = webView.getSettings();
		// Wide viewport with overview mode fits the page to the screen width, and the zoom
		// settings let the user enlarge it.
		settings.setBuiltInZoomControls(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);// 取消缓存
		settings.setSupportZoom(true);// 设定支持缩放
		settings.setBuiltInZoomControls(true);
		try {
			// The match is exact, with the leading dot and in lower case, so "doc" or ".DOC" gets
			// the download hint instead of loading.
			if (".doc".equals(contentType) || ".docx".equals(contentType)) {
				// :目前webview仅支持Word格式在线查看
				webView.loadUrl(contentUrl);
			} else {
				showToast(activity, "该正文不是word格式,不支持查看,请使用下载功能查看", Constants.TOAST_TYPE.INFO, 0);
			}
		} catch (Exception e) {
			showToast(activity, "加载正文内容出错：", Constants.TOAST_TYPE.ALERT, 0);
		}

	}

	/**
	 * 下载事件
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			intent = new Intent(DocReadContentActivity.this,
					FileDownloadActivity.class);
			// NEW_TASK lets the download screen start in its own task instead of the current one.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("fileId", contentId);
			intent.putExtra("fileName", docTitle);
			intent.putExtra("isOpen", false);
			intent.putExtra("downloadType", 2);
			startActivity(intent);
		}
	};

	/**
	 * 销毁方法
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 参数错误时界面未初始化，webView为空
		if (webView != null) {
			// Passing true also deletes the WebView's cached files on disk, not only the in-memory
			// cache.
			webView.clearCache(true);// 清除缓存
			webView.clearHistory();// 清除历史记录
		}
	}
}
