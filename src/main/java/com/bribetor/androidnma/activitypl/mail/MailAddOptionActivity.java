/*
 * Lets the user set three compose options: save to the outbox, request a receipt, and importance
 * "1" to "3". It preselects the controls from the isSave, isReceipt and mailStep extras. Tapping
 * any importance button returns all three as RESULT_OK extras and closes the screen. Cancel closes
 * it with no result data.
 */
package com.bribetor.androidnma.activitypl.mail;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;

/**
 * 写邮件的选项: 是否保存到发件箱(isSave)、是否回执(isReceipt)、重要程度(mailStep 1-3)。
 * 选定重要程度即把三项带回写邮件界面, 取消则不改。
 */
public class MailAddOptionActivity extends BaseActivity {

	/**
	 * Index i maps to importance i + 1, so the first id returns "1" and the third returns "3".
	 */
	private static final int[] STEPS = { R.id.mail_step_01, R.id.mail_step_02, R.id.mail_step_03 };

	private CheckBox saveCb;
	private CheckBox receiptCb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mail_add_option);
		saveCb = (CheckBox) findViewById(R.id.cb_is_save);
		receiptCb = (CheckBox) findViewById(R.id.cb_is_receipt);
		// Any value other than "1" leaves the box unchecked, including a missing extra.
		saveCb.setChecked("1".equals(getIntent().getStringExtra("isSave")));
		receiptCb.setChecked("1".equals(getIntent().getStringExtra("isReceipt")));
		for (int i = 0; i < STEPS.length; i++) {
			// Each loop pass captures its own step string, so each button's listener returns its
			// own number.
			final String step = String.valueOf(i + 1);
			RadioButton stepRb = (RadioButton) findViewById(STEPS[i]);
			stepRb.setChecked(step.equals(getIntent().getStringExtra("mailStep")));
			stepRb.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent data = new Intent();
					// The checkboxes are read at click time, so toggles made before picking the
					// importance are included in the result.
					data.putExtra("isSave", saveCb.isChecked() ? "1" : "0");
					data.putExtra("isReceipt", receiptCb.isChecked() ? "1" : "0");
					data.putExtra("mailStep", step);
					setResult(RESULT_OK, data);
					finish();
				}
			});
		}
		findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Because setResult is not called, the caller's options stay as they were.
				finish();
			}
		});
	}
}
