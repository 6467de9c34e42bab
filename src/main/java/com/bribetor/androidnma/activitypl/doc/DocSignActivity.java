/*
 * Collects the sign-off opinions for a workflow step, one row per entry of the JSON "signList"
 * extra. Each row has a text box, a pick from a server list of common opinions, and a handwriting
 * button. Text is kept in the static mSignList. Handwriting is drawn by HwActivity into a folder
 * per task, and its base64 image is held in mSignImageMap by opinion id. forClick copies the boxes
 * back into mSignList, requires at least one text or image, and returns the folder path plus the
 * image map when it is not empty.
 */
package com.bribetor.androidnma.activitypl.doc;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.adapter.DialogListAdapter;
import com.bribetor.androidnma.client.DocClient;
import com.bribetor.components.handwrite.HwActivity;
import com.bribetor.util.Cache;
import com.bribetor.util.Constants;
import com.bribetor.util.FileHelper;
import com.bribetor.util.StringHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * 签批意见: 为本环节要签的每项意见 (signList, 公文详情的 DOC_MODIFY) 填写文字意见 (可选常用意见),
 * 或手写签批 (HwActivity, 图片存为 nmafiles/sign/<taskId>/<意见编号>.png)。
 * 文字意见留在 mSignList 供公文办理提交; 返回 path (手写图片目录) 和 signImageMap (有手写时: 意见编号 -> 图片 base64)。
 */
public class DocSignActivity extends BaseActivity implements DialogListItemClickListener {

	/** 一项签批意见 (以 json 提交) */
	public static class SignMsg {
		public String msgId;// 意见编号 MODIF_ID
		public String msgName;// 意见名称 MODIF_NAME
		public String msgContent;// 意见内容
	}

	/**
	 * Static, so typed opinions survive leaving and re-entering the screen. Rows are built from it
	 * in order, so index i of mSignList, mEditList and mRowList all refer to the same opinion.
	 */
	public static List<SignMsg> mSignList = new ArrayList<SignMsg>();

