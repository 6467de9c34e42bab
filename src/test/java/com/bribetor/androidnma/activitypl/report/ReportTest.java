/*
 * Exercises the report screens end to end under Robolectric: reports are written, listed by kind
 * and tab, read, checked, commented on and deleted. Reports are seeded with ReportClient, or
 * written through ReportAddActivity after picking a checker in the contact selector.
 * ReportListActivity shows its pages inside a ViewPager, so text lookups search every page's
 * ListView. Two bottom popup menus switch between one's own reports and those sent to one. Every
 * next screen is built from the intent the previous one recorded, and back passes results up by
 * hand.
 */
package com.bribetor.androidnma.activitypl.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.activitypl.contact.ConDeptSelActivity;
import com.bribetor.androidnma.activitypl.contact.ContactTestBase;
import com.bribetor.androidnma.activitypl.file.FileUploadActivity;
import com.bribetor.androidnma.client.ReportClient;
import com.bribetor.util.Cache;
import com.bribetor.util.TimeHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Reports; the address book is downloaded (ContactTestBase.openContacts) where a checker is chosen. */
public class ReportTest extends ContactTestBase {

	/**
	 * Replaced by each openList call. openRow, menu and openAdd all act on this screen.
	 */
	private ReportListActivity list;

	/** A fresh app holds no chosen people (Cache is static: an earlier test's choice stays there). */
	@Before
	public void noChoiceYet() {
		Cache.conPersonSel.clear();
		Cache.conUnitSel.clear();
	}

	/** Sends (state "0") or keeps as a draft (state "1") a report through the app's client, as the one logged in. */
	private static void post(String title, String type, String state, String details) throws Exception {
		// Every posted report names checker id 10001, so the admin login finds reports posted by
		// others under the to-me menu. The content is the title followed by 的内容, and details is
		// passed on unchanged as the detail rows.
		new ReportClient().addReport("", title, type, state, "", "", "", "10001", "王建国", "", "", title + "的内容", details,
				"", "0", "0");
	}

