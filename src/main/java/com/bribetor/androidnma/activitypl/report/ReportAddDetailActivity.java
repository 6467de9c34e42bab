/*
 * Edits one SubReport's detail and target text and hands it back to the caller as an activity
 * result. onCreate reads the SubReport and llId extras and closes at once if either is missing;
 * otherwise init fills the two fields from the SubReport and wires the buttons. Save writes the
 * trimmed text into the SubReport, flags it through isFull and returns it with RESULT_OK. Cancel
 * and back go through exist, which asks for confirmation when it sees edits and otherwise returns
 * the SubReport with RESULT_CANCELED. llId is passed back untouched in each result it sets, so the
 * caller can match it.
 */
package com.bribetor.androidnma.activitypl.report;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.domain.SubReport;
import com.bribetor.components.AlertDialog;
import com.bribetor.util.Constants;
import com.bribetor.util.StringHelper;

/**
 * 汇报明细添加
 */
public class ReportAddDetailActivity extends BaseActivity {

	private Button btnSave;
	private Button btnCancel;
	
	private SubReport subReport;
	private EditText reportAddDetail;
	private EditText reportTarget;
	
	/**
	 * Key passed in by the caller; -1 is the default getIntExtra returns when the extra is absent,
	 * and onCreate treats that as an error.
	 */
	private int llId;
	/**
	 * Values as loaded in init, kept so exist can compare the current field text against them to
	 * detect edits.
	 */
	private String detail;
	private String target;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//去除标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.report_add_report_detail);
		activity = this;
		
		subReport = (SubReport)this.getIntent().getSerializableExtra("subReport");
		llId = this.getIntent().getIntExtra("llId", -1);
		// Without the SubReport or llId, init would dereference null, so the activity closes right
		// after the toast.
		if(subReport==null || llId==-1){
			showToast(activity, "参数传递错误!",Constants.TOAST_TYPE.ALERT, 0);
			finish();
		}else{
			init();
		}
	}
	
	private void init(){
		//初始化标题
		initCommonTopBar("汇报明细");
		//初始化标题按钮
		commonTopBackBtn.setVisibility(View.GONE);
		commonTopOptBtn.setVisibility(View.GONE);
		reportAddDetail = (EditText)findViewById(R.id.report_add_detail);
		reportTarget = (EditText)findViewById(R.id.report_target);
		btnSave = (Button)findViewById(R.id.report_add_detail_btn_ok);
		btnCancel = (Button)findViewById(R.id.report_add_detail_btn_cancel);
		
		detail = subReport.getReportDetail();
		target = subReport.getReportTarget();
		
		reportAddDetail.setText(detail);
		reportTarget.setText(target);
		
		//添加完成监听事件
		btnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With both fields blank after trimming, a prompt is built whose confirm button
				// closes the screen without setting any result and whose cancel button only
				// dismisses it so editing can continue.
				if(reportAddDetail.getText().toString().trim().equals("") && reportTarget.getText().toString().trim().equals("")){
					final AlertDialog dialog = new AlertDialog(activity);
					dialog.setTitle("提示").setIcon(R.drawable.common_tips).setMsg("你还没有输入汇报明细！").setLeftBtnText("确定").setRightBtnText("取消")
							.setLeftBtnListener(new View.OnClickListener() {

								public void onClick(View v) {
									dialog.dismiss();
									finish();

								}
							}).setRightBtnListener(new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {
									dialog.dismiss();
								}
							});
				}else{
					subReport.setReportDetail(reportAddDetail.getText().toString().trim());
					subReport.setReportTarget(reportTarget.getText().toString().trim());
					// The flag is true only when both texts are non-blank; for example, detail "a"
					// with target "" gives false.
					subReport.setbIfProperty(isFull(subReport));
					intent = new Intent();
					bundle = new Bundle();
					bundle.putSerializable("subReport", subReport);
					bundle.putInt("llId", llId);
					intent.putExtras(bundle);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
		//取消监听事件
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				exist();
				
			}
		});
		
	}
		@Override
		public void onBackPressed() {
			exist();
		}
		
		private void exist(){
			boolean bIfChanged = false;
			// When llId is -100, any non-blank field counts as a change. Otherwise a field counts
			// only if its starting value was non-blank and the trimmed text now differs from it,
			// so a field that started blank never triggers the prompt.
			if (llId == -100) {
				if(!reportAddDetail.getText().toString().trim().equals("")){
					bIfChanged = true;
				}else if(!reportTarget.getText().toString().trim().equals("")){
					bIfChanged = true;
				}
			} else {
				if (StringHelper.isNotBlank(detail) && !detail.equals(reportAddDetail.getText().toString().trim())) {
					bIfChanged = true;
				} else if (StringHelper.isNotBlank(target) && !target.equals(reportTarget.getText().toString().trim())) {
					bIfChanged = true;
				}
			}
			if(bIfChanged){
				// Confirming the prompt still returns the SubReport with RESULT_CANCELED, because
				// exist never writes the edited text into it.
				final AlertDialog dialog = new AlertDialog(activity);
				dialog.setTitle("提示").setIcon(R.drawable.common_tips).setMsg("离开后您填写的数据将会丢弃，您确定要离开吗?").setLeftBtnText("确定").setRightBtnText("取消")
						.setLeftBtnListener(new View.OnClickListener() {

							public void onClick(View v) {
								dialog.dismiss();
								intent = new Intent();
								bundle = new Bundle();
								bundle.putSerializable("subReport", subReport);
								bundle.putInt("llId", llId);
								intent.putExtras(bundle);
								setResult(RESULT_CANCELED, intent);
								activity.finish();

							}
						}).setRightBtnListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								dialog.dismiss();
							}
						});
			}else{
				intent = new Intent();
				bundle = new Bundle();
				bundle.putSerializable("subReport", subReport);
				bundle.putInt("llId", llId);
				intent.putExtras(bundle);
				setResult(RESULT_CANCELED, intent);
				finish();
			}
		}
		
		/**
		 * Static so it can judge any SubReport; save uses it to set bIfProperty before returning
		 * the object.
		 */
		public static boolean isFull(SubReport subReport) {
			return !StringHelper.isBlank(subReport.getReportDetail())
					&& !StringHelper.isBlank(subReport.getReportTarget());
		}
}
