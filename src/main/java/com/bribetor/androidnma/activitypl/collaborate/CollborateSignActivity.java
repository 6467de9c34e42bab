/*
 * Builds one input row per sign comment of the current step. For each row the user can type text,
 * pick a saved common idea, or handwrite an image stored as a PNG named after the comment id. On
 * save, the typed texts are written back into the static mSignList and the handwritten images are
 * Base64-encoded into signImageMap. mRows and mHandwrites are both keyed by comment id, and a row
 * must be in mRows before its handwriting can be shown or cleared. Common ideas are fetched and
 * added through IdeaTask, which fills the dialog list.
 */
package com.bribetor.androidnma.activitypl.collaborate;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.activitypl.doc.DialogListItemClickListener;
import com.bribetor.androidnma.activitypl.doc.DialogListener;
import com.bribetor.androidnma.activitypl.doc.HandWriteInterface;
import com.bribetor.androidnma.adapter.DialogListAdapter;
import com.bribetor.androidnma.client.CollborateClient;
import com.bribetor.components.handwrite.HwActivity;
import com.bribetor.components.imagepreview.ImagePreviewActivity;
import com.bribetor.components.imagepreview.ImagePriviewBean;
import com.bribetor.util.Cache;
import com.bribetor.util.Constants;
import com.bribetor.util.FileHelper;
import com.bribetor.util.StringHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * 签批意见: 当前环节要签的每条意见 (signList, 即详情的 DOC_MODIFY, 字段格式同表单) 以表单组件显示,
 * 可填文字 (可选用常用意见) 或手写 (HwActivity, 写好后可在 ImagePreviewActivity 预览)。确定时文字意见留在 mSignList 由办理页提交,
 * 手写图片 (意见编号 -> Base64) 作为 signImageMap 返回, 图片也留在 SIGN_PATH/taskId 下;
 * isSubmit 时以结果码 1 返回 (办理页随即提交), 否则 RESULT_OK。
 */
