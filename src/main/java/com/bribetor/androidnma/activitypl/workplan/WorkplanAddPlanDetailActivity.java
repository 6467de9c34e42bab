/*
 * Edits the detail and target text of one SubWorkplan received in the intent and returns it to the
 * caller. Confirming with both fields empty asks whether to leave. Otherwise the fields are saved,
 * and bIfProperty records whether both are filled. Every exit, including the hardware back key,
 * goes through back, so the caller always gets its own extras back along with the work plan.
 */
package com.bribetor.androidnma.activitypl.workplan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.domain.SubWorkplan;
import com.bribetor.components.AlertDialog;
import com.bribetor.util.StringHelper;

/**
 * 计划明细填写: 明细和计划目标, 确定后交回 WorkplanAddActivity (subWorkplan, llId, bIfAdd 原样带回)
 */
public class WorkplanAddPlanDetailActivity extends BaseActivity {

	private SubWorkplan subWorkplan;
	private EditText detailEdit;
	private EditText targetEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.workplan_add_plan_detail);
		activity = this;
		subWorkplan = (SubWorkplan) getIntent().getSerializableExtra("subWorkplan");
		initCommonTopBar("计划明细");
		// The top back button is hidden, so leaving happens only through the buttons here or the
		// back key, and each of them returns a result.
		commonTopBackBtn.setVisibility(View.GONE);
		commonTopOptBtn.setVisibility(View.GONE);
		detailEdit = (EditText) findViewById(R.id.workplan_add_detail);
		targetEdit = (EditText) findViewById(R.id.workplan_target);
		detailEdit.setText(subWorkplan.getWorkplanDetail());
		targetEdit.setText(subWorkplan.getWorkplanTarget());

		findViewById(R.id.workplan_add_detail_btn_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String detail = detailEdit.getText().toString().trim();
				String target = targetEdit.getText().toString().trim();
				// Triggers only when both fields are empty; a single filled field is accepted and
				// leaves bIfProperty false.
				if (detail.equals("") && target.equals("")) {
					final AlertDialog dialog = new AlertDialog(activity);
					// The left button leaves as a cancel with the work plan unchanged; the right
					// button only closes the dialog and editing continues.
					dialog.setTitle("提示").setMsg("你还没有输入计划明细！").setLeftBtnText("确定").setRightBtnText("取消")
							.setLeftBtnListener(new View.OnClickListener() {
								public void onClick(View v) {
									dialog.dismiss();
									back(RESULT_CANCELED);
								}
							}).setRightBtnListener(new View.OnClickListener() {
								public void onClick(View v) {
									dialog.dismiss();
								}
							});
					return;
				}
				subWorkplan.setWorkplanDetail(detail);
				subWorkplan.setWorkplanTarget(target);
				subWorkplan.setbIfProperty(isFull(subWorkplan));
				back(RESULT_OK);
			}
		});
		findViewById(R.id.workplan_add_detail_btn_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				back(RESULT_CANCELED);
			}
		});
	}

	@Override
	public void onBackPressed() {
		back(RESULT_CANCELED);
	}

	/** 带回明细、行号和是否新增 (取消编辑时调用方据此把原明细放回) */
	private void back(int resultCode) {
		intent = new Intent();
		// Copies every incoming extra first, then overwrites subWorkplan with the current object,
		// which is edited only on the OK path.
		intent.putExtras(getIntent().getExtras());
		intent.putExtra("subWorkplan", subWorkplan);
		setResult(resultCode, intent);
		finish();
	}

	/**
	 * 明细和计划目标都已填写
	 */
	public static boolean isFull(SubWorkplan subWorkplan) {
		return StringHelper.isNotBlank(subWorkplan.getWorkplanDetail())
				&& StringHelper.isNotBlank(subWorkplan.getWorkplanTarget());
	}
}
