package com.bribetor.androidnma.activitypl.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.OfficeTest;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.util.Cache;
import com.bribetor.util.Constants;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class DocTest extends OfficeTest {

	private static String lastToast() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.common_toast_tv)).getText().toString();
	}

	/** The document as DocListActivity.open opens a row of the handled or finished tab. */
	private DocViewActivity view(String docId, String taskId, String title, String type) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DocViewActivity.class);
		intent.putExtra("taskId", taskId);
		intent.putExtra("docId", docId);
		intent.putExtra("docTitle", title);
		intent.putExtra("docKind", Constants.DOC_KIND_IN);
		intent.putExtra("docType", type);
		intent.putExtra("username", "李娜");
		intent.putExtra("time", "2024-05-10 08:30");
		DocViewActivity view = Robolectric.buildActivity(DocViewActivity.class, intent).setup().get();
		waitFor(() -> view.findViewById(R.id.layout_doc).getVisibility() == View.VISIBLE);
		return view;
	}

	@Test
	public void readsAHandledDocumentAndOpensItsBody() {
		login("admin", "Admin@2024");
		DocViewActivity view = view("50004", "52008", "关于加强办公用品管理的通知", Constants.DOC_TYPE_SENDED);
		assertEquals("收文查看", ((TextView) view.findViewById(R.id.common_top_panel_middle_tv)).getText().toString());
		View fields = view.findViewById(R.id.layout_doc);
		assertTrue(shows(fields, "机管〔2024〕8号"));
		assertFalse(shows(fields, "签收人") || shows(fields, "秘密"));
		assertTrue(shows(view.findViewById(R.id.layout_file_list), "办公用品领用登记表.xls"));
		view.findViewById(R.id.btn_content).performClick();
		Intent intent = shadowOf(view).getNextStartedActivity();
		Activity content = Robolectric.buildActivity(DocContentActivity.class, intent).setup().get();
		assertEquals(server.url() + "/resources/doc/content_download?fileId=51003",
				shadowOf((WebView) content.findViewById(R.id.wv_content)).getLastLoadedUrl());
	}

	@Test
	public void showsTheFlowAndTheOpinions() {
		login("admin", "Admin@2024");
		DocViewActivity view = view("50004", "52008", "关于加强办公用品管理的通知", Constants.DOC_TYPE_SENDED);
		view.findViewById(R.id.btn_flows).performClick();
		Activity flows = Robolectric.buildActivity(DocFlowsActivity.class, shadowOf(view).getNextStartedActivity()).setup().get();
		View steps = flows.findViewById(R.id.layout_doc);
		waitFor(() -> shows(steps, "领导批示"));
		assertTrue(shows(steps, "登记") && shows(steps, "拟办") && shows(steps, "办理中") && shows(steps, "张伟"));
		view.findViewById(R.id.btn_option).performClick();
		Activity options = Robolectric.buildActivity(DocOptionActivity.class, shadowOf(view).getNextStartedActivity()).setup().get();
		waitFor(() -> shows(options.findViewById(R.id.layout_doc), "请张部长批示"));
		assertTrue(shows(options.findViewById(R.id.layout_doc), "王建国"));
		assertEquals(View.GONE, options.findViewById(R.id.ivhand_sign).getVisibility());
	}

	@Test
	public void rollsBackToAnEarlierStep() {
		login("admin", "Admin@2024");
		Cache.ls2.clear();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DocRollbackActivity.class);
		intent.putExtra("docId", "50001");
		intent.putExtra("docKind", Constants.DOC_KIND_IN);
		intent.putExtra("taskId", "52002");
		intent.putExtra("workflowId", "53001");
		DocRollbackActivity back = Robolectric.buildActivity(DocRollbackActivity.class, intent).setup().get();
		waitFor(() -> shows(back.findViewById(R.id.layout_doc), "办理环节 ：登记"));
		assertEquals("拟办", ((TextView) back.findViewById(R.id.tv_name)).getText().toString());
		back.findViewById(R.id.et_users).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(back).getNextStartedActivityForResult();
		DocSelectUserActivity sel = Robolectric.buildActivity(DocSelectUserActivity.class, pick.intent).setup().get();
		ListView list = (ListView) sel.findViewById(R.id.doc_list);
		shadowOf(list).populateItems();
		list.getChildAt(0).findViewById(R.id.cb_state).performClick();
		sel.findViewById(R.id.common_top_panel_right_btn).performClick();
		shadowOf(back).receiveResult(pick.intent, shadowOf(sel).getResultCode(), shadowOf(sel).getResultIntent());
		assertEquals("李娜,", ((EditText) back.findViewById(R.id.et_users)).getText().toString());
		((EditText) back.findViewById(R.id.et_sign)).setText("请补登来文日期");
		back.findViewById(R.id.btn_rollback).performClick();
		waitFor(back::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(back).getResultCode());
		Map<String, Object> doc = server.records("doc").stream().filter(d -> "50001".equals(d.get("DOC_ID"))).findFirst().get();
		List<Map<String, Object>> tasks = (List<Map<String, Object>>) doc.get("TASKS");
		Map<String, Object> last = tasks.get(tasks.size() - 1);
		assertEquals("10005", last.get("USER_ID"));
		assertEquals("A1", last.get("ACTIVITY_CODE"));
		assertEquals("52002", last.get("BACK_TASK"));
	}

	@Test
	public void aChosenStepNeedsAHandler() {
		login("admin", "Admin@2024");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DocDealSelectActivity.class);
		intent.putExtra("docId", "50001");
		intent.putExtra("taskId", "52002");
		intent.putExtra("workflowId", "53001");
		intent.putExtra("isBack", "false");
		intent.putExtra("chooseState", "false");
		intent.putExtra("splitType", "XOR");
		intent.putExtra("mDocKind", Constants.DOC_KIND_IN);
		DocDealSelectActivity sel = Robolectric.buildActivity(DocDealSelectActivity.class, intent).setup().get();
		waitFor(() -> shows(sel.findViewById(R.id.layout_doc), "办理环节 ：部门承办"));
		sel.findViewById(R.id.btn_save).performClick();
		assertEquals("请选择提交的办理环节!", lastToast());
		((android.view.ViewGroup) sel.findViewById(R.id.layout_doc)).getChildAt(1).findViewById(R.id.cb_activity).performClick();
		sel.findViewById(R.id.btn_save).performClick();
		assertEquals("请选择办理环节的办理人!", lastToast());
	}
}
