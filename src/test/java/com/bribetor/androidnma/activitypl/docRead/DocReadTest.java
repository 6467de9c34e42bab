/*
 * Drives the document-reading screens end to end under Robolectric against the server that
 * OfficeTest runs. The list activity is built from a plain intent. A row click makes the list
 * build the view intent, and that intent is replayed into a separately built view activity.
 * Because the two activities are built apart, the view's result reaches the list only when handed
 * over with receiveResult. waitFor polls through every asynchronous load. One test shrinks the
 * page size through the list.pagesize system property and clears it in finally, so later tests get
 * the normal size.
 */
package com.bribetor.androidnma.activitypl.docRead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.OfficeTest;
import com.bribetor.androidnma.activitypl.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class DocReadTest extends OfficeTest {

	/**
	 * Built afresh by openList in each test; every helper below reads from it, so openList has to
	 * run first.
	 */
	private DocReadListActivity list;

	/** Logs in as admin and opens the list as the office screen will (a plain intent). */
	private void openList() {
		login("admin", "Admin@2024");
		list = Robolectric.buildActivity(DocReadListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), DocReadListActivity.class)).setup().get();
	}

	private boolean listShows(String text) {
		return shows(list.findViewById(android.R.id.list), text);
	}

	/** Clicks the row showing the text and opens the document with the intent the list builds. */
	private DocReadViewActivity openRow(String text) {
		// Rows arrive asynchronously, so without this wait the click loop below could find no
		// child to click.
		waitFor(() -> listShows(text));
		ListView lv = (ListView) list.findViewById(android.R.id.list);
		// Only laid-out children are scanned, and every child showing the text is clicked;
		// peekNextStartedActivity below then takes the first intent queued.
		for (int i = 0; i < lv.getChildCount(); i++) {
			if (shows(lv.getChildAt(i), text)) {
				// getPositionForView maps the child back to its adapter position, so the list's
				// item handler sees the position of the row that was clicked.
				lv.performItemClick(lv.getChildAt(i), lv.getPositionForView(lv.getChildAt(i)), 0);
			}
		}
		// Peeking leaves the intent queued; readingOneShowsItAndCountsItRead later removes it with
		// getNextStartedActivity and uses it as the request intent for receiveResult.
		DocReadViewActivity view = Robolectric.buildActivity(DocReadViewActivity.class,
				shadowOf(list).peekNextStartedActivity()).setup().get();
		// The detail layout only turns visible once the document has loaded, so callers can assert
		// on its text straight away.
		waitFor(() -> view.findViewById(R.id.layout_doc).getVisibility() == View.VISIBLE);
		return view;
	}

	@Test
	public void listsTheDocumentsToReadAndReadWithSearch() {
		openList();
		waitFor(() -> listShows("关于做好汛期安全工作的通知"));
		assertTrue(listShows("第一季度财务情况报告"));
		// The first tab lists only some documents: these two stay hidden until the btn_sended tab
		// is chosen.
		assertFalse(listShows("信息中心机房巡检记录"));
		assertFalse(listShows("关于调整办公用房的通知"));
		EditText search = (EditText) list.findViewById(R.id.common_search_et);
		// The search field gets focus as a tap would give it, before text is typed and the search
		// button is clicked.
		shadowOf(list).setCurrentFocus(search);
		search.setText("财务");
		list.findViewById(R.id.common_search_tv).performClick();
		// Both conditions are awaited because the filtered result replaces the whole list, not
		// just adds to it.
		waitFor(() -> listShows("第一季度财务情况报告") && !listShows("关于做好汛期安全工作的通知"));
		list.findViewById(R.id.btn_sended).performClick();
		waitFor(() -> listShows("关于调整办公用房的通知"));
		assertFalse(listShows("第一季度财务情况报告"));
	}

	@Test
	public void pullingUpAddsTheNextPageBelowTheFirst() {
		// With one row per page the first load holds only the first document, so the second can
		// appear only through a pull-up load.
		System.setProperty("list.pagesize", "1");
		try {
			openList();
			waitFor(() -> listShows("关于做好汛期安全工作的通知"));
			assertFalse(listShows("第一季度财务情况报告"));
			View ptr = list.findViewById(R.id.pull_to_refresh_listview);
			long t = SystemClock.uptimeMillis();
			// A drag from y=200 up to y=20, 180 pixels upward within 20 ms, is sent as down, move,
			// up to the pull-to-refresh view.
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 200, 0));
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 20, 0));
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, 20, 0));
			waitFor(() -> listShows("第一季度财务情况报告"));
			// The first page is still shown, so the next page was appended below it rather than
			// replacing it.
			assertTrue(listShows("关于做好汛期安全工作的通知"));
		} finally {
			System.clearProperty("list.pagesize");
		}
	}

	@Test
	public void readingOneShowsItAndCountsItRead() {
		openList();
		DocReadViewActivity view = openRow("关于做好汛期安全工作的通知");
		assertEquals("收文查看", ((TextView) view.findViewById(R.id.common_top_panel_middle_tv)).getText().toString());
		assertTrue(shows(view.findViewById(R.id.layout_doc), "综字〔2024〕12号"));
		assertFalse(shows(view.findViewById(R.id.layout_doc), "签收人"));
		assertTrue(shows(view.findViewById(R.id.layout_file_list), "汛期值班表.xls"));
		// Opening the document alone must have sent a docReadMark record for document 40001.
		assertTrue(server.records("docReadMark").stream().anyMatch(m -> "40001".equals(m.get("DOC_ID"))));
		view.findViewById(R.id.ivback).performClick();
		waitFor(view::isFinishing);
		// The request intent is the one openRow left queued; the result code comes from the
		// finished view.
		shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivity(), shadowOf(view).getResultCode(), null);
		// Once the result arrives the list reloads: the read document leaves this tab and turns up
		// under btn_sended.
		waitFor(() -> !listShows("关于做好汛期安全工作的通知"));
		list.findViewById(R.id.btn_sended).performClick();
		waitFor(() -> listShows("关于做好汛期安全工作的通知"));
	}

	@Test
	public void theBodyOpensInTheContentScreen() {
		openList();
		DocReadViewActivity view = openRow("关于做好汛期安全工作的通知");
		view.findViewById(R.id.btn_content).performClick();
		Intent intent = shadowOf(view).getNextStartedActivity();
		assertEquals(DocReadContentActivity.class.getName(), intent.getComponent().getClassName());
		Activity content = Robolectric.buildActivity(DocReadContentActivity.class, intent).setup().get();
		assertEquals("正文", ((TextView) content.findViewById(R.id.top_title)).getText().toString());
		// The body is loaded straight into the WebView from the server's content_download path
		// with the body's file id.
		assertEquals(server.url() + "/resources/doc/content_download?fileId=41001",
				shadowOf((WebView) content.findViewById(R.id.wv_content)).getLastLoadedUrl());
	}

	@Test
	public void aDocumentWithoutABodySaysSo() {
		openList();
		DocReadViewActivity view = openRow("第一季度财务情况报告");
		assertEquals("发文查看", ((TextView) view.findViewById(R.id.common_top_panel_middle_tv)).getText().toString());
		view.findViewById(R.id.btn_content).performClick();
		// The toast uses a custom layout, so its text is read from common_toast_tv inside the
		// toast's view.
		assertEquals("暂无正文",
				((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.common_toast_tv)).getText().toString());
	}
}
