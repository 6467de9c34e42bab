package com.bribetor.androidnma.activitypl.docexin;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.MainActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.client.DocExInCilent;
import com.bribetor.androidnma.domain.FileInfo;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.util.Constants;
import com.bribetor.util.Constants.TOAST_TYPE;
import com.bribetor.util.StringHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DocExInViewActivity extends BaseActivity {
	private String docId;
	private String docType;
	private String docKind;
	private String docTitle;
	private String sendId;
	private String mAuditContent;
	private String singState;
	private Map docExInDetail;
	private List<Map<String, String>> fieldList = new ArrayList();
	private List<FileInfo> fileList = new ArrayList();
	private LinearLayout fieldsLayout;
	private LinearLayout filesLayout;
	private boolean hasContent;
	private boolean canSinger;
	private boolean bIfFromHome;
	private String fileRowViewVisible = "";
	private LayoutInflater mInflater;
	private AlertDialog.Builder builder;
	private AlertDialog dialog;
	private Button btnBack;
	
	private LinearLayout mRightLinearLayout,mTopbarLinearLayout;
	Animation showaction,hideaction;
	Boolean menushowed;
	private String mUsername, mTime;
	
	private DocExInCilent client;	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.app_doc_ex_in_hand_sign_doc_detail);
		activity = this;
		
		docId = getIntent().getStringExtra("docId");
		sendId = getIntent().getStringExtra("sendId");
		docTitle = getIntent().getStringExtra("docTitle");
		docType = getIntent().getStringExtra("docType");
		docKind = getIntent().getStringExtra("docKind");
		singState = getIntent().getStringExtra("singState");
		mUsername = getIntent().getStringExtra("username");
		mTime = getIntent().getStringExtra("time");
		bIfFromHome = getIntent().getBooleanExtra("bIfFromHome", false);
		// docId, docKind, sendId and docType are required; if any is blank the screen closes
		// before the client is created or the detail task runs. Title, username and time may be
		// missing.
		if (StringHelper.isBlank(docId)||StringHelper.isBlank(docKind)||StringHelper.isBlank(sendId)||StringHelper.isBlank(docType)) {
			showToast(activity,"参数传递错误!", TOAST_TYPE.ALERT, 0);
			this.finish();
			return;
		}else{
			client = new DocExInCilent();			
		}
		
		initLayout();
		new DocExInDetailTask().execute();
	}

	private void initLayout() {
		TextView textView = (TextView) findViewById(R.id.common_top_panel_middle_tv);
		textView.setText("收文查看");
		
		TextView tvtitle = (TextView) this.findViewById(R.id.tvtitle);
		tvtitle.setText(docTitle);
		
		TextView tvusername = (TextView) this.findViewById(R.id.tvusername);
		tvusername.setText(mUsername);
		
		TextView tvtime = (TextView) this.findViewById(R.id.tvtime);
		tvtime.setText(mTime);
		
		btnBack = (Button) findViewById(R.id.ivback);
		btnBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				back();
			}
		});

		fieldsLayout = (LinearLayout) this.findViewById(R.id.layout_doc);
		filesLayout = (LinearLayout) this.findViewById(R.id.layout_file_list);
		
		//Menu
		mRightLinearLayout = (LinearLayout) findViewById(R.id.app_doc_right_popupwindow_ll);
		mTopbarLinearLayout = (LinearLayout) findViewById(R.id.layout_toolbar);
		// Show slides the toolbar from one own-height below into place; hide slides it from place
		// to one own-height down. Both take 400 ms.
		showaction=new TranslateAnimation(Animation.RELATIVE_TO_SELF,0,Animation.RELATIVE_TO_SELF,0,Animation.RELATIVE_TO_SELF,1,Animation.RELATIVE_TO_SELF,0);
		showaction.setDuration(400);
		hideaction=new TranslateAnimation(Animation.RELATIVE_TO_SELF,0,Animation.RELATIVE_TO_SELF,0,Animation.RELATIVE_TO_SELF,0,Animation.RELATIVE_TO_SELF,1);
		hideaction.setDuration(400);
		// The toolbar starts shown; each tap on the right bar flips this flag, swaps the bar
		// background and animates the toolbar.
		menushowed=true;
		
		mRightLinearLayout.setOnClickListener(new OnClickListener() {
						
			@Override
			public void onClick(View v) {
				if(menushowed){
					menushowed=false;
					mRightLinearLayout.setBackgroundResource(R.drawable.app_doc_right_bar_selected);
					mTopbarLinearLayout.startAnimation(hideaction);
					mTopbarLinearLayout.setVisibility(View.GONE);
				}else{
					menushowed=true;					
					mTopbarLinearLayout.startAnimation(showaction);
					mRightLinearLayout.setBackgroundResource(R.drawable.app_doc_right_bar_pressed_selected);
					mTopbarLinearLayout.setVisibility(View.VISIBLE);
				}
				
			}
		});
	}

	/**
	 * 重写OnBackKey
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		btnBack.performClick();
	}
	
	public void updateUI() {
		// docExInDetail is filled only by a successful detail task, and an empty map closes the
		// screen.
		if(docExInDetail.isEmpty()){
			showToast(activity, "获取公文内容出错！", TOAST_TYPE.ALERT, 0);
			finish();
		}else{
			initDocReadField();
			if ((this.fileList != null) && (this.fileList.size() > 0)) {
				setFileRowView(this.filesLayout, this, this.fileList, 1);

				// This flag is set by initDocReadField from the ATTACHMENT field, so that call
				// must run before this check.
				if (this.fileRowViewVisible.equals("GONE"))
					this.filesLayout.setVisibility(View.GONE);
				else {
					this.filesLayout.setVisibility(View.VISIBLE);
				}
			}
			// Content can be opened only when IS_CONTENT is exactly "1"; any other value makes
			// viewContent show 暂无正文.
			hasContent = docExInDetail.get("IS_CONTENT").equals("1");
			// "00B" is the only state in which signing and refusing are offered; in any other
			// state both buttons are hidden.
			canSinger = singState.equals("00B");
			if(!canSinger){				
				findViewById(R.id.btn_singer).setVisibility(View.GONE);
				findViewById(R.id.btn_refuse).setVisibility(View.GONE);
			}
			
		}
	}

	public void forClick(View v) {
		switch (v.getId()) {
			case R.id.btn_refuse:
				refuseDoc();
				break;
			case R.id.btn_singer:
				singerDoc();
				break;
			case R.id.btn_content:
				viewContent();
				break;
			default:

		}
	}
	
	private void viewContent() {
		if (!hasContent) {
			showToast(activity, "暂无正文", TOAST_TYPE.ALERT, 0);
			return;
		}
		intent = new Intent(DocExInViewActivity.this,
				DocExInContentActivity.class);
		intent.putExtra("docId", docId);
		// The content type string is appended to the title passed to the content screen.
		intent.putExtra("docTitle", docTitle + (String) docExInDetail.get("CONTENT_TYPE"));
		intent.putExtra("contentType",
				(String) docExInDetail.get("CONTENT_TYPE"));
		intent.putExtra("contentId", (String) docExInDetail.get("CONTENT_ID"));
		intent.putExtra("contentUrl", (String) docExInDetail.get("CONTENT_URL"));
		startActivity(intent);
	}

	/**
	 * 做收文签收
	 * 
	 */
	private void singerDoc() {
		// The state is checked again because the sign and refuse buttons stay visible after a
		// successful sign or refuse has set singState to "00C".
		if(!this.singState.equals("00B")){
			showToast(activity, "该公文已经签收", TOAST_TYPE.ALERT, 0);
			return;
		}
		new DocExInSignerTask().execute();
	}

	private void refuseDoc() {
		mInflater = LayoutInflater.from(activity);
		View view = mInflater.inflate(
				R.layout.mine_person_infor_modify_sign, null);
		TextView topTitle = (TextView) view.findViewById(R.id.alert_dialog_title_tv);
		topTitle.setText("拒签意见");
		final EditText mUserSignET = (EditText) view
				.findViewById(R.id.mine_person_infor_modify_sign_et);
		mUserSignET.setHint("");
		Button signSubmit = (Button) view
				.findViewById(R.id.mine_person_infor_modify_submit);
		signSubmit.setText("拒签");
		Button signCancel = (Button) view
				.findViewById(R.id.mine_person_infor_modify_cancel);
		signCancel.setText("取消");
		signSubmit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String mUserSignTemp = mUserSignET.getText()
						.toString();
				// save applies the state check, and the dialog closes whether or not a request is
				// sent.
				save( mUserSignTemp);
				dialog.dismiss();
			}
		});
		signCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		builder = new AlertDialog.Builder(activity);
		this.dialog = builder.create();
		dialog.setView(view, 0, 0, 0, 0);
		dialog.show();
	}
	public void save(String strAuditContent) {
		// The same "00B" rule as signing applies; a document that is already signed or refused
		// cannot be refused.
		if(!this.singState.equals("00B")){
			showToast(activity, "该公文已经签收,不能拒签", TOAST_TYPE.ALERT, 0);
			return;
		}
		
		mAuditContent = strAuditContent;
		// An empty reason is replaced with a default text, so the server never receives empty
		// refusal content.
		if (mAuditContent.equals(""))
			mAuditContent = "客户未添加拒签理由！";
		// The string argument is ignored; doInBackground reads sendId and mAuditContent from the
		// activity.
		new RefuseAsync().execute(new String[]{""});
	}
	
	private class RefuseAsync extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// Any progress dialog still open is dismissed first, so only one is shown.
			progressDialog = CustomProgressDialog.show(
					DocExInViewActivity.this.activity, "",
					"正在保存意见，请稍候...", false);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				resInfo = client.Refuse(sendId,mAuditContent);
				// getSuccess() == 0 only means the request was answered; whether the refusal was
				// applied is read from IS_SUCESS in onPostExecute.
				if (resInfo != null && resInfo.getSuccess() == 0) {
					return true;
				} else {
					return false;
				}

			} catch (Exception e) {
				e.printStackTrace();
				showToast(activity,"公文拒签失败!", TOAST_TYPE.ALERT,0);
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if (result) {
					// singState becomes "00C" as soon as the call returns success, even when
					// IS_SUCESS is not "1", so both the sign and refuse guards reject any later
					// attempt.
					singState = "00C";
					if(resInfo.getString("IS_SUCESS").equals("1")){
						showToast(activity,"公文拒签成功！", TOAST_TYPE.INFO, 0);
						finish();
					}else{
						showToast(activity,"公文拒签失败！", TOAST_TYPE.INFO, 0);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(activity, "拒签失败!", TOAST_TYPE.ALERT,0);
			}finally{
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				
			}
		}
	}
	
	private class DocExInSignerTask extends AsyncTask<String, Integer, Boolean>{
		private String msg = "";
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = CustomProgressDialog.show(
					DocExInViewActivity.this,
					"", "数据加载中,请稍候...", true);
		}
		@Override
		protected Boolean doInBackground(String... params) {
			try {
				resInfo = client.signDoc(sendId);
				if (resInfo != null && resInfo.getSuccess() == 0) {
					// Signing counts as done only when IS_SUCESS is exactly "1"; msg carries the
					// text that onPostExecute shows for either outcome.
					if(resInfo.getString("IS_SUCESS").equals("1")){
						msg = "公文签收成功";
						return true;
					}else{
						msg = "公文签收失败";
						return false;
					}
				}else{
					msg = "公文签收失败";
					return false;
				}			

			} catch (Exception e) {
				e.printStackTrace();
				showToast(activity,e.getMessage(), TOAST_TYPE.ALERT,0);
			}
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				if (result) {
					singState = "00C";
					showToast(activity,msg, TOAST_TYPE.INFO, 0);
				}else{
					showToast(activity,msg, TOAST_TYPE.INFO, 0);
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(activity,e.getMessage(), TOAST_TYPE.INFO, 0);
			}finally{
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}
	}
	
	private class DocExInDetailTask extends AsyncTask<String, Integer, Boolean>{
		private String msg ="";
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = CustomProgressDialog.show(
					DocExInViewActivity.this,
					"", "数据加载中,请稍候...", true);
		}
		@Override
		protected Boolean doInBackground(String... params) {
			try {
				resInfo = client.getDetail(docId,docType,docKind);
				if (resInfo != null && resInfo.getSuccess() == 0) {
					docExInDetail = resInfo.getMap("DOC_DETAIL");
					fieldList = resInfo.getList("DOC_FIELD");
					List<Map<String,String>> flist = resInfo.getList("DOC_FILE");
					// A null or empty DOC_FILE list adds no files, and the file section then keeps
					// its layout visibility.
					if(!(flist==null||flist.size()<=0)){
						for (int i = 0; i < flist.size(); i++) {
							FileInfo fileInfo = new FileInfo();
							fileInfo.setFileId(flist.get(i).get("DOC_FILE_ID"));
							fileInfo.setFileName(flist.get(i).get("DOC_FILE_NAME"));
							fileInfo.setFileType(flist.get(i).get("DOC_FILE_TYPE"));
							fileInfo.setFileSize(flist.get(i).get("DOC_FILE_SIZE"));
							fileInfo.setaUrl(flist.get(i).get("DOC_FILE_URL"));
							// Files are appended to fileList, never replacing earlier entries, and
							// each map becomes one FileInfo.
							fileList.add(fileInfo);
						}
					}					
					
					return true;
				}else{
					msg = resInfo != null ? resInfo.getMsg() : "获取公文内容出错！";
				}			

			} catch (Exception e) {
				e.printStackTrace();
				showToast(activity,e.getMessage(), TOAST_TYPE.ALERT,0);
			}
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				if (result) {
					updateUI();
				}else{
					showToast(activity,msg, TOAST_TYPE.INFO, 0);
					finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(activity,e.getMessage(), TOAST_TYPE.INFO, 0);
			}finally{
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}
	}
	
	private void initDocReadField() {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 2);
		lp.setMargins(2, 2, 2, 2);
		for (int i = 0; i < fieldList.size(); i++) {
			Map<String, String> field = fieldList.get(i);
			String label = field.get("DOC_FIELD_NAME");
			// The ATTACHMENT entry is never drawn as a row; its DOC_FIELD_RIGHT only decides
			// whether the file list is shown. HIDDEN gives "GONE", and if there are several such
			// entries the last one wins.
			if ((label != null) && (label.equals("ATTACHMENT"))) {
				String right = field.get("DOC_FIELD_RIGHT");
				if ((right != null) && (right.equals("HIDDEN")))
					this.fileRowViewVisible = "GONE";
				else
					this.fileRowViewVisible = "";
			} else {
				if (StringHelper.isBlank(label)) {
					continue;
				}
				// For documents of kind Constants.DOC_TYPE, the 签收人 and 公文种类 fields are not shown.
				if (docKind.equals(Constants.DOC_TYPE) && (label.equals("签收人") || label.equals("公文种类"))) {
					continue;
				}
				if (field.get("DOC_FIELD_RIGHT") != null && field.get("DOC_FIELD_RIGHT").toString().equals("HIDDEN")) {
					continue;
				}
				String text = field.get("DOC_FIELD_VALUE");
				LinearLayout view = (LinearLayout) LayoutInflater.from(this)
						.inflate(R.layout.app_doc_fields, null);
				view.setMinimumHeight((int) getResources().getDimension(
						R.dimen.edit_height));
				TextView labelEdit = (TextView) view
						.findViewById(R.id.tv_label);
				labelEdit.setText(label);
				TextView titleEdit = (TextView) view
						.findViewById(R.id.tv_title);
				titleEdit.setText(text);
				fieldsLayout.addView(view, LP_FW);
				// A 2-pixel divider follows each drawn row, except when i is the last index of
				// fieldList.
				if (i < fieldList.size() - 1) {
					View line = new View(this);
					line.setBackgroundColor(getResources().getColor(
							R.color.listviewseperate));
					line.setLayoutParams(lp);
					fieldsLayout.addView(line);
				}

			}
		}
		fieldsLayout.setVisibility(View.VISIBLE);
	}
	
	private void back() {
		// When opened from home, MainActivity is started before this screen finishes; the result
		// is RESULT_OK in both cases.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (bIfFromHome) {
					startActivity(new Intent(DocExInViewActivity.this,
							MainActivity.class));
				}
				DocExInViewActivity.this.setResult(RESULT_OK);
				DocExInViewActivity.this.finish();
			}
		});
	}
}
