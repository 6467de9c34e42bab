/*
 * Drives the notice screens end to end under Robolectric, checking the records the server stores
 * after each step. Each test logs in, seeds notices either through NoticeClient or through the
 * publish form, and then opens NoticeListActivity. From there it builds each next activity by hand
 * from the intent the previous screen recorded. Results are passed back by feeding the finished
 * screen's result code and intent into the starter's receiveResult. The list field always holds
 * the newest list screen, so the row and button helpers must run after an openList.
 */
package com.bribetor.androidnma.activitypl.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.MineActivity;
import com.bribetor.androidnma.activitypl.OfficeTest;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.activitypl.contact.ConDeptSelActivity;
import com.bribetor.androidnma.activitypl.file.FileUploadActivity;
import com.bribetor.androidnma.client.NoticeClient;
import com.bribetor.androidnma.domain.Contact;
import com.bribetor.util.Cache;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class NoticeTest extends OfficeTest {

	/**
	 * Replaced by every openList call. openRow and openAdd read started intents from this screen,
	 * so they act on the list opened most recently.
	 */
	private NoticeListActivity list;

	/** A fresh app process has no notice types cached and no one chosen (Cache is static and outlives a test). */
	@Before
	@After
	public void freshCache() {
		Cache.publishableType = null;
		Cache.hasPublicRight = 0;
		// Both selection maps are emptied so that people chosen for a custom range in one test are
		// not submitted with a later test's notice.
		Cache.conPersonSel.clear();
		Cache.conUnitSel.clear();
	}

	/** Publishes through the app's client as the logged-in user; returns the stored notice. */
	private Map<String, Object> publish(String type, String title, String range) throws Exception {
		// The body is the title wrapped in a paragraph with 正文 appended. For example, "消防演练通知"
		// becomes "<p>消防演练通知正文</p>", which readsANoticeAndTheListMarksItRead finds in the WebView.
		// A success code of 0 is required here, while the refused second audit returns 1.
		assertEquals(0, new NoticeClient().noticeAdd("", title, type, range, "", "", "00B", "", "<p>" + title + "正文</p>", "", "0")
				.getSuccess());
		// The last record in the server's list is taken as the one this call has just added.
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
		// The adapter holds two entries besides the notices, so subtracting 2 gives the notice
		// count. A full first page of ten notices reports 12 here and returns 10.
		return ((ListView) list.findViewById(android.R.id.list)).getAdapter().getCount() - 2;
	}

	private boolean listShows(String text) {
		return shows(list.findViewById(android.R.id.list), text);
	}

	/** Clicks the row showing the text and opens the notice with the intent the list builds. */
	private NoticeViewActivity openRow(String text) {
		// Only rows attached as ListView children are searched, so the wait first makes sure the
		// row has been laid out. getPositionForView turns the child back into its adapter
		// position, which the item click needs.
		waitFor(() -> listShows(text));
		ListView lv = (ListView) list.findViewById(android.R.id.list);
		for (int i = 0; i < lv.getChildCount(); i++) {
			View row = lv.getChildAt(i);
			if (shows(row, text)) {
				int pos = lv.getPositionForView(row);
				lv.performItemClick(row, pos, lv.getItemIdAtPosition(pos));
			}
		}
		// peek leaves the list's start intent queued. The first test later pops the publish
		// screen's intent with getNextStartedActivity so that its result can be passed back
		// against it.
		NoticeViewActivity view = Robolectric.buildActivity(NoticeViewActivity.class,
				shadowOf(list).peekNextStartedActivity()).setup().get();
		// The title only appears once the notice detail has loaded, so later asserts on the view
		// see real data.
		waitFor(() -> shows(view.findViewById(R.id.noitce_view_title), text));
		return view;
	}

	private static void touch(View v) {
		// Sends a raw down/up pair at (1,1), inside the view, with the same timestamp. This
		// reaches touch listeners that a performClick would bypass.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Opens the publish screen from the list's top button and waits for its types. */
	private NoticeAddActivity openAdd(String type) {
		// The waited label is the spinner's hint while nothing is chosen, or the type already
		// selected in the list. publishingChecksTheFormAndTheRightToTheType relies on the second
		// case.
		list.findViewById(R.id.common_top_panel_right_btn).performClick();
		NoticeAddActivity add = Robolectric.buildActivity(NoticeAddActivity.class, shadowOf(list).peekNextStartedActivity())
				.setup().get();
		waitFor(() -> shows(add.findViewById(R.id.notice_publish_type_ed_fl), type));
		return add;
	}

	private static void choose(Spinner spinner, String item) {
		// Every position whose label matches is selected in turn, so the last match stays
		// selected. If no label matches, the selection never changes and the wait below cannot be
		// met.
		for (int i = 0; i < spinner.getCount(); i++) {
			if (spinner.getItemAtPosition(i).toString().equals(item)) {
				spinner.setSelection(i);
			}
		}
		waitFor(() -> spinner.getSelectedItem().toString().equals(item));
	}

	/**
	 * For the admin login the type spinner offers four entries. Choosing 工作通知 with range 本部门
	 * stores BULLETIN_TYPE 1101 and SCOPE_STATE 1. The file uploaded while writing shares the
	 * notice's OBJECT_ID, which is how the attachment is tied to the notice.
	 */
	@Test
	public void publishesANoticeWithAnAttachmentAndSeesItListed() throws Exception {
		login("admin", "Admin@2024");
		openList();
		NoticeAddActivity add = openAdd("请选择发布类型");
		Spinner types = (Spinner) add.findViewById(R.id.notice_publish_type);
		assertEquals(4, types.getCount());
		choose(types, "工作通知");
		waitFor(() -> shows(add.findViewById(R.id.notice_publish_type_ed_fl), "工作通知"));
		choose((Spinner) add.findViewById(R.id.notice_range_spinner), "本部门");
		((EditText) add.findViewById(R.id.meeting_apply_proposer)).setText("安全生产月活动");
		((EditText) add.findViewById(R.id.meeting_apply_contains)).setText("请各部门组织学习");
		((CheckBox) add.findViewById(R.id.notice_add_send_sms)).setChecked(false);

		// the type allows attachments: "选择本地文件" uploads one under the notice's object
		Files.write(new File(Environment.getExternalStorageDirectory(), "活动方案.txt").toPath(),
				"方案".getBytes(StandardCharsets.UTF_8));
		// The click registers the field for the attachment menu. The item with id Menu.FIRST + 2
		// is then handed straight to onContextItemSelected, and the screen answers by starting
		// FileUploadActivity, whose intent is popped next.
		add.findViewById(R.id.notice_add_txt).performClick();
		add.onContextItemSelected(new RoboMenuItem(Menu.FIRST + 2));
		Intent start = shadowOf(add).getNextStartedActivity();
		FileUploadActivity upload = Robolectric.buildActivity(FileUploadActivity.class, start).setup().get();
		ListView files = (ListView) upload.findViewById(R.id.list);
		// getView builds each row outside the layout, so files beyond the visible part of the list
		// are still found and clicked by position.
		for (int i = 0; i < files.getCount(); i++) {
			View row = files.getAdapter().getView(i, null, files);
			if (shows(row, "活动方案.txt")) {
				files.performItemClick(row, i, i);
			}
		}
		upload.findViewById(R.id.common_top_panel_right_btn).performClick();
		waitFor(upload::isFinishing);
		// The original start intent is passed back with the upload's result, so the add screen's
		// result handling matches the request it made.
		shadowOf(add).receiveResult(start, Activity.RESULT_OK, shadowOf(upload).getResultIntent());
		assertTrue(shows(add.findViewById(R.id.file_contains), "活动方案.txt"));

		add.findViewById(R.id.notice_submit).performClick();
		waitFor(add::isFinishing);
		// Only this notice exists, so index 0 is the one just submitted.
		Map<String, Object> n = server.records("notice").get(0);
		assertEquals("1101", n.get("BULLETIN_TYPE"));
		assertEquals("1", n.get("SCOPE_STATE"));
		assertEquals("00B", n.get("SMS_KEY"));
		assertEquals("1", n.get("PUSHMESSAGE_KEY"));
		assertEquals(server.records("file").get(0).get("OBJECT_ID"), n.get("OBJECT_ID"));

		// back in the list, the type published to is shown with the new notice
		shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivity(), shadowOf(add).getResultCode(),
				shadowOf(add).getResultIntent());
		waitFor(() -> listShows("安全生产月活动"));
		// Position 1 rather than the first entry shows that the list switched to the type the
		// notice was published to.
		assertEquals(1, ((Spinner) list.findViewById(R.id.notice_list_type_spinner)).getSelectedItemPosition());
		NoticeViewActivity view = openRow("安全生产月活动");
		assertEquals("本部门", text(view, R.id.notice_view_range_content));
		assertTrue(shows(view.findViewById(R.id.file_contains), "活动方案.txt"));
	}

	/**
	 * Choosing 自定义 starts the contact selector. Instead of driving that screen, the test fills
	 * Cache.conPersonSel itself and returns RESULT_OK with no data, so the add screen must read
	 * the choice from the cache.
	 */
	@Test
	public void publishesToChosenPeopleOnly() throws Exception {
		login("admin", "Admin@2024");
		openList();
		NoticeAddActivity add = openAdd("请选择发布类型");
		choose((Spinner) add.findViewById(R.id.notice_publish_type), "工作通知");
		choose((Spinner) add.findViewById(R.id.notice_range_spinner), "自定义");
		// the contact selector hands the chosen people back in Cache.conPersonSel
		Intent sel = shadowOf(add).getNextStartedActivity();
		assertEquals(ConDeptSelActivity.class.getName(), sel.getComponent().getClassName());
		Cache.conPersonSel.clear();
		// The map is keyed by unit id and then user id. One unit holding one contact gives a
		// single name in the range field and USER_IDS "10004".
		Cache.conPersonSel.put("1001", new LinkedHashMap<String, Contact>());
		Cache.conPersonSel.get("1001").put("10004", new Contact(1, "1001", "10004", "", "陈静", "13605140004"));
		shadowOf(add).receiveResult(sel, Activity.RESULT_OK, null);
		assertEquals("陈静", text(add, R.id.notice_range_defin_text));
		((EditText) add.findViewById(R.id.meeting_apply_proposer)).setText("财务报销说明");
		((EditText) add.findViewById(R.id.meeting_apply_contains)).setText("报销单请月底前提交");
		add.findViewById(R.id.notice_submit).performClick();
		waitFor(add::isFinishing);
		assertEquals("10004", server.records("notice").get(0).get("USER_IDS"));

		// A user outside the chosen set does not see the notice. The chosen user sees it, with
		// their own name as its range.
		login("zhangwei", "Zhang@2024");
		openList();
		assertFalse(listShows("财务报销说明"));
		login("chenjing", "Chen@2024");
		openList();
		assertEquals("陈静", text(openRow("财务报销说明"), R.id.notice_view_range_content));
	}

	/**
	 * Submitting an empty form shows the title error first. A user without the right to a type
	 * then has the submission refused with a toast, the type spinner is reloaded with three
	 * entries, and no notice is stored.
	 */
	@Test
	public void publishingChecksTheFormAndTheRightToTheType() throws Exception {
		login("admin", "Admin@2024");
		openList();
		NoticeAddActivity add = openAdd("请选择发布类型");
		add.findViewById(R.id.notice_submit).performClick();
		assertTrue(shows(add.findViewById(R.id.meeting_apply_proposer_fl), "公告标题不能为空!"));
		add.finish();

		// types cached for admin; zhangwei may not publish 人事任免: the server refuses and the types are fetched again
		login("zhangwei", "Zhang@2024");
		openList();
		// Selecting the type in the list makes the publish screen open with that type already
		// chosen, which openAdd waits for.
		choose((Spinner) list.findViewById(R.id.notice_list_type_spinner), "人事任免");
		NoticeAddActivity mine = openAdd("人事任免");
		((EditText) mine.findViewById(R.id.meeting_apply_proposer)).setText("任命通知");
		((EditText) mine.findViewById(R.id.meeting_apply_contains)).setText("任命张三");
		mine.findViewById(R.id.notice_submit).performClick();
		// The count dropping to three shows that the types were fetched again after the refusal,
		// without the refused one.
		waitFor(() -> ((Spinner) mine.findViewById(R.id.notice_publish_type)).getCount() == 3);
		assertEquals("您没有发布“人事任免”的权限，请您选择其他发布类型!",
				((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.common_toast_tv)).getText().toString());
		assertTrue(server.records("notice").isEmpty());
	}

	/**
	 * The Cache reset only runs between tests, not between these two logins. The count of three
	 * after switching user therefore shows that the second user's own types were loaded instead of
	 * the four cached for admin.
	 */
	@Test
	public void aSwitchedUserIsOfferedHisOwnTypes() throws Exception {
		login("admin", "Admin@2024");
		openList();
		assertEquals(4, ((Spinner) openAdd("请选择发布类型").findViewById(R.id.notice_publish_type)).getCount());
		// Mine → 切换用户, then zhangwei, who may not publish 人事任免
		MineActivity mine = Robolectric.buildActivity(MineActivity.class).setup().get();
		mine.findViewById(R.id.mine_switch_user_ll).performClick();
		// Confirms the switch-user dialog.
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
		login("zhangwei", "Zhang@2024");
		openList();
		assertEquals(3, ((Spinner) openAdd("请选择发布类型").findViewById(R.id.notice_publish_type)).getCount());
	}

	/**
	 * Of twelve notices, the twelfth has type 1102 and the rest 1101. The first page lists ten of
	 * them, including 通知12, and the body text is not shown in the list.
	 */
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
		// Scrolls by a full list height, at most 20 times, until the list cannot move further
		// down, so the pull that follows starts at its end.
		for (int i = 0; i < 20 && lv.canScrollVertically(1); i++) {
			lv.scrollListBy(lv.getHeight());
		}
		View ptr = list.findViewById(R.id.pull_to_refresh_listview);
		// The gesture goes down at y=300 and moves up to y=100, dragging 200 pixels upward on the
		// pull-to-refresh container. That pull-up loads the second page, which adds the remaining
		// two notices for 12 rows.
		long t = SystemClock.uptimeMillis();
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 300, 0));
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 100, 0));
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 100, 0));
		waitFor(() -> rows() == 12);

		// the types come with the first page; choosing one lists only its notices
		Spinner types = (Spinner) list.findViewById(R.id.notice_list_type_spinner);
		// Position 2 is 公司公告, and under it only the single 1102 notice is listed.
		assertEquals("公司公告", types.getAdapter().getItem(2));
		types.setSelection(2);
		waitFor(() -> rows() == 1);
		assertTrue(listShows("通知12"));
	}

	/**
	 * Another user's unread notice puts "(1)" after its type in the list spinner. Opening it
	 * stores a noticeRead record and shows a click count of 1. Passing the view's result back
	 * removes the count from the label.
	 */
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

		// Pressing back sets the view's result, which is handed to the list through the start
		// intent the list still has queued.
		view.onBackPressed();
		shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivity(), shadowOf(view).getResultCode(),
				shadowOf(view).getResultIntent());
		waitFor(() -> "工作通知".equals(((Spinner) list.findViewById(R.id.notice_list_type_spinner)).getAdapter().getItem(1)));
	}

	/**
	 * Range 1 is seen by the second user but not by the third, while range 2, shown as 本单位 in the
	 * read test, reaches both.
	 */
	@Test
	public void theRangeDecidesWhoSeesANotice() throws Exception {
		login("admin", "Admin@2024");
		publish("1101", "办公室与综合部例会", "1");
		publish("1101", "全公司体检安排", "2");
		login("zhangwei", "Zhang@2024");
		openList();
		waitFor(() -> listShows("办公室与综合部例会"));
		login("chenjing", "Chen@2024");
		openList();
		waitFor(() -> listShows("全公司体检安排"));
		assertFalse(listShows("办公室与综合部例会"));
	}

	/**
	 * The comment list starts on its no-data view. Posting a comment finishes both the add screen
	 * and the list beneath it. The add screen starts a fresh list, which shows the comment with
	 * its author's name. Notice comments are stored with BIZ_TYPE 1100.
	 */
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
		// The old list is finished rather than refreshed, so the new one is built from the intent
		// the add screen started.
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
		// The view's bottom bar posts without opening any screen, so the second stored comment is
		// the only sign of success.
		view.findViewById(R.id.nitice_view_bottom_btn).performClick();
		waitFor(() -> server.records("comment").size() == 2);
	}

	/**
	 * A comment of only spaces counts as empty on both paths. The view's bar answers with a toast,
	 * while the add screen shows the error under its field, stays open, and stores nothing.
	 */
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

		// The add screen only needs a noticeId extra. The "x" value never reaches the server,
		// because validation stops first.
		Intent intent = new Intent(view, NoticeCommentAddActivity.class).putExtra("noticeId", "x");
		NoticeCommentAddActivity add = Robolectric.buildActivity(NoticeCommentAddActivity.class, intent).setup().get();
		add.findViewById(R.id.notice_comment_add_btn).performClick();
		assertTrue(shows(add.findViewById(R.id.notice_comment_add_msg_fl), "请输入评论内容!"));
		assertFalse(add.isFinishing());
		assertTrue(server.records("comment").isEmpty());
	}

	/**
	 * A 1102 notice starts with AUDIT 0. While it awaits approval, the single menu entry opens the
	 * audit dialog. Submitting with text sets AUDIT to 1 and stores the text as AUDIT_CONTENT,
	 * which the open view then shows.
	 */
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

	/**
	 * The dialog's middle button rejects the notice: AUDIT becomes 2 and AUDIT_CONTENT gets a
	 * fixed message. After that, a second audit is answered with 1, the auditor's list drops the
	 * notice, and only its sender still sees it, along with the message.
	 */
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
		// Reopens the list while still logged in as admin, so the assertion covers the auditor's
		// view.
		openList();
		assertFalse(listShows("年度考核方案"));
		login("zhangwei", "Zhang@2024");
		openList();
		NoticeViewActivity mine = openRow("年度考核方案");
		assertEquals("审核不通过！", text(mine, R.id.notice_view_audit_content));
	}
}