public class CollborateSignActivity extends CollborateCommon implements DialogListItemClickListener, DialogListener,
		HandWriteInterface {

	/** 一条签批意见: 编号 (ID), 名称 (NAME), 文字内容 */
	public static class SignMsg {
		public String id;
		public String name;
		public String msgContent;
	}

	/** 本次签批的意见, 办理页提交时读取 */
	public static List<SignMsg> mSignList = new ArrayList<SignMsg>();

	private final int REQUEST_CODE_HANDWRITE = 1001;
	private CollborateClient mClient = new CollborateClient();
	private String mSignDir;
	/** 意见编号 -> 手写图片路径 */
	private Map<String, String> mHandwrites = new LinkedHashMap<String, String>();
	/**
	 * Maps a comment id to its row; used to find the row's input by tag and its handwriting
	 * marker.
	 */
	private Map<String, View> mRows = new HashMap<String, View>();
	private Dialog mIdeaDialog;
	private DialogListAdapter mIdeaAdapter;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.app_hand_sign_doc_flows);
		initCommonTopBar("签批意见");
		findViewById(R.id.layout_toolbar).setVisibility(View.VISIBLE);
		mSignDir = FileHelper.SIGN_PATH + getIntent().getStringExtra("taskId");
		List<Map<String, String>> items = new ArrayList<Map<String, String>>();
		try {
			// If parsing fails, items stays empty and no rows are shown.
			items = new ObjectMapper().readValue(getIntent().getStringExtra("signList"), List.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 再次打开时保留已填的文字和已写的手写签批
		List<SignMsg> old = new ArrayList<SignMsg>(mSignList);
		mSignList.clear();
		for (Map<String, String> item : items) {
			SignMsg msg = new SignMsg();
			msg.id = item.get("ID");
			msg.name = item.get("NAME");
			// The last old entry with the same id wins. With no match msgContent stays null, and
			// null is put as the row's VALUE. Each msg.id must be non-null here.
			for (SignMsg o : old) {
				msg.msgContent = msg.id.equals(o.id) ? o.msgContent : msg.msgContent;
			}
			item.put("VALUE", msg.msgContent);
			mSignList.add(msg);
			addRow(msg, item);
			// A PNG left from an earlier visit under the task's sign directory is shown again as
			// handwritten.
			File handwrite = new File(mSignDir, msg.id + ".png");
			if (handwrite.exists()) {
				showHandwrite(msg.id, handwrite.getPath());
			}
		}
	}

	/** 一条意见: 表单组件 (名称和输入框), 其下常用意见、手写和已手写的标记 */
	private void addRow(final SignMsg msg, Map<String, String> item) {
		LinearLayout row = new LinearLayout(this);
		row.setOrientation(LinearLayout.VERTICAL);
		// The input is then found by the comment id as its view tag, and the save step looks it up
		// the same way.
		setDynamicWidget(item, this, row);
		row.addView(LayoutInflater.from(this).inflate(R.layout.app_doc_signs_item, null));
		final EditText et = (EditText) row.findViewWithTag(msg.id);
		row.findViewById(R.id.btn_idea).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showIdeas(et);
			}
		});
		row.findViewById(R.id.handwring).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// HwActivity gets the directory and file name, so it writes to the same path that
				// onCreate checks on the next visit.
				intent = new Intent(activity, HwActivity.class);
				intent.putExtra("dir", mSignDir);
				intent.putExtra("fileName", msg.id + ".png");
				intent.putExtra("itemId", msg.id);
				startActivityForResult(intent, REQUEST_CODE_HANDWRITE);
			}
		});
		row.findViewById(R.id.has_handwrite).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Previews every handwritten image, not only this row's, and passes this row's id
				// as currentSignId.
				ArrayList<ImagePriviewBean> images = new ArrayList<ImagePriviewBean>();
				for (Map.Entry<String, String> e : mHandwrites.entrySet()) {
					images.add(new ImagePriviewBean(e.getKey(), e.getValue(), true));
				}
				intent = new Intent(activity, ImagePreviewActivity.class);
				intent.putParcelableArrayListExtra("imageList", images);
				intent.putExtra("currentSignId", msg.id);
				startActivity(intent);
			}
		});
		mRows.put(msg.id, row);
		((LinearLayout) findViewById(R.id.layout_doc)).addView(row, LP_FW);
	}

	private void showHandwrite(String id, String path) {
		// The LinkedHashMap keeps insertion order, so the preview lists images in the order they
		// were first written.
		mHandwrites.put(id, path);
		mRows.get(id).findViewById(R.id.has_handwrite).setVisibility(View.VISIBLE);
	}

	/** 去掉一条意见的手写签批 (保存时未写任何内容) */
	public void clearWriteState(String type) {
		// Deleting the PNG as well means the next onCreate will not restore this handwriting.
		mHandwrites.remove(type);
		new File(mSignDir, type + ".png").delete();
		mRows.get(type).findViewById(R.id.has_handwrite).setVisibility(View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_HANDWRITE && resultCode == RESULT_OK) {
			String path = data.getStringExtra("handwritePath");
			// A blank handwritePath means the handwriting was saved with nothing on it.
			if (StringHelper.isBlank(path)) {
				clearWriteState(data.getStringExtra("id"));
			} else {
				showHandwrite(data.getStringExtra("id"), path);
			}
		}
	}

	public void forClick(View v) {
		if (v.getId() != R.id.btn_save) {
			return;
		}
		// Texts are copied into mSignList before the check, so even a rejected save keeps what was
		// typed. Saving needs at least one handwriting or one non-blank text.
		boolean signed = !mHandwrites.isEmpty();
		for (SignMsg msg : mSignList) {
			msg.msgContent = ((EditText) mRows.get(msg.id).findViewWithTag(msg.id)).getText().toString();
			signed |= !StringHelper.isBlank(msg.msgContent);
		}
		if (!signed) {
			showToast(activity, "请您先填写签批意见!", Constants.TOAST_TYPE.INFO, 0);
			return;
		}
		intent = new Intent();
		intent.putExtra("path", mSignDir);
		if (!mHandwrites.isEmpty()) {
			HashMap<String, String> images = new HashMap<String, String>();
			try {
				// If encoding throws, images keeps only the entries encoded before the failure and
				// is still returned.
				for (Map.Entry<String, String> e : mHandwrites.entrySet()) {
					images.put(e.getKey(), FileHelper.encodeBase64File(new File(e.getValue())));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			intent.putExtra("signImageMap", images);
		}
		// RESULT_OK is -1 in Android, so 1 is a separate code the caller can tell apart.
		setResult(getIntent().getBooleanExtra("isSubmit", false) ? 1 : RESULT_OK, intent);
		finish();
	}

	/** 常用意见: 点一条填入 et, 可添加 (列表头) 和删除自己的 */
	private void showIdeas(EditText et) {
		View head = LayoutInflater.from(this).inflate(R.layout.app_collaborate_contextmunu_head, null);
		final EditText newIdea = (EditText) head.findViewById(R.id.et_user_idea);
		head.findViewById(R.id.btn_add).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Blank text skips the save and only reloads the list.
				new IdeaTask().execute(newIdea.getText().toString());
				newIdea.setText("");
			}
		});
		ListView list = new ListView(this);
		list.addHeaderView(head);
		// The list starts empty; IdeaTask fills it through refreshActivity once the ideas arrive.
		mIdeaAdapter = new DialogListAdapter(this, new ArrayList<Map<String, String>>(), this, et);
		list.setAdapter(mIdeaAdapter);
		mIdeaDialog = new Dialog(this);
		mIdeaDialog.setTitle("常用意见");
		mIdeaDialog.setContentView(list);
		mIdeaDialog.show();
		// An empty argument makes IdeaTask only fetch.
		new IdeaTask().execute("");
	}

	/**
	 * Closes the ideas dialog; mIdeaDialog must already exist from showIdeas.
	 */
	public void ChangeDialogState() {
		mIdeaDialog.dismiss();
	}

	@SuppressWarnings("unchecked")
	public void refreshActivity(Object obj) {
		mIdeaAdapter.refreashDateSourse((List<Map<String, String>>) obj);
	}

	/** 添加一条常用意见 (参数非空时), 再取我的常用意见 */
	private class IdeaTask extends AsyncTask<String, Integer, List<Map<String, String>>> {
		private String msg = "";

		@SuppressWarnings("unchecked")
		protected List<Map<String, String>> doInBackground(String... content) {
			try {
				// A save happens first only when text was given. A failed save returns null
				// without reloading, and the server message is shown.
				if (!StringHelper.isBlank(content[0])) {
					resInfo = mClient.saveOption(content[0]);
					if (resInfo.getSuccess() != 0) {
						msg = resInfo.getMsg();
						return null;
					}
				}
				// The list is read from IDEAL_LIST of the reply for the current session Cache.SID.
				resInfo = mClient.getOption(Cache.SID);
				if (resInfo.getSuccess() == 0) {
					return resInfo.getList("IDEAL_LIST");
				}
				msg = resInfo.getMsg();
			} catch (Exception e) {
				e.printStackTrace();
				msg = e.getMessage();
			}
			return null;
		}

		/**
		 * null means failure; msg then holds the server or exception message.
		 */
		protected void onPostExecute(List<Map<String, String>> list) {
			if (list != null) {
				refreshActivity(list);
			} else {
				showToast(activity, msg, Constants.TOAST_TYPE.INFO, 0);
			}
		}
	}
}
