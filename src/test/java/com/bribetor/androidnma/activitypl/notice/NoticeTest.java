package com.bribetor.androidnma.activitypl.notice;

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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.OfficeTest;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.client.NoticeClient;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class NoticeTest extends OfficeTest {

	private NoticeListActivity list;

	/** Publishes through the app's client as the logged-in user; returns the stored notice. */
	private Map<String, Object> publish(String type, String title, String range) throws Exception {
		assertEquals(0, new NoticeClient().noticeAdd("", title, type, range, "", "", "00B", "", "<p>" + title + "正文</p>", "", "0")
				.getSuccess());
		List<Map<String, Object>> notices = server.records("notice");
		return notices.get(notices.size() - 1);
	}

	/** Opens the notice list as the navigation will for type 1100 (a plain intent). */
	private void openList() {
		list = Robolectric.buildActivity(NoticeListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), NoticeListActivity.class)).setup().get();
		// loaded once the first page has brought the types
		waitFor(() -> ((Spinner) list.findViewById(R.id.notice_list_type_spinner)).getCount() == 4);
	}

	private int rows() {
		return ((ListView) list.findViewById(android.R.id.list)).getAdapter().getCount() - 2;
	}

	private boolean listShows(String text) {
		return shows(list.findViewById(android.R.id.list), text);
	}

	/** Clicks the row showing the text and opens the notice with the intent the list builds. */
	private NoticeViewActivity openRow(String text) {
		waitFor(() -> listShows(text));
		ListView lv = (ListView) list.findViewById(android.R.id.list);
		for (int i = 0; i < lv.getChildCount(); i++) {
			View row = lv.getChildAt(i);
			if (shows(row, text)) {
				int pos = lv.getPositionForView(row);
				lv.performItemClick(row, pos, lv.getItemIdAtPosition(pos));
			}
		}
		NoticeViewActivity view = Robolectric.buildActivity(NoticeViewActivity.class,
				shadowOf(list).peekNextStartedActivity()).setup().get();
		waitFor(() -> shows(view.findViewById(R.id.noitce_view_title), text));
		return view;
	}

	private static void touch(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void listsNoticesPageByPageAndByType() throws Exception {
		login("admin", "Admin@2024");
		for (int i = 1; i <= 12; i++) {
			publish(i == 12 ? "1102" : "1101", "通知" + i, "2");
		}
		openList();
		waitFor(() -> rows() == 10);
		assertTrue(listShows("通知12"));
		assertFalse(listShows("通知2正文"));
		// pulled up at the end of the list: the second page is added
		ListView lv = (ListView) list.findViewById(android.R.id.list);
		for (int i = 0; i < 20 && lv.canScrollVertically(1); i++) {
			lv.scrollListBy(lv.getHeight());
		}
		View ptr = list.findViewById(R.id.pull_to_refresh_listview);
		long t = SystemClock.uptimeMillis();
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 300, 0));
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 100, 0));
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 100, 0));
		waitFor(() -> rows() == 12);

		// the types come with the first page; choosing one lists only its notices
		Spinner types = (Spinner) list.findViewById(R.id.notice_list_type_spinner);
		assertEquals("公司公告", types.getAdapter().getItem(2));
		types.setSelection(2);
		waitFor(() -> rows() == 1);
		assertTrue(listShows("通知12"));
	}

	@Test
	public void readsANoticeAndTheListMarksItRead() throws Exception {
		login("zhangwei", "Zhang@2024");
		Map<String, Object> n = publish("1101", "五一放假安排", "2");
		login("admin", "Admin@2024");
		openList();
		assertEquals("工作通知(1)", ((Spinner) list.findViewById(R.id.notice_list_type_spinner)).getAdapter().getItem(1));
		NoticeViewActivity view = openRow("五一放假安排");
		assertEquals("张伟", text(view, R.id.notice_view_issue_content));
		assertEquals("本单位", text(view, R.id.notice_view_range_content));
		assertEquals("1", text(view, R.id.notice_view_click_time));
		assertTrue(shadowOf((android.webkit.WebView) view.findViewById(R.id.notice_view_content)).getLastLoadDataWithBaseURL().data
				.contains("<p>五一放假安排正文</p>"));
		assertEquals("工作通知", text(view, R.id.common_top_panel_middle_tv));
		assertEquals(n.get("BULLETIN_ID"), server.records("noticeRead").get(0).get("BULLETIN_ID"));

		view.onBackPressed();
		shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivity(), shadowOf(view).getResultCode(),
				shadowOf(view).getResultIntent());
		waitFor(() -> "工作通知".equals(((Spinner) list.findViewById(R.id.notice_list_type_spinner)).getAdapter().getItem(1)));
	}

	@Test
	public void commentsOnANoticeAndSeesTheCommentList() throws Exception {
		login("admin", "Admin@2024");
		publish("1101", "消防演练通知", "2");
		openList();
		NoticeViewActivity view = openRow("消防演练通知");
		// one menu entry (comment): the top button opens the comment list at once
		touch(view.findViewById(R.id.common_top_panel_right_btn));
		NoticeCommentListActivity comments = Robolectric.buildActivity(NoticeCommentListActivity.class,
				shadowOf(view).getNextStartedActivity()).setup().get();
		waitFor(() -> comments.findViewById(R.id.listview_nodata).getVisibility() == View.VISIBLE);
		touch(comments.findViewById(R.id.common_top_panel_right_btn));
		NoticeCommentAddActivity add = Robolectric.buildActivity(NoticeCommentAddActivity.class,
				shadowOf(comments).getNextStartedActivity()).setup().get();
		((EditText) add.findViewById(R.id.notice_comment_add_msg)).setText("收到, 按时参加");
		add.findViewById(R.id.notice_comment_add_btn).performClick();
		waitFor(add::isFinishing);
		assertTrue(comments.isFinishing());
		Map<String, Object> c = server.records("comment").get(0);
		assertEquals("收到, 按时参加", c.get("COMMON_CONTENT"));
		assertEquals("1100", c.get("BIZ_TYPE"));

		NoticeCommentListActivity again = Robolectric.buildActivity(NoticeCommentListActivity.class,
				shadowOf(add).getNextStartedActivity()).setup().get();
		waitFor(() -> shows(again.findViewById(android.R.id.list), "收到, 按时参加"));
		assertTrue(shows(again.findViewById(android.R.id.list), "王建国"));

		// the view's own comment bar posts to the same list
		((EditText) view.findViewById(R.id.nitice_view_bottom_edt)).setText("已安排");
		view.findViewById(R.id.nitice_view_bottom_btn).performClick();
		waitFor(() -> server.records("comment").size() == 2);
	}

	@Test
	public void blankCommentIsRefusedWithTheCodesMessage() throws Exception {
		login("admin", "Admin@2024");
		publish("1101", "消防演练通知", "2");
		openList();
		NoticeViewActivity view = openRow("消防演练通知");
		((EditText) view.findViewById(R.id.nitice_view_bottom_edt)).setText("   ");
		view.findViewById(R.id.nitice_view_bottom_btn).performClick();
		assertEquals("请输入评论内容!", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.common_toast_tv))
				.getText().toString());

		Intent intent = new Intent(view, NoticeCommentAddActivity.class).putExtra("noticeId", "x");
		NoticeCommentAddActivity add = Robolectric.buildActivity(NoticeCommentAddActivity.class, intent).setup().get();
		add.findViewById(R.id.notice_comment_add_btn).performClick();
		assertTrue(shows(add.findViewById(R.id.notice_comment_add_msg_fl), "请输入评论内容!"));
		assertFalse(add.isFinishing());
		assertTrue(server.records("comment").isEmpty());
	}

	@Test
	public void approvesANoticeAwaitingApproval() throws Exception {
		login("zhangwei", "Zhang@2024");
		Map<String, Object> n = publish("1102", "年度考核方案", "2");
		assertEquals("0", n.get("AUDIT"));
		login("admin", "Admin@2024");
		openList();
		NoticeViewActivity view = openRow("年度考核方案");
		// awaiting approval there is no comment bar, and the one menu entry is the audit
		assertEquals(View.GONE, view.findViewById(R.id.nitice_view_bottom_ll).getVisibility());
		touch(view.findViewById(R.id.common_top_panel_right_btn));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.mine_person_infor_modify_sign_et)).setText("同意发布");
		dialog.findViewById(R.id.mine_person_infor_modify_submit).performClick();
		waitFor(() -> "1".equals(server.records("notice").get(0).get("AUDIT")));
		assertEquals("同意发布", server.records("notice").get(0).get("AUDIT_CONTENT"));
		waitFor(() -> "同意发布".equals(text(view, R.id.notice_view_audit_content)));
	}

	@Test
	public void returnedNoticeGoesBackToItsSenderOnly() throws Exception {
		login("zhangwei", "Zhang@2024");
		publish("1102", "年度考核方案", "2");
		login("admin", "Admin@2024");
		openList();
		NoticeViewActivity view = openRow("年度考核方案");
		touch(view.findViewById(R.id.common_top_panel_right_btn));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.findViewById(R.id.mine_person_infor_modify_middle).performClick();
		waitFor(() -> "2".equals(server.records("notice").get(0).get("AUDIT")));
		assertEquals("审核不通过！", server.records("notice").get(0).get("AUDIT_CONTENT"));
		// a second audit is refused, and the auditor no longer sees it
		assertEquals(1, new NoticeClient().submitAudit((String) server.records("notice").get(0).get("BULLETIN_ID"), "", "1")
				.getSuccess());
		openList();
		assertFalse(listShows("年度考核方案"));
		login("zhangwei", "Zhang@2024");
		openList();
		NoticeViewActivity mine = openRow("年度考核方案");
		assertEquals("审核不通过！", text(mine, R.id.notice_view_audit_content));
	}
}
