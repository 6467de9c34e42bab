/*
 * One listener serves all three buttons. Open and download finish with RESULT_OK and an "operType"
 * extra of "open" or "download". Cancel finishes without setting a result, so the caller receives
 * RESULT_CANCELED.
 */
package com.bribetor.androidnma.activitypl.info;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;

/**
 * 描述： 我的文档中点击文件后的操作选择: 打开、下载或取消, 结果 operType 为 "open" 或 "download"
 */
public class DocumentManagerOptionActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.info_document_manager_option);
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any clicked id other than cancel or open is reported as "download".
				if (v.getId() != R.id.document_manager_optioin_cancle) {
					setResult(RESULT_OK, new Intent().putExtra("operType",
							v.getId() == R.id.document_manager_optioin_open ? "open" : "download"));
				}
				finish();
			}
		};
		findViewById(R.id.document_manager_optioin_open).setOnClickListener(listener);
		findViewById(R.id.document_manager_optioin_download).setOnClickListener(listener);
		findViewById(R.id.document_manager_optioin_cancle).setOnClickListener(listener);
	}
}