	private static final int REQUEST_CODE_HAND = 1001;// 手写签批
	private String mPath;
	/**
	 * Maps an opinion id to the base64 of its handwritten PNG. It starts empty on each create, so
	 * it holds only images drawn during this visit.
	 */
	private HashMap<String, String> mSignImageMap = new HashMap<String, String>();
	private List<EditText> mEditList = new ArrayList<EditText>();
	private List<View> mRowList = new ArrayList<View>();
	private Dialog mIdeaDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.app_hand_sign_doc_flows);
		initCommonTopBar("签批意见");
		findViewById(R.id.layout_toolbar).setVisibility(View.VISIBLE);
		// One folder per taskId, ending in a separator so that mPath + id + ".png" names one
		// opinion's image. For example, taskId 42 and opinion M1 give .../nmafiles/sign/42/M1.png.
		mPath = Environment.getExternalStorageDirectory() + File.separator + "nmafiles" + File.separator + "sign"
				+ File.separator + getIntent().getStringExtra("taskId") + File.separator;
		try {
			List<Map<String, String>> modify = new ObjectMapper().readValue(getIntent().getStringExtra("signList"), List.class);
			// 再次进入时保留已填的意见
			if (mSignList.size() != modify.size()) {
				mSignList.clear();
				for (Map<String, String> m : modify) {
					SignMsg msg = new SignMsg();
					msg.msgId = m.get("MODIF_ID");
					msg.msgName = m.get("MODIF_NAME");
					mSignList.add(msg);
				}
			}
		} catch (Exception e) {
			showToast(activity, "参数传递错误!", Constants.TOAST_TYPE.ALERT, 0);
			finish();
			return;
		}
		LinearLayout layout = (LinearLayout) findViewById(R.id.layout_doc);
		for (final SignMsg msg : mSignList) {
			// 意见名称, 输入框, 其下常用意见、手写和已手写的标记
			LinearLayout row = new LinearLayout(this);
			row.setOrientation(LinearLayout.VERTICAL);
			TextView label = new TextView(this);
			label.setText(msg.msgName);
			row.addView(label);
			final EditText et = new EditText(this);
			et.setMinLines(3);
			et.setText(msg.msgContent);
			row.addView(et, LP_FW);
			row.addView(LayoutInflater.from(this).inflate(R.layout.app_doc_signs_item, null));
			// The marker is driven by a PNG left on disk from earlier visits, even though
			// mSignImageMap is still empty at this point.
			row.findViewById(R.id.has_handwrite).setVisibility(
					new File(mPath + msg.msgId + ".png").exists() ? View.VISIBLE : View.GONE);
			row.findViewById(R.id.btn_idea).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Each click starts a fresh IdeaTask bound to this row's box, so the chosen
					// common opinion goes into this row only.
					new IdeaTask(et).execute("");
				}
			});
			row.findViewById(R.id.handwring).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					intent = new Intent(DocSignActivity.this, HwActivity.class);
					// HwActivity receives the folder, the file name and the opinion id.
					// onActivityResult expects that id back as "id" so it can find the row.
					intent.putExtra("dir", mPath);
					intent.putExtra("fileName", msg.msgId + ".png");
					intent.putExtra("itemId", msg.msgId);
					startActivityForResult(intent, REQUEST_CODE_HAND);
				}
			});
			mEditList.add(et);
			mRowList.add(row);
			layout.addView(row, LP_FW);
		}
	}

	/** 确定: 文字意见或手写签批至少一项 */
	public void forClick(View v) {
		// Any image drawn in this visit already counts as signed. Each box's trimmed text is then
		// saved even when blank, so clearing a box also clears the stored opinion.
		boolean signed = !mSignImageMap.isEmpty();
		for (int i = 0; i < mSignList.size(); i++) {
			mSignList.get(i).msgContent = mEditList.get(i).getText().toString().trim();
			signed |= !StringHelper.isBlank(mSignList.get(i).msgContent);
		}
		if (!signed) {
			showToast(activity, "请您先填写签批意见!", Constants.TOAST_TYPE.INFO, 0);
			return;
		}
		intent = new Intent();
		intent.putExtra("path", mPath);
		if (!mSignImageMap.isEmpty()) {// 公文办理只在有手写签批时读
			intent.putExtra("signImageMap", mSignImageMap);
		}
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_HAND && resultCode == RESULT_OK) {
			String id = data.getStringExtra("id");
			String path = data.getStringExtra("handwritePath");// 未写任何内容时为空
			try {
				// A blank handwritePath drops any image for that id, so an emptied drawing no
				// longer counts in forClick.
				if (StringHelper.isBlank(path)) {
					mSignImageMap.remove(id);
				} else {
					// The whole file is read into a base64 string in memory. If reading fails, put
					// is skipped, the map keeps its old entry for this id, and only the toast is
					// shown.
					mSignImageMap.put(id, FileHelper.encodeBase64File(new File(path)));
				}
				for (int i = 0; i < mSignList.size(); i++) {
					if (mSignList.get(i).msgId.equals(id)) {
						// From here on, the marker follows the map rather than the file on disk,
						// so it hides after an emptied drawing even if an older PNG remains.
						mRowList.get(i).findViewById(R.id.has_handwrite).setVisibility(mSignImageMap.containsKey(id) ? View.VISIBLE : View.GONE);
					}
				}
			} catch (Exception e) {
				showToast(activity, "手写签批保存失败", Constants.TOAST_TYPE.ALERT, 0);
			}
		}
	}

	/** 选中一条常用意见后关闭列表 */
	public void ChangeDialogState() {
		// This is the listener callback. mIdeaDialog is the dialog opened by the latest IdeaTask,
		// so a task must have finished first.
		mIdeaDialog.dismiss();
	}

	/** 常用意见: 列出后点选一条填入意见框 */
	private class IdeaTask extends AsyncTask<String, Integer, Boolean> {
		private EditText mEdit;
		private String msg = "";

		IdeaTask(EditText edit) {
			mEdit = edit;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				resInfo = new DocClient().getOption(Cache.SID);
				// A success of 0 means the list loaded. Otherwise the server's msg is kept for the
				// toast, or a default message when there was no response at all.
				if (resInfo != null && resInfo.getSuccess() == 0) {
					return true;
				}
				msg = resInfo != null ? resInfo.getMsg() : "数据加载失败！";
			} catch (Exception e) {
				msg = e.getMessage();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (!result) {
				showToast(activity, msg, Constants.TOAST_TYPE.INFO, 0);
				return;
			}
			ListView list = new ListView(DocSignActivity.this);
			// The adapter gets the IDEAL_LIST rows, this activity as its click listener, and the
			// box to fill.
			list.setAdapter(new DialogListAdapter(DocSignActivity.this, resInfo.getList("IDEAL_LIST"), DocSignActivity.this, mEdit));
			mIdeaDialog = new Dialog(DocSignActivity.this);
			mIdeaDialog.setTitle("常用意见");
			mIdeaDialog.setContentView(list);
			mIdeaDialog.show();
		}
	}
}
