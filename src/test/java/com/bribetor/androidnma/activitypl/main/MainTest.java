/*
 * Robolectric tests for the screen reached after login and its home tab: tab switching, the
 * contact download started at startup, the navigation grid and how it is rearranged or trimmed,
 * and the home to-do list with its pulls, broadcasts and taps. Each test logs in through the
 * inherited helpers and then builds MainActivity from the intent the login recorded. Screens that
 * MainActivity or OfficeActivity start are only recorded, so the tests build them by hand from
 * that intent and replay their result with receiveResult. The grid helpers read cell labels by
 * inflating each adapter row, and the to-do helpers read the TITLE value of each map item in the
 * home list.
 */
package com.bribetor.androidnma.activitypl.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TabHost;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.AppAdjustActivity;
import com.bribetor.androidnma.activitypl.ContactActivity;
import com.bribetor.androidnma.activitypl.DragGridViewActivity;
import com.bribetor.androidnma.activitypl.MainActivity;
import com.bribetor.androidnma.activitypl.MineActivity;
import com.bribetor.androidnma.activitypl.OfficeActivity;
import com.bribetor.androidnma.activitypl.OfficeTest;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.activitypl.calendar.CalendarActivity;
import com.bribetor.androidnma.activitypl.collaborate.CollborateMainNewActivity;
import com.bribetor.androidnma.activitypl.contact.ConDeptSelActivity;
import com.bribetor.androidnma.activitypl.doc.DocListActivity;
import com.bribetor.androidnma.activitypl.doc.DocDealActivity;
import com.bribetor.androidnma.activitypl.docRead.DocReadListActivity;
import com.bribetor.androidnma.activitypl.docexin.DocExInListActivity;
import com.bribetor.androidnma.activitypl.info.DocumentManagerActivity;
import com.bribetor.androidnma.activitypl.ecp.ECPInstructionActivity;
import com.bribetor.androidnma.activitypl.mail.MailListActivity;
import com.bribetor.androidnma.activitypl.meeting.MeetingListActivity;
import com.bribetor.androidnma.activitypl.message.MesSendActivity;
import com.bribetor.androidnma.activitypl.mission.MissionListActivity;
import com.bribetor.androidnma.activitypl.notice.NoticeListActivity;
import com.bribetor.androidnma.activitypl.report.ReportListActivity;
import com.bribetor.androidnma.activitypl.shake.ShakeToSignActivity;
import com.bribetor.androidnma.activitypl.survey.SurveyListActivity;
import com.bribetor.androidnma.activitypl.vote.VoteListActivity;
import com.bribetor.androidnma.activitypl.workplan.WorkplanListActivity;
import com.bribetor.androidnma.service.ContactService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.bribetor.androidnma.activitypl.mail.MailViewActivity;
import com.bribetor.androidnma.activitypl.mail.MailAddActivity;
import com.bribetor.androidnma.activitypl.collaborate.CollborateDealActivity;
import com.bribetor.androidnma.client.MailClient;
import com.bribetor.androidnma.client.CalendarClient;
import com.bribetor.util.Cache;
import com.bribetor.util.TimeHelper;
import android.widget.ListView;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class MainTest extends OfficeTest {

	/** Logs in and opens the main screen with the intent LoginActivity starts. */
	private MainActivity openMain() {
		// The login screen records the intent it would start next, so MainActivity built from it
		// gets the same extras a real launch would carry; setup() takes it through create, start
		// and resume.
		Intent intent = shadowOf(login("admin", "Admin@2024")).getNextStartedActivity();
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	private static GridView nav(MainActivity main) {
		// Runs the tasks waiting on the main looper before returning the grid, so adapter work
		// posted there has happened; every caller here reads the grid through this method.
		shadowOf(Looper.getMainLooper()).idle();
		return (GridView) main.findViewById(R.id.dragGridView);
	}

	/** The names the navigation shows, in order. */
	private static List<String> names(GridView grid) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Asks the adapter for a fresh row with no view to recycle, so a label is read for
			// every position, including cells the grid has not laid out; the label is the view
			// with id txt_userAge.
			names.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.txt_userAge)).getText().toString());
		}
		return names;
	}

	private static void clickItem(GridView grid, String name) {
		// The position also serves as the row id in the click below, so the grid's listener sees
		// the same number for both.
		int i = names(grid).indexOf(name);
		grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
	}

	@Test
	public void theTabsSwitch() throws Exception {
		MainActivity main = openMain();
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		// The home tab is selected at start, and its content is an intent for OfficeActivity, read
		// from the tab spec's shadow without starting anything.
		assertEquals("office", tabs.getCurrentTabTag());
		assertEquals(OfficeActivity.class.getName(), shadowOf(shadowOf(tabs).getCurrentTabSpec()).getContentAsIntent().getComponent().getClassName());
		// the unit's name heads the home tab (the login kept it, the logo being blank) and the Mine tab
		assertEquals("华信科技", ((TextView) showTab(main).findViewById(R.id.top_title)).getText().toString());
		main.findViewById(R.id.main_tab_contact).performClick();
		assertEquals("contact", tabs.getCurrentTabTag());
		Intent contact = shadowOf(shadowOf(tabs).getCurrentTabSpec()).getContentAsIntent();
		assertEquals(ContactActivity.class.getName(), contact.getComponent().getClassName());
		main.findViewById(R.id.main_tab_mine).performClick();
		MineActivity mine = (MineActivity) showTab(main);
		assertEquals("华信科技", ((TextView) mine.findViewById(R.id.top_title)).getText().toString());
		assertEquals("王建国", ((TextView) mine.findViewById(R.id.mine_user_name_tv)).getText().toString());
		// what the tab starts through its parent answers the tab
		mine.findViewById(R.id.mine_user_infor_ll).performClick();
		// The click records a start-for-result on the parent MainActivity; replaying it with
		// RESULT_OK and the two extras must reach the Mine tab, whose signature line then shows
		// the new text.
		IntentForResult person = shadowOf(main).getNextStartedActivityForResult();
		shadowOf(main).receiveResult(person.intent, Activity.RESULT_OK,
				new Intent().putExtra("mIsSignModify", true).putExtra("user_sign", "今天也要加油"));
		assertEquals("今天也要加油", ((TextView) mine.findViewById(R.id.mine_user_sign_tv)).getText().toString());
		main.findViewById(R.id.main_tab_app).performClick();
		assertEquals("app", tabs.getCurrentTabTag());
	}

	@Test
	public void theUnitsContactsDownloadAtStartForTheSelectors() {
		openMain();
		// Opening the main screen records a started service on the application; the test checks
		// that it is ContactService and keeps its intent.
		Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(ContactService.class.getName(), sync.getComponent().getClassName());
		// a selector opened while it downloads waits for it
		ConDeptSelActivity sel = Robolectric.buildActivity(ConDeptSelActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ConDeptSelActivity.class)).setup().get();
		// The recorded intent is fed to a service built by hand, with flags 0 and start id 1, so
		// the download runs while the selector is already open.
		Robolectric.buildService(ContactService.class, sync).create().startCommand(0, 1);
		waitFor(() -> {
			// Each poll advances the main looper clock by one second so delayed posts can run,
			// until the selector's list shows the department row with its count of four.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return shows(sel.findViewById(R.id.list), "综合部 (4)");
		});
	}

	@Test
	public void eachNavigationEntryOpensItsModule() {
		MainActivity main = openMain();
		// Insertion order is kept, so entries are clicked in the listed order, and the key becomes
		// the assertion message that names the entry that fails.
		Map<String, Class<?>> screens = new LinkedHashMap<String, Class<?>>();
		screens.put("邮件收发", MailListActivity.class);
		screens.put("通知公告", NoticeListActivity.class);
		screens.put("会议管理", MeetingListActivity.class);
		screens.put("收文管理", DocListActivity.class);
		screens.put("发文管理", DocListActivity.class);
		screens.put("阅文管理", DocReadListActivity.class);
		screens.put("外来文件", DocExInListActivity.class);
		screens.put("审批协同", CollborateMainNewActivity.class);
		screens.put("任务管理", MissionListActivity.class);
		screens.put("工作计划", WorkplanListActivity.class);
		screens.put("工作汇报", ReportListActivity.class);
		screens.put("手机短信", MesSendActivity.class);
		screens.put("考勤签到", ShakeToSignActivity.class);
		screens.put("投票调查", VoteListActivity.class);
		screens.put("民意调查", SurveyListActivity.class);
		screens.put("日程安排", CalendarActivity.class);
		screens.put("办公文档", DocumentManagerActivity.class);
		screens.put("电话会议", ECPInstructionActivity.class);
		GridView grid = nav(main);
		for (Map.Entry<String, Class<?>> e : screens.entrySet()) {
			clickItem(grid, e.getKey());
			// Each read removes one recorded intent, so every check sees only the intent its own
			// click produced.
			Intent intent = shadowOf(main).getNextStartedActivity();
			assertEquals(e.getKey(), e.getValue().getName(), intent.getComponent().getClassName());
		}
		// Both document entries map to DocListActivity above; the DOC_KIND extra, here the value
		// 00U, is what tells the outgoing one apart.
		clickItem(grid, "发文管理");
		assertEquals("00U", shadowOf(main).getNextStartedActivity().getStringExtra("DOC_KIND"));
		// the calendar syncs with the server on the way in
		clickItem(grid, "日程安排");
		assertTrue(shadowOf(main).getNextStartedActivity().getBooleanExtra("BifFresh", false));
	}

	@Test
	public void theMenuIsRearrangedAndTheNavigationFollows() {
		MainActivity main = openMain();
		GridView grid = nav(main);
		List<String> before = names(grid);
		// Calls the long-click listener directly on the first cell, which records a start of
		// DragGridViewActivity instead of opening it.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
		Intent arrange = shadowOf(main).getNextStartedActivity();
		assertEquals(DragGridViewActivity.class.getName(), arrange.getComponent().getClassName());
		DragGridViewActivity drag = Robolectric.buildActivity(DragGridViewActivity.class, arrange).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		GridView mine = (GridView) drag.findViewById(R.id.gridview);
		// long-press the first entry, drag it onto the third and let go
		touch(mine, MotionEvent.ACTION_DOWN, mine.getChildAt(0));
		// Advancing one second between the down and the move passes the platform's long-press
		// timeout, so the drag is armed before the finger moves.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(mine, MotionEvent.ACTION_MOVE, mine.getChildAt(2));
		touch(mine, MotionEvent.ACTION_UP, mine.getChildAt(2));
		drag.findViewById(R.id.nma_main_right_img).performClick();
		assertTrue(drag.isFinishing());
		// The drag screen's result code is handed back with no data, and the assertions below show
		// the main grid then follows the new order.
		shadowOf(main).receiveResult(arrange, shadowOf(drag).getResultCode(), null);

		// Worked example: removing index 0 from [A, B, C, D] gives [B, C, D], and adding A at
		// index 2 gives [B, C, A, D]. That is the order expected after dragging the first cell
		// onto the third.
		List<String> after = new ArrayList<String>(before);
		after.add(2, after.remove(0));
		assertEquals(after, names(nav(main)));
		assertEquals(Arrays.asList("通知公告", "会议管理", "邮件收发"), names(nav(main)).subList(0, 3));
	}

	@Test
	public void entriesMoveBetweenMyMenuAndTheStoreAndOnlyThoseWithTheRightShow() {
		login("admin", "Admin@2024");
		// a user without the SMS right
		Cache.RIGHTS = Cache.RIGHTS.replace("2000", "");
		// Built from a plain intent rather than the login's, so the grid is computed from the
		// edited rights.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
		assertTrue(!names(nav(main)).contains("手机短信"));
		assertTrue(names(nav(main)).contains("邮件收发"));

		// The long click passes a null view, so only the position reaches the listener.
		nav(main).getOnItemLongClickListener().onItemLongClick(nav(main), null, 0, 0);
		Intent arrange = shadowOf(main).getNextStartedActivity();
		DragGridViewActivity drag = Robolectric.buildActivity(DragGridViewActivity.class, arrange).setup().get();
		GridView mine = (GridView) drag.findViewById(R.id.gridview);
		GridView store = (GridView) drag.findViewById(R.id.gridView_menustore);
		// The store starts empty. Each click at position 0 moves the current first entry out of
		// the menu, so two clicks put mail and then notices into the store in that order, and the
		// store click returns mail to the menu.
		assertEquals(0, store.getAdapter().getCount());
		mine.performItemClick(null, 0, 0);
		mine.performItemClick(null, 0, 0);
		assertEquals(Arrays.asList("邮件收发", "通知公告"), names(store));
		store.performItemClick(null, 0, 0);
		drag.findViewById(R.id.nma_main_right_img).performClick();
		shadowOf(main).receiveResult(arrange, shadowOf(drag).getResultCode(), null);
		// Worked example: with mail and notices taken out, meetings becomes first; mail, taken
		// back from the store, is appended last; notices stays in the store.
		List<String> names = names(nav(main));
		assertEquals("会议管理", names.get(0));
		assertEquals("邮件收发", names.get(names.size() - 1));
		assertTrue(!names.contains("通知公告"));
	}

	/**
	 * Coordinates are the cell's centre; getLeft and getTop are relative to the grid, which is the
	 * frame dispatchTouchEvent on the grid expects. Both the down time and the event time are now.
	 */
	private static void touch(View grid, int action, View cell) {
		long now = SystemClock.uptimeMillis();
		grid.dispatchTouchEvent(MotionEvent.obtain(now, now, action, cell.getLeft() + cell.getWidth() / 2f,
				cell.getTop() + cell.getHeight() / 2f, 0));
	}

	@Test
	public void anAppHiddenInTheSettingsLeavesTheNavigation() {
		MainActivity main = openMain();
		assertTrue(names(nav(main)).contains("邮件收发"));
		main.findViewById(R.id.app_adds_btn).performClick();
		Intent settings = shadowOf(main).getNextStartedActivity();
		assertEquals(AppAdjustActivity.class.getName(), settings.getComponent().getClassName());
		AppAdjustActivity adjust = Robolectric.buildActivity(AppAdjustActivity.class, settings).setup().get();
		// Settings rows are tagged with a semicolon-joined string of code, label and a trailing
		// field. After a check that two other entries also have rows, the mail row is found by its
		// tag and clicked to hide it.
		View row = (View) adjust.getWindow().getDecorView().findViewWithTag("1000;邮件收发;0");
		assertTrue(adjust.getWindow().getDecorView().findViewWithTag("1200;办公文档;0") != null
				&& adjust.getWindow().getDecorView().findViewWithTag("ecp;电话会议;0") != null);
		row.performClick();
		// The back press finishes the settings with RESULT_OK, and that code is replayed to
		// MainActivity, whose grid then drops mail but keeps notices.
		adjust.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(adjust).getResultCode());
		shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null);
		assertTrue(!names(nav(main)).contains("邮件收发"));
		assertTrue(names(nav(main)).contains("通知公告"));
	}

	/** Opens the main screen and its first tab, the home page, which loads today's to-dos. */
	private OfficeActivity openOffice() throws Exception {
		OfficeActivity office = (OfficeActivity) showTab(openMain());
		// The home page counts as loaded once its loading image is GONE; every test that reads the
		// to-do list relies on this wait.
		waitFor(() -> office.findViewById(R.id.main_office_loading_iv).getVisibility() == View.GONE);
		return office;
	}

	private static ListView todo(OfficeActivity office) {
		shadowOf(Looper.getMainLooper()).idle();
		return (ListView) office.findViewById(android.R.id.list);
	}

	/** The titles of the to-dos the home list holds, in order. */
	@SuppressWarnings("unchecked")
	private static List<String> titles(OfficeActivity office) {
		List<String> titles = new ArrayList<String>();
		ListView list = todo(office);
		for (int i = 0; i < list.getCount(); i++) {
			// Skips any position whose item is not a Map, so header rows add no titles.
			if (list.getItemAtPosition(i) instanceof Map) {
				titles.add(((Map<String, String>) list.getItemAtPosition(i)).get("TITLE"));
			}
		}
		return titles;
	}

	/** Taps the to-do with the title; returns the intent the home page starts. */
	private static Intent tap(OfficeActivity office, String title) {
		ListView list = todo(office);
		// Titles skip header rows but list positions include them, so the header count is added
		// back; with one header, the first title sits at position 1.
		int position = titles(office).indexOf(title) + list.getHeaderViewsCount();
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
		return shadowOf(office).getNextStartedActivity();
	}

	/**
	 * A pull with fromY smaller than toY drags down and asks for a reload, and the reverse drags
	 * up and loads more; all three events share one timestamp and x of 100.
	 */
	private static void pull(View v, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, toY, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, toY, 0));
	}

	@Test
	public void theHomeListShowsTheToDosAndOpensOne() throws Exception {
		login("admin", "Admin@2024");
		// Saves a mail through the client before the home page opens, so it is there when the list
		// first loads; the client must report 0 from getSuccess.
		assertEquals(0, new MailClient().saveMail("", "", "10001", "", "3", "季度总结请查收", "正文", "1", "301", "0", "", "1", "1").getSuccess());
		OfficeActivity office = openOffice();
		assertEquals(Arrays.asList("季度总结请查收"), titles(office));
		assertTrue(shows(todo(office), "王建国"));
		Intent mail = tap(office, "季度总结请查收");
		assertEquals(MailViewActivity.class.getName(), mail.getComponent().getClassName());
		MailViewActivity view = Robolectric.buildActivity(MailViewActivity.class, mail).setup().get();
		waitFor(() -> shows(view.getWindow().getDecorView(), "正文"));
		// the mail read, its row leaves the list
		waitFor(() -> titles(office).isEmpty());
	}

	@Test
	public void pullingDownReloadsTodayAndPullingUpLoadsTheEarlierToDos() throws Exception {
		OfficeActivity office = openOffice();
		assertTrue(titles(office).isEmpty());
		// Saved after the first load, from 23:00 to 23:30 of the current date, so the event
		// appears only once a pull reloads today's items.
		new CalendarClient().save(null, "部门例会", TimeHelper.getCurrentDate() + " 23:00", TimeHelper.getCurrentDate() + " 23:30", 0, "0", 0, null);
		pull(office.findViewById(R.id.pull_to_refresh_listview), 100, 300);
		waitFor(() -> titles(office).equals(Arrays.asList("部门例会")));
		// the earlier ones below, ten at a time, the oldest last
		pull(office.findViewById(R.id.pull_to_refresh_listview), 300, 100);
		// Eleven rows are today's single event plus the first page of earlier items.
		waitFor(() -> titles(office).size() == 11);
		assertEquals("部门例会", titles(office).get(0));
		assertTrue(titles(office).contains("请审批《张伟年假申请》"));
		// Selecting the second-to-last row scrolls to the bottom, and the wait ends once the list
		// can no longer scroll down, the state in which a pull up asks for the next page.
		todo(office).setSelection(todo(office).getCount() - 2);
		waitFor(() -> !todo(office).canScrollVertically(1));
		pull(office.findViewById(R.id.pull_to_refresh_listview), 300, 100);
		waitFor(() -> titles(office).size() > 11);
		// The next page is appended at the end, so the last title is the oldest item.
		assertEquals("职工食堂满意度调查", titles(office).get(titles(office).size() - 1));
	}

	@Test
	public void pullingUpWhileTodayReloadsKeepsTodayOnTopAndTheFirstEarlierPage() throws Exception {
		OfficeActivity office = openOffice();
		new CalendarClient().save(null, "部门例会", TimeHelper.getCurrentDate() + " 23:00", TimeHelper.getCurrentDate() + " 23:30", 0, "0", 0, null);
		// the reload a changed kind of to-do starts, not yet shown when the user pulls up
		office.refreshList();
		// The pull up is sent while that reload is still pending; the assertions require both
		// results merged, with today's event first and the first earlier page after it.
		pull(office.findViewById(R.id.pull_to_refresh_listview), 300, 100);
		waitFor(() -> titles(office).size() == 11);
		assertEquals("部门例会", titles(office).get(0));
		assertTrue(titles(office).contains("请审批《张伟年假申请》"));
	}

	@Test
	public void theHomePageStopsListeningWhenDestroyed() {
		login("admin", "Admin@2024");
		Robolectric.buildActivity(OfficeActivity.class).setup().destroy();
		// Every receiver still registered on the application is checked for the refresh action,
		// and none may remain after destroy.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.noneMatch(r -> r.getIntentFilter().hasAction("com.bribetor.REFRESH_OFFICE_LIST")));
	}

	@Test
	public void aChangedKindOfToDoReloadsTheHomeList() throws Exception {
		OfficeActivity office = openOffice();
		new CalendarClient().save(null, "部门例会", TimeHelper.getCurrentDate() + " 23:00", TimeHelper.getCurrentDate() + " 23:30", 0, "0", 0, null);
		// what BaseActivity.refreshUnread sends when a screen has handled or added a to-do
		office.sendBroadcast(new Intent("com.bribetor.REFRESH_TYPE_UNREAD").putExtra("typeId", "2700").putExtra("num", 1));
		// The broadcast alone must reload the list, which then shows the event saved after the
		// first load.
		waitFor(() -> titles(office).equals(Arrays.asList("部门例会")));
	}

	@Test
	public void collaborateAndDocumentToDosOpenTheTaskToHandle() throws Exception {
		OfficeActivity office = openOffice();
		// Pulls up to load the earlier page, which holds the collaborate and document to-dos.
		pull(office.findViewById(R.id.pull_to_refresh_listview), 300, 100);
		waitFor(() -> titles(office).contains("请审批《张伟年假申请》"));
		Intent deal = tap(office, "请审批《张伟年假申请》");
		assertEquals(CollborateDealActivity.class.getName(), deal.getComponent().getClassName());
		// docTitle is the title without the request prefix and the book-title marks, and
		// TEM_TYPE_NAME names the form kind.
		assertEquals("张伟年假申请", deal.getStringExtra("docTitle"));
		assertEquals("请假申请", deal.getStringExtra("TEM_TYPE_NAME"));
		CollborateDealActivity page = Robolectric.buildActivity(CollborateDealActivity.class, deal).setup().get();
		waitFor(() -> shows(page.getWindow().getDecorView(), "回老家探亲"));
		// so does a document at the user's step
		Intent doc = tap(office, "请办理《关于做好防汛工作的通知》");
		assertEquals(DocDealActivity.class.getName(), doc.getComponent().getClassName());
		assertEquals("李娜", doc.getStringExtra("username"));
		DocDealActivity docPage = Robolectric.buildActivity(DocDealActivity.class, doc).setup().get();
		waitFor(() -> shows(docPage.getWindow().getDecorView(), "市防汛办"));
		// a collaborate title without the marks is taken whole
		((Map<String, String>) todo(office).getItemAtPosition(titles(office).indexOf("请审批《张伟年假申请》")
				+ todo(office).getHeaderViewsCount())).put("TITLE", "张伟年假申请");
		// The row's map was edited in place, so this tap reads the unmarked title, and docTitle
		// must equal it unchanged.
		assertEquals("张伟年假申请", tap(office, "张伟年假申请").getStringExtra("docTitle"));
	}

	@Test
	public void theQuickAddPanelOpensAnAddScreen() throws Exception {
		OfficeActivity office = openOffice();
		// The top option button shows the quick-add panel.
		office.findViewById(R.id.top_opt_bt).performClick();
		View panel = office.findViewById(R.id.office_scroll_ll);
		assertEquals(View.VISIBLE, panel.getVisibility());
		ArrayList<View> found = new ArrayList<View>();
		panel.findViewsWithText(found, "写邮件", View.FIND_VIEWS_WITH_TEXT);
		// The label's parent is the cell that also holds the btn_mes button.
		View cell = (View) found.get(0).getParent();
		View button = cell.findViewById(R.id.btn_mes);
		long t = SystemClock.uptimeMillis();
		// A down and an up at point (1, 1) inside the button are dispatched instead of
		// performClick, and the home page records a start of MailAddActivity.
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
		Intent add = shadowOf(office).getNextStartedActivity();
		assertEquals(MailAddActivity.class.getName(), add.getComponent().getClassName());
		// bIfFromHome marks the add screen as opened from the home page.
		assertTrue(add.getBooleanExtra("bIfFromHome", false));
		// Building the add screen with that intent checks that it sets up without failing.
		Robolectric.buildActivity(MailAddActivity.class, add).setup();
	}
}
