/*
 * Shows the online service page with two actions handled by forClick. The support-phone row opens
 * a confirm dialog whose confirm button dials the number shown in contentTextView. The
 * support-person row opens ServiceOnlineWebviewActivity.
 */
package com.bribetor.androidnma.activitypl.mine;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.components.AlertDialog;

public class ServiceOnlineActivity extends BaseActivity {

	private TextView contentTextView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mine_service_online);
		activity = this;
		initCommonTopBar("在线服务");
		commonTopOptBtn.setVisibility(View.INVISIBLE);
		contentTextView = (TextView)findViewById(R.id.custom_service_ll_content);
	}

	public void forClick(View v) {
		switch(v.getId()) {
		case R.id.mine_service_online_support_phone_ll:
			
			final AlertDialog dialog = new AlertDialog(activity);
			dialog.setTitle("提示").setIcon(R.drawable.common_tips).setMsg("您确定要拨打客服电话?")
					.setLeftBtnText("确定").setRightBtnText("取消")
					.setLeftBtnListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Hyphens are removed before building the tel URI, so "400-123"
							// becomes "tel:400123"; ACTION_CALL places the call directly instead
							// of opening the dialer.
							Uri uri = Uri.parse("tel:"+ contentTextView.getText().toString().replace("-", ""));
							Intent localIntent = new Intent("android.intent.action.CALL",uri);
							startActivity(localIntent);

							dialog.dismiss();
						}
					}).setRightBtnListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
			break;
		// No data is passed; the web view activity gets only an empty intent aimed at its class.
		case R.id.mine_service_online_support_person_ll:
			intent = new Intent();
			intent.setClass(this, ServiceOnlineWebviewActivity.class);
			startActivity(intent);
			break;
		}
	}
}