	/** Opens the list as the main screen will (a plain intent): my sent day reports. */
	private void openList() {
		list = Robolectric.buildActivity(ReportListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ReportListActivity.class)).setup().get();
	}

	private boolean listShows(String text) {
		// Runs the main looper's queued tasks before searching, so a page loaded since the last
		// check is already laid out.
		shadowOf(Looper.getMainLooper()).idle();
		return rows(text) != null;
	}

	/** The shown page's rows that hold the text, or null. */
	private ListView rows(String text) {
		// Checks every page the pager holds as a child, in child order, and returns the first
		// ListView that shows the text.
		ViewPager pager = (ViewPager) list.findViewById(R.id.pager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			ListView lv = (ListView) pager.getChildAt(i).findViewById(android.R.id.list);
			if (shows(lv, text)) {
				return lv;
			}
		}
		return null;
	}

	/** Picks an item of the bottom-left (mine) or bottom-right (to me) menu. */
	private void menu(int side, int item) {
		// The clicked side opens a popup window, and its list item is clicked by position with a
		// null view. For example, left item 1 opens 草稿箱, while right items 0, 1 and 2 open the
		// reports awaiting one's check, the checked ones, and the ones not yet written.
		list.findViewById(side).performClick();
		ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(android.R.id.list);
		menu.performItemClick(null, item, 0);
	}

	private ReportViewActivity openRow(String title) {
		waitFor(() -> listShows(title));
		// Only laid-out children are searched, which is why the wait in listShows comes first.
		ListView lv = rows(title);
		for (int i = 0; i < lv.getChildCount(); i++) {
			if (shows(lv.getChildAt(i), title)) {
				lv.performItemClick(lv.getChildAt(i), lv.getPositionForView(lv.getChildAt(i)), 0);
			}
		}
		return start(ReportViewActivity.class, list);
	}

	/** Opens the report view's top-right menu and picks an entry. */
	private static void viewMenu(ReportViewActivity view, int entry) {
		view.findViewById(R.id.common_top_panel_right_btn).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(entry).performClick();
	}

	private static <T extends Activity> T start(Class<T> type, Activity from) {
		// peek leaves the intent queued so that back can pop it later and answer it. The class
		// check fails at once if the screen started something else. The wait lets any dialog the
		// new screen shows while loading close before the caller goes on.
		Intent intent = shadowOf(from).peekNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T a = Robolectric.buildActivity(type, intent).setup().get();
		waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
		return a;
	}

	/** Returns the finished screen's result to the one that started it. */
	private static void back(Activity from, Activity to) {
		// from is the starter: its queued start intent is popped and answered with to's result
		// code and result intent.
		shadowOf(from).receiveResult(shadowOf(from).getNextStartedActivity(), shadowOf(to).getResultCode(),
				shadowOf(to).getResultIntent());
	}

	private static void touch(View v) {
		// A down/up pair at time 0 and point (0,0) is enough for a tap on the top buttons.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void set(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** The new-report screen, from the list's add button. */
	private ReportAddActivity openAdd() {
		touch(list.findViewById(R.id.common_top_panel_right_btn));
		return start(ReportAddActivity.class, list);
	}

	/** Picks 张伟 (综合部) in the contact selector that the checker field opens, as a user does. */
	private static void chooseChecker(ReportAddActivity add) {
		// The checker field starts ConDeptSelActivity. The two department rows are clicked in
		// order, each only once it has appeared, to reach the person list. Only the result code is
		// returned, with no data, so the add screen must read the pick from Cache.
		add.findViewById(R.id.py_user).performClick();
		Intent choose = shadowOf(add).getNextStartedActivity();
		ConDeptSelActivity sel = Robolectric.buildActivity(ConDeptSelActivity.class, choose).setup().get();
		ListView people = (ListView) sel.findViewById(R.id.list);
		for (String row : new String[] { "综合部 (4)", "综合部 (2)" }) {
			waitUntil(() -> shows(people, row));
			click(people, row);
		}
		waitUntil(() -> shows(people, "张伟"));
		row(people, "张伟").findViewById(R.id.con_dept_person_sel_checkbox).performClick();
		sel.findViewById(R.id.con_dept_sel_finish).performClick();
		shadowOf(add).receiveResult(choose, shadowOf(sel).getResultCode(), null);
		waitFor(() -> "张伟".equals(text(add, R.id.py_user)));
	}

	private Map<String, Object> saved(ReportAddActivity add) {
		// Saving has to finish the screen and leave exactly one stored report. A form still
		// failing validation, or any extra record, fails here.
		add.findViewById(R.id.report_add_save).performClick();
		waitFor(add::isFinishing);
		List<Map<String, Object>> reports = server.records("report");
		assertEquals(1, reports.size());
		return reports.get(0);
	}

	/**
	 * Eleven day reports, one week report and one draft are posted. The day tab's first page shows
	 * 日报11 with a read count of "已阅 0/1", but not 日报01, the week report or the draft. 日报01 only
	 * appears after the pull loads the second page.
	 */
	@Test
	public void listsTheReportsByKindAndTabWithSearchAndPaging() throws Exception {
		login("admin", "Admin@2024");
		for (int i = 1; i <= 11; i++) {
			post(String.format("日报%02d", i), "0", "0", "");
		}
		post("第二周周报", "1", "0", "");
		post("未发的日报", "0", "1", "");
		openList();
		waitFor(() -> listShows("日报11"));
		assertTrue(listShows("已阅 0/1"));
		assertFalse(listShows("日报01"));
		assertFalse(listShows("第二周周报"));
		assertFalse(listShows("未发的日报"));
		ListView lv11 = rows("日报11");
		for (int i = 0; i < 20 && lv11.canScrollVertically(1); i++) {
			lv11.scrollListBy(200);
		}
		// The pull container is the list's parent. Down at y=300, then move and up at y=100, is a
		// 200-pixel upward drag at the list's end.
		View pull = (View) lv11.getParent();
				pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 300, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 100, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 100, 0));
		// page 2 goes below page 1: 11 reports between the pull indicators
		waitFor(() -> lv11.getCount() == 13);
		// Moving to position 11 brings the last report into the laid-out rows, so its text can be
		// found.
		lv11.setSelection(11);
		waitFor(() -> listShows("日报01"));

		// The week tab shows the week report and no day reports. Switching back to the day tab and
		// searching for 日报05 narrows the list to that one report.
		list.findViewById(R.id.report_list_txt_week).performClick();
		waitFor(() -> listShows("第二周周报") && !listShows("日报01"));
		list.findViewById(R.id.report_list_txt_day).performClick();
		EditText search = (EditText) list.findViewById(R.id.common_search_et);
		shadowOf(list).setCurrentFocus(search);
		search.setText("日报05");
		list.findViewById(R.id.common_search_tv).performClick();
		waitFor(() -> listShows("日报05") && !listShows("日报11"));

		// Left item 1 switches to the drafts, and the title changes to match.
		menu(R.id.report_list_bottom_left_ll, 1);
		waitFor(() -> listShows("未发的日报") && !listShows("日报05"));
		assertEquals("草稿箱", text(list, R.id.common_top_panel_middle_tv));
	}

	/**
	 * Another user's sent week report counts toward the rule shown under the not-written menu: one
	 * of three submitted. The view names the person who submitted and lists the two who have not.
	 */
	@Test
	public void theReportsNotYetWrittenShowWhoHasNotReported() throws Exception {
		login("zhangwei", "Zhang@2024");
		post("本周工作", "1", "0", "");
		login("admin", "Admin@2024");
		openList();
		menu(R.id.report_list_bottom_right_ll, 2);
		list.findViewById(R.id.report_list_txt_week).performClick();
		waitFor(() -> listShows("每周工作汇报"));
		assertEquals("未提交汇报", text(list, R.id.common_top_panel_middle_tv));
		assertTrue(listShows("已交 1  未交 2"));
		ReportViewActivity view = openRow("每周工作汇报");
		View rule = view.findViewById(R.id.report_view_not_write_ll);
		assertTrue(shows(rule, "每周五 18:00"));
		assertEquals("张伟", text(view, R.id.report_view_finisher));
		assertTrue(shows(rule, "陈静,李娜"));
	}

	/**
	 * The add screen opens as a day report dated today. A saved report has STATE 0, the chosen
	 * person's id 10002 as PY_USER_ID, today's START_TIME, and a single detail row.
	 */
	@Test
	public void writingOneWithItsDetailsSendsItToTheChecker() throws Exception {
		openContacts();
		openList();
		ReportAddActivity add = openAdd();
		assertEquals("日汇报", text(add, R.id.report_type));
		assertEquals(TimeHelper.getCurrentDate(), text(add, R.id.report_display_time));
		set(add, R.id.report_title, "今日工作汇报");
		set(add, R.id.report_content, "完成机房巡检");
		chooseChecker(add);
		add.findViewById(R.id.report_add_sub_add).performClick();
		ReportAddDetailActivity detail = start(ReportAddDetailActivity.class, add);
		set(detail, R.id.report_add_detail, "巡检三台服务器");
		set(detail, R.id.report_target, "无故障");
		detail.findViewById(R.id.report_add_detail_btn_ok).performClick();
		// The detail screen's result reaches the add screen, which then shows the edit prompt for
		// the detail it now holds.
		back(add, detail);
		assertTrue(shows(add.findViewById(R.id.report_add_sub_whole_ll), "点击编辑汇报明细信息"));
		Map<String, Object> r = saved(add);
		assertEquals("今日工作汇报", r.get("REPORT_TITLE"));
		assertEquals("0", r.get("STATE"));
		assertEquals("10002", r.get("PY_USER_ID"));
		assertEquals(TimeHelper.getCurrentDate(), r.get("START_TIME"));
		// A single map inside a list is compared by content, so key order plays no part in the
		// equality.
		Map<String, String> row = new LinkedHashMap<String, String>();
		row.put("REPORT_DETAIL", "巡检三台服务器");
		row.put("REPORT_TARGET", "无故障");
		assertEquals(Arrays.asList(row), r.get("REPORT_DETAIL_LIST"));
		back(list, add);
		waitFor(() -> listShows("今日工作汇报"));
	}

	/**
	 * Reopening a detail and cancelling must not drop it: the saved detail list still holds the
	 * text entered first.
	 */
	@Test
	public void aDetailOpenedAndLeftUnchangedIsStillSent() throws Exception {
		openContacts();
		openList();
		ReportAddActivity add = openAdd();
		set(add, R.id.report_title, "今日工作汇报");
		set(add, R.id.report_content, "完成机房巡检");
		chooseChecker(add);
		add.findViewById(R.id.report_add_sub_add).performClick();
		ReportAddDetailActivity detail = start(ReportAddDetailActivity.class, add);
		set(detail, R.id.report_add_detail, "巡检三台服务器");
		set(detail, R.id.report_target, "无故障");
		detail.findViewById(R.id.report_add_detail_btn_ok).performClick();
		back(add, detail);
		click(add.findViewById(R.id.report_add_sub_whole_ll), "点击编辑汇报明细信息");
		ReportAddDetailActivity again = start(ReportAddDetailActivity.class, add);
		again.findViewById(R.id.report_add_detail_btn_cancel).performClick();
		back(add, again);
		assertTrue(String.valueOf(saved(add).get("REPORT_DETAIL_LIST")).contains("巡检三台服务器"));
	}

	@Test
	public void anAttachedFileGoesWithTheReport() throws Exception {
		Files.write(new File(Environment.getExternalStorageDirectory(), "巡检记录.txt").toPath(), "正常".getBytes("UTF-8"));
		openContacts();
		openList();
		ReportAddActivity add = openAdd();
		set(add, R.id.report_title, "巡检汇报");
		set(add, R.id.report_content, "见附件");
		chooseChecker(add);
		add.findViewById(R.id.report_add_attach).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 0);// 选择本地文件
		FileUploadActivity upload = start(FileUploadActivity.class, add);
		ListView files = (ListView) upload.findViewById(R.id.list);
		// getView builds each row outside the layout, so files below the visible part are found
		// too.
		for (int i = 0; i < files.getCount(); i++) {
			if (shows(files.getAdapter().getView(i, null, files), "巡检记录.txt")) {
				files.performItemClick(null, i, i);
			}
		}
		upload.findViewById(R.id.common_top_panel_right_btn).performClick();
		waitFor(upload::isFinishing);
		back(add, upload);
		assertTrue(shows(add.findViewById(R.id.report_file_list), "巡检记录.txt"));
		// The saved report carries the uploaded file's OBJECT_ID. The checker then sees the file
		// when opening the report from the to-me menu.
		assertEquals(server.records("file").get(0).get("OBJECT_ID"), saved(add).get("OBJECT_ID"));
		login("zhangwei", "Zhang@2024");
		openList();
		menu(R.id.report_list_bottom_right_ll, 0);
		assertTrue(shows(openRow("巡检汇报").findViewById(R.id.layout_file_list), "巡检记录.txt"));
	}

	/**
	 * On the week tab the add screen starts as 周汇报, labelled with the first week getWeek returns.
	 * The label's value is the start and end dates joined by one space. The saved report keeps the
	 * label as DISPLAY_TIME and the two dates separately.
	 */
	@Test
	public void aWeekReportCoversTheChosenWeek() throws Exception {
		openContacts();
		openList();
		list.findViewById(R.id.report_list_txt_week).performClick();
		ReportAddActivity add = openAdd();
		assertEquals("周汇报", text(add, R.id.report_type));
		Map<String, String> week = new ReportClient().getWeek().get(0);
		String label = week.keySet().iterator().next();
		assertEquals(label, text(add, R.id.report_display_time));
		set(add, R.id.report_title, "本周工作");
		set(add, R.id.report_content, "完成招标");
		chooseChecker(add);
		Map<String, Object> r = saved(add);
		assertEquals("1", r.get("REPORT_TYPE"));
		assertEquals(label, r.get("DISPLAY_TIME"));
		assertEquals(week.get(label), r.get("START_TIME") + " " + r.get("END_TIME"));
	}

	/**
	 * The checks run in a fixed order, title, then checker, then content. Each failure shows only
	 * its own error, keeps the screen open and stores nothing.
	 */
	@Test
	public void sendingAsksForTitleCheckerAndContentInTurn() throws Exception {
		openContacts();
		openList();
		ReportAddActivity add = openAdd();
		add.findViewById(R.id.report_add_save).performClick();
		assertTrue(shows(add.findViewById(R.id.report_title_fl), "请输入汇报主题!"));
		set(add, R.id.report_title, "今日工作汇报");
		add.findViewById(R.id.report_add_save).performClick();
		assertTrue(shows(add.findViewById(R.id.py_user_fl), "汇报审核人不能为空！"));
		chooseChecker(add);
		add.findViewById(R.id.report_add_save).performClick();
		assertTrue(shows(add.findViewById(R.id.report_content_fl), "请输入汇报内容！"));
		assertFalse(add.isFinishing());
		assertTrue(server.records("report").isEmpty());
	}

	/** zhangwei sends a report to admin, who opens it from the reports not yet checked. */
	private ReportViewActivity openSentToMe(String details) throws Exception {
		login("zhangwei", "Zhang@2024");
		// details is passed on unchanged, for example a JSON array with one detail object.
		post("五月工作汇报", "0", "0", details);
		login("admin", "Admin@2024");
		openList();
		menu(R.id.report_list_bottom_right_ll, 0);
		return openRow("五月工作汇报");
	}

	@Test
	public void readingOneShowsItWithItsDetails() throws Exception {
		// The detail JSON carries one row, and both of its fields show up in the view's detail
		// list.
		ReportViewActivity view = openSentToMe("[{\"REPORT_DETAIL\":\"完成招标\",\"REPORT_TARGET\":\"六月开工\"}]");
		assertEquals("五月工作汇报", text(view, R.id.report_title));
		assertTrue(text(view, R.id.create_info).startsWith("张伟  于"));
		assertEquals("王建国", text(view, R.id.py_user));
		assertTrue(shadowOf((WebView) view.findViewById(R.id.report_content)).getLastLoadDataWithBaseURL().data
				.contains("五月工作汇报的内容"));
		assertTrue(shows(view.findViewById(R.id.report_detail_list), "完成招标"));
		assertTrue(shows(view.findViewById(R.id.report_detail_list), "六月开工"));
	}

	/**
	 * Both links are removed along with their text, while the plain text between them stays in the
	 * page the WebView loads.
	 */
	@Test
	public void linksToMeetingsAndTasksAreDroppedButNotTheTextBetweenThem() throws Exception {
		login("zhangwei", "Zhang@2024");
		new ReportClient().addReport("", "会议汇报", "0", "0", "", "", "", "10001", "王建国", "", "",
				"<a href='../meeting/1'>例会</a>已开完<a href='../task/2'>任务</a>", "", "", "0", "0");
		login("admin", "Admin@2024");
		openList();
		menu(R.id.report_list_bottom_right_ll, 0);
		String data = shadowOf((WebView) openRow("会议汇报").findViewById(R.id.report_content)).getLastLoadDataWithBaseURL().data;
		assertTrue(data.contains("已开完") && !data.contains("例会") && !data.contains("任务"));
	}

	/**
	 * Submitting the audit dialog unchanged stores a check with PASS 1. Once that result is passed
	 * back, the report leaves the awaiting list and appears under right item 1.
	 */
	@Test
	public void checkingOneMovesItToTheCheckedReports() throws Exception {
		ReportViewActivity view = openSentToMe("");
		viewMenu(view, R.id.notice_view_audit);
		Dialog audit = ShadowDialog.getLatestDialog();
		audit.findViewById(R.id.mine_person_infor_modify_submit).performClick();
		waitFor(() -> shadowOf(view).getResultIntent() != null);
		assertEquals("1", server.records("reportCheck").get(0).get("PASS"));
		back(list, view);
		waitFor(() -> !listShows("五月工作汇报"));
		menu(R.id.report_list_bottom_right_ll, 1);
		waitFor(() -> listShows("五月工作汇报"));
	}

	/**
	 * The dialog's middle button stores PASS 0, and the writer then finds the report again in
	 * their own left item 1.
	 */
	@Test
	public void notPassingOneSendsItBackToItsWriter() throws Exception {
		ReportViewActivity view = openSentToMe("");
		viewMenu(view, R.id.notice_view_audit);
		ShadowDialog.getLatestDialog().findViewById(R.id.mine_person_infor_modify_middle).performClick();
		waitFor(() -> !server.records("reportCheck").isEmpty());
		assertEquals("0", server.records("reportCheck").get(0).get("PASS"));
		login("zhangwei", "Zhang@2024");
		openList();
		menu(R.id.report_list_bottom_left_ll, 1);
		waitFor(() -> listShows("五月工作汇报"));
	}

	/**
	 * The comment list starts empty. A posted comment shows up with its author once the add
	 * screen's result is passed back, and is stored with BIZ_TYPE 1900.
	 */
	@Test
	public void commentingOneListsTheComment() throws Exception {
		ReportViewActivity view = openSentToMe("");
		viewMenu(view, R.id.notice_view_comment);
		ReportCommentListActivity comments = start(ReportCommentListActivity.class, view);
		assertEquals(View.VISIBLE, comments.findViewById(R.id.listview_nodata).getVisibility());
		touch(comments.findViewById(R.id.common_top_panel_right_btn));
		ReportCommentAddActivity add = start(ReportCommentAddActivity.class, comments);
		set(add, R.id.report_comment_add_msg, "请补充下周计划");
		add.findViewById(R.id.report_comment_add_btn).performClick();
		waitFor(add::isFinishing);
		back(comments, add);
		waitFor(() -> shows(comments.findViewById(android.R.id.list), "请补充下周计划"));
		assertTrue(shows(comments.findViewById(android.R.id.list), "王建国"));
		assertEquals("1900", server.records("comment").get(0).get("BIZ_TYPE"));
	}

	/**
	 * Deleting from a draft's view finishes the view and removes the stored record. Passing the
	 * view's result back drops the report from the list.
	 */
	@Test
	public void deletingADraftRemovesIt() throws Exception {
		login("admin", "Admin@2024");
		post("未发的日报", "0", "1", "");
		openList();
		menu(R.id.report_list_bottom_left_ll, 1);
		ReportViewActivity view = openRow("未发的日报");
		viewMenu(view, R.id.notice_view_del);
		waitFor(view::isFinishing);
		assertTrue(server.records("report").isEmpty());
		back(list, view);
		waitFor(() -> !listShows("未发的日报"));
	}
}
