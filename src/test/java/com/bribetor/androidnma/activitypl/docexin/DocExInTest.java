/*
 * Tests the received-documents flow: listing with search and paging, viewing a document and its
 * body, signing it in, and refusing it with a reason. List and view activities are built
 * separately, and the intent the list starts is replayed into the view. back() returns the view's
 * result by hand so the list reloads. Each action is checked both in the UI and in the records the
 * test server keeps under docExInSign and docExInRefuse. Those records hold SEND_ID values for the
 * documents.
 */
package com.bribetor.androidnma.activitypl.docexin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.bribetor.androidnma.activitypl.OfficeTest;
import com.bribetor.androidnma.activitypl.R;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class DocExInTest extends OfficeTest {

	/**
	 * Both documents are listed for admin on the first tab; with a page size of 1, CHECK is the
	 * one on the first page.
	 */
	private static final String CHECK = "关于开展安全生产大检查的通知", STATS = "关于报送年度统计数据的函";

	private DocExInListActivity list;

	/** Logs in as admin and opens the list as the office screen will (a plain intent). */
	private void openList() {
		login("admin", "Admin@2024");
		list = Robolectric.buildActivity(DocExInListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), DocExInListActivity.class)).setup().get();
	}

	private ListView rows() {
		return (ListView) list.findViewById(android.R.id.list);
	}

	private boolean listShows(String text) {
		return shows(rows(), text);
	}

	/** Clicks the row showing the text and opens the document with the intent the list builds. */
	private DocExInViewActivity openRow(String text) {
		waitFor(() -> listShows(text));
		ListView lv = rows();
		for (int i = 0; i < lv.getChildCount(); i++) {
			if (shows(lv.getChildAt(i), text)) {
				lv.performItemClick(lv.getChildAt(i), lv.getPositionForView(lv.getChildAt(i)), 0);
			}
		}
		DocExInViewActivity view = Robolectric.buildActivity(DocExInViewActivity.class,
				shadowOf(list).peekNextStartedActivity()).setup().get();
		waitFor(() -> view.findViewById(R.id.layout_doc).getVisibility() == View.VISIBLE);
		return view;
	}

	/** Hands the closed view's result back to the list, which then reloads. */
	private void back(DocExInViewActivity view) {
		// The refuse path finishes the view by itself, so the back button is clicked only while
		// the view is still open.
		if (!view.isFinishing()) {
			view.findViewById(R.id.ivback).performClick();
		}
		waitFor(view::isFinishing);
		// Consumes the view intent openRow left queued and uses it as the request, so the list's
		// result handler runs and reloads.
		shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivity(), shadowOf(view).getResultCode(), null);
	}

	/**
	 * The reason is asked for in an AlertDialog whose field and submit button carry the ids of the
	 * sign-editing layout; the view finishes once the refusal is submitted.
	 */
	private void refuse(DocExInViewActivity view, String reason) {
		view.findViewById(R.id.btn_refuse).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.mine_person_infor_modify_sign_et)).setText(reason);
		dialog.findViewById(R.id.mine_person_infor_modify_submit).performClick();
		waitFor(view::isFinishing);
	}

	@Test
	public void listsTheReceivedDocumentsWithSearch() {
		openList();
		waitFor(() -> listShows(CHECK));
		assertTrue(listShows(STATS));
		// The list's adapter is a HeaderViewListAdapter, so the exact count of 2 is read from the
		// wrapped adapter, which leaves header and footer views out.
		assertEquals(2, ((HeaderViewListAdapter) rows().getAdapter()).getWrappedAdapter().getCount());
		EditText search = (EditText) list.findViewById(R.id.common_search_et);
		shadowOf(list).setCurrentFocus(search);
		search.setText("统计");
		list.findViewById(R.id.common_search_tv).performClick();
		waitFor(() -> listShows(STATS) && !listShows(CHECK));
		list.findViewById(R.id.btn_ex_sended).performClick();
		// The btn_ex_sended tab has nothing yet, so the empty-state view shows instead of rows.
		waitFor(() -> list.findViewById(R.id.listview_nodata).getVisibility() == View.VISIBLE);
	}

	@Test
	public void pullingUpAddsTheNextPageBelowTheFirst() {
		System.setProperty("list.pagesize", "1");
		try {
			openList();
			waitFor(() -> listShows(CHECK));
			assertFalse(listShows(STATS));
			View ptr = list.findViewById(R.id.pull_to_refresh_listview);
			long t = SystemClock.uptimeMillis();
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 200, 0));
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 20, 0));
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, 20, 0));
			waitFor(() -> listShows(STATS));
			assertTrue(listShows(CHECK));
		} finally {
			System.clearProperty("list.pagesize");
		}
	}

	@Test
	public void readsOneAndItsBody() {
		openList();
		DocExInViewActivity view = openRow(CHECK);
		assertTrue(shows(view.findViewById(R.id.layout_doc), "市应急管理局"));
		assertFalse(shows(view.findViewById(R.id.layout_doc), "公文种类"));
		view.findViewById(R.id.btn_content).performClick();
		Intent intent = shadowOf(view).getNextStartedActivity();
		Activity content = Robolectric.buildActivity(DocExInContentActivity.class, intent).setup().get();
		// The body loads from content_download with this document's own body file id, 45001.
		assertEquals(server.url() + "/resources/doc/content_download?fileId=45001",
				shadowOf((WebView) content.findViewById(R.id.wv_content)).getLastLoadedUrl());
	}

	@Test
	public void signsOneIn() {
		openList();
		DocExInViewActivity view = openRow(CHECK);
		view.findViewById(R.id.btn_singer).performClick();
		// Signing goes through the server asynchronously; the success toast is awaited before the
		// record is read.
		waitFor(() -> "公文签收成功".equals(toast()));
		assertEquals("43001", server.records("docExInSign").get(0).get("SEND_ID"));
		// A second tap is answered on the spot with the already-signed toast, and the record count
		// of 1 shows that nothing was sent again.
		view.findViewById(R.id.btn_singer).performClick();
		assertEquals("该公文已经签收", toast());
		assertEquals(1, server.records("docExInSign").size());
		back(view);
		// After the reload the signed document leaves the first tab and appears under
		// btn_ex_sended.
		waitFor(() -> !listShows(CHECK));
		list.findViewById(R.id.btn_ex_sended).performClick();
		waitFor(() -> listShows(CHECK));
	}

	@Test
	public void refusesOneWithAReasonAndItLeavesTheList() {
		openList();
		DocExInViewActivity view = openRow(STATS);
		refuse(view, "非本单位办理事项");
		assertEquals("公文拒签成功！", toast());
		List<Map<String, Object>> refused = server.records("docExInRefuse");
		assertEquals("43002", refused.get(0).get("SEND_ID"));
		assertEquals("非本单位办理事项", refused.get(0).get("MSGCONTENT"));
		back(view);
		waitFor(() -> !listShows(STATS));
		list.findViewById(R.id.btn_ex_sended).performClick();
		// A refused document is in neither tab: btn_ex_sended stays empty.
		waitFor(() -> list.findViewById(R.id.listview_nodata).getVisibility() == View.VISIBLE);
	}

	@Test
	public void refusingWithNoReasonSendsTheCodesMessage() {
		openList();
		refuse(openRow(STATS), "");
		// An empty reason still reaches the server, as this fixed message in MSGCONTENT.
		assertEquals("客户未添加拒签理由！", server.records("docExInRefuse").get(0).get("MSGCONTENT"));
	}
}
