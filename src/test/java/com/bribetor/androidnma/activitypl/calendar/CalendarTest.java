/*
 * Tests the calendar screens end to end against the office server. Events are posted through the
 * app's client, or saved by hand as another client would. Screens are then driven with clicks,
 * taps and typed text, and the result is checked on screen and in the server's calendar records.
 * Each test logs in first; most then open the month view with a sync. Screens a test starts are
 * built from the intent the previous screen recorded, and `back` passes a finished screen's result
 * to its caller. So `start` must run before `back` for the same intent.
 */
package com.bribetor.androidnma.activitypl.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.OfficeTest;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.client.CalendarClient;
import com.bribetor.components.calendar.CalendarLayout;
import com.bribetor.components.calendar.CalendarView;
import com.bribetor.http.HttpClient;
import com.bribetor.util.Cache;
import com.bribetor.util.TimeHelper;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class CalendarTest extends OfficeTest {

	private static final String TODAY = TimeHelper.getCurrentDate();
	private static final String MONTH = TODAY.substring(0, 7);

	/** Posts an event through the app's client, as the edit screen does. */
	private static String post(String title, String start, String end, int isImport, String remindType, int remindTime)
			throws Exception {
		// Returns the CALENDAR_ID from the save response so that tests can later delete or
		// recognise the same event.
		return new CalendarClient().save(null, title, start, end, isImport, remindType, remindTime, null).getString("CALENDAR_ID");
	}

	/** Opens the month view, which syncs with the server first. */
	private static CalendarActivity open() {
		// The BifFresh extra makes the month view sync first. The wait that follows expects a
		// dialog to have been shown, and returns once the latest one is no longer showing.
		CalendarActivity a = Robolectric.buildActivity(CalendarActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CalendarActivity.class).putExtra("BifFresh", true)).setup().get();
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		return a;
	}

	private static <T extends Activity> T start(Class<T> type, Activity from) {
		// Only peeks at the started intent, leaving it queued, so `back` can still take it later.
		// The intent must name `type`, or the test fails here.
		Intent intent = shadowOf(from).peekNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T a = Robolectric.buildActivity(type, intent).setup().get();
		// Unlike `open`, this also accepts a screen that shows no dialog at all.
		waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
		return a;
	}

	/** Returns the finished screen's result to the one that started it. */
	private static void back(Activity from, Activity to) {
		// Takes the queued intent off `from`, then delivers `to`'s result code and intent to it as
		// if `to` had just finished.
		shadowOf(from).receiveResult(shadowOf(from).getNextStartedActivity(), shadowOf(to).getResultCode(),
				shadowOf(to).getResultIntent());
	}

	private static void fill(Activity edit, String title, String start, String end) {
		((TextView) edit.findViewById(R.id.et_title)).setText(title);
		((TextView) edit.findViewById(R.id.btn_start_date)).setText(start);
		((TextView) edit.findViewById(R.id.btn_end_date)).setText(end);
		// Saving runs the edit screen's checks on the typed title and on the start and end text.
		edit.findViewById(R.id.btn_save).performClick();
	}

	private static boolean screenShows(Activity a, String text) {
		// Runs the posted main-thread work first, so list and text updates made after a load are
		// on screen before it is searched.
		shadowOf(Looper.getMainLooper()).idle();
		return shows(a.getWindow().getDecorView(), text);
	}

	/** Taps a day of the shown month on the grid (周日 first, a half-row of week titles on top). */
	private static void tap(CalendarActivity a, int day) {
		CalendarLayout grid = (CalendarLayout) a.findViewById(R.id.calendar_view);
		CalendarView v = grid.getMainView();
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(v.getYear(), v.getMonth() - 1, 1);
		// `pos` is the cell index counted from the grid's first cell; `size` is one cell's width
		// and height. For a month starting on a Wednesday (DAY_OF_WEEK 4), day 10 gives pos 4 - 2
		// + 10 = 12, that is column 5 in row 1.
		int pos = c.get(Calendar.DAY_OF_WEEK) - 2 + day, size = v.getWidth() / 7;
		// Aims at the cell's centre; the extra `size` in y covers the half-row of week titles plus
		// half a cell. For pos 12 this gives x = 5.5·size and y = 2·size.
		float x = pos % 7 * size + size / 2f, y = pos / 7 * size + size;
		// A down and an up at the same point make the grid take it as a tap on that day.
		grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** From the month view, opens today's first event. */
	private static CalendarViewActivity view(CalendarActivity a) {
		ListView list = (ListView) a.findViewById(R.id.calendar_list_view);
		// Clicks row 0, the first event listed for today after `open`.
		list.performItemClick(null, 0, 0);
		return start(CalendarViewActivity.class, a);
	}

	@Test
	public void monthViewMarksTheDaysWithEventsAndMovesBetweenMonths() throws Exception {
		login("admin", "Admin@2024");
		Calendar next = Calendar.getInstance();
		next.set(Calendar.DAY_OF_MONTH, 1);
		next.add(Calendar.MONTH, 1);
		// Formatted as yyyy-MM, like `MONTH`, so it can build dates in the next month.
		String nextMonth = TimeHelper.getDateFormatForString(next.getTimeInMillis(), "yyyy-MM");
		post("周例会", MONTH + "-10 09:00:00", MONTH + "-10 10:00:00", 0, "0", 0);
		// This event runs from the 3rd to the 17th, and the assertion below expects only those two
		// days to be marked, not the days between.
		post("机房巡检", MONTH + "-03 08:00:00", MONTH + "-17 08:30:00", 0, "2", 0);
		post("晨会", MONTH + "-01 08:00:00", MONTH + "-01 08:30:00", 0, "2", 0);
		post("月度总结", nextMonth + "-05 15:00:00", nextMonth + "-05 16:00:00", 0, "0", 0);
		CalendarActivity a = open();
		CalendarView grid = ((CalendarLayout) a.findViewById(R.id.calendar_view)).getMainView();
		// The schedules map is keyed by year and an unpadded month number, so the keys are built
		// from the grid's ints rather than from `MONTH`.
		assertEquals(new HashSet<Integer>(Arrays.asList(1, 3, 10, 17)),
				CalendarHelper.schedules.get(grid.getYear() + "-" + grid.getMonth()));

		a.findViewById(R.id.iv_next_month).performClick();
		int month = next.get(Calendar.MONTH) + 1;
		assertEquals(String.valueOf(month), ((TextView) a.findViewById(R.id.tv_month)).getText().toString());
		assertEquals(String.valueOf(next.get(Calendar.YEAR)), ((TextView) a.findViewById(R.id.tv_year)).getText().toString());
		assertEquals(Collections.singleton(5), CalendarHelper.schedules.get(next.get(Calendar.YEAR) + "-" + month));
		// Right after a move, the previous-month button is disabled. The 700 ms idle below lets it
		// become clickable again before the click back.
		assertFalse(a.findViewById(R.id.iv_pre_month).isEnabled());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		a.findViewById(R.id.iv_pre_month).performClick();
		// Zero-pads the grid's month so it can be compared with `MONTH`.
		assertEquals(MONTH, grid.getYear() + "-" + String.format("%02d", grid.getMonth()));
	}

	@Test
	public void aDaysListShowsItsEvents() throws Exception {
		login("admin", "Admin@2024");
		// Picks a day other than today. Both candidates have two digits, so "MONTH-day" forms a
		// valid date without padding.
		int day = TODAY.endsWith("-10") ? 11 : 10;
		post("周例会", MONTH + "-" + day + " 09:00:00", MONTH + "-" + day + " 10:00:00", 0, "0", 0);
		post("客户拜访", MONTH + "-" + (day + 1) + " 14:00:00", MONTH + "-" + (day + 1) + " 17:00:00", 0, "0", 0);
		CalendarActivity a = open();
		tap(a, day);
		assertTrue(screenShows(a, "周例会"));
		// The next day's event must not leak into the chosen day's list.
		assertFalse(screenShows(a, "客户拜访"));

		// a second tap on the chosen day opens its own list
		tap(a, day);
		CalendarListActivity list = start(CalendarListActivity.class, a);
		// The list screen is started with that day's date as its "date" extra.
		assertEquals(MONTH + "-" + day, shadowOf(a).getNextStartedActivity().getStringExtra("date"));
		assertTrue(screenShows(list, "周例会"));
		assertTrue(screenShows(list, MONTH + "-" + day + " 09:00:00"));
		// On the list screen this button steps to the next day, whose heading shows the date in
		// the yyyy年MM月dd日 form.
		list.findViewById(R.id.iv_next_month).performClick();
		assertTrue(screenShows(list, TimeHelper.formatDate(MONTH + "-" + (day + 1), "yyyy年MM月dd日")));
		assertTrue(screenShows(list, "客户拜访"));
		assertFalse(screenShows(list, "周例会"));
	}

	@Test
	public void theKeptEventsShowWithoutASyncButNotOnceDeleted() throws Exception {
		login("admin", "Admin@2024");
		String id = post("周例会", TODAY + " 09:00:00", TODAY + " 10:00:00", 0, "0", 0);
		// This sync stores the event on the phone.
		open();
		// the app started again: only the phone's copy is left until a sync
		Cache.calendarList.clear();
		// Built without the BifFresh extra, the screen does not sync, so it can only be showing
		// the stored copy.
		assertTrue(screenShows(Robolectric.buildActivity(CalendarActivity.class).setup().get(), "周例会"));
		new CalendarClient().delete(id);
		// A fresh `open` syncs again, and the event deleted on the server must then vanish from
		// the screen.
		assertFalse(screenShows(open(), "周例会"));
	}

	@Test
	public void addedEventIsKeptAndShownOnItsDay() {
		login("admin", "Admin@2024");
		CalendarActivity a = open();
		a.findViewById(R.id.common_top_panel_right_btn).performClick();
		CalendarEditActivity edit = start(CalendarEditActivity.class, a);
		((Spinner) edit.findViewById(R.id.sel_remind_time)).setSelection(2);
		((Spinner) edit.findViewById(R.id.sel_remind_type)).setSelection(1);
		// Lets the spinners' selection listeners run before the form is saved.
		shadowOf(Looper.getMainLooper()).idle();
		fill(edit, "项目评审", TODAY + " 09:00:00", TODAY + " 10:30:00");
		waitFor(edit::isFinishing);

		Map<String, Object> saved = server.records("calendar").get(0);
		assertEquals("项目评审", saved.get("CONTENT"));
		assertEquals(TODAY + " 09:00:00", saved.get("STARTTIME"));
		assertEquals(TODAY + " 10:30:00", saved.get("ENDTIME"));
		// Selection 2 of the reminder-time spinner must be stored as 15, and selection 1 of the
		// reminder-type spinner as REMIND_STATUS 1.
		assertEquals("15", saved.get("REMIND_TIME"));
		assertEquals("1", saved.get("REMIND_STATUS"));
		assertEquals("10001", saved.get("USER_ID"));

		back(a, edit);
		// Waits until the month view has reloaded from the edit screen's result and lists exactly
		// the one new event.
		waitFor(() -> ((ListView) a.findViewById(R.id.calendar_list_view)).getCount() == 1);
		assertTrue(screenShows(a, "项目评审"));
	}

	@Test
	public void viewShowsTheEvent() throws Exception {
		login("admin", "Admin@2024");
		// Posted as important, with reminder type "3" and a 30-minute reminder; the view must
		// render these as 重要, 每月 and 提前30分钟.
		post("季度工作会议", TODAY + " 14:00:00", TODAY + " 16:00:00", 1, "3", 30);
		CalendarViewActivity view = view(open());
		assertEquals("季度工作会议", ((TextView) view.findViewById(R.id.tv_title)).getText().toString());
		assertEquals(TODAY + " 14:00:00", ((TextView) view.findViewById(R.id.tv_startTime)).getText().toString());
		assertEquals(TODAY + " 16:00:00", ((TextView) view.findViewById(R.id.tv_endTime)).getText().toString());
		assertEquals("重要", ((TextView) view.findViewById(R.id.tv_isImport)).getText().toString());
		assertEquals("每月", ((TextView) view.findViewById(R.id.tv_remindType)).getText().toString());
		assertEquals("提前30分钟", ((TextView) view.findViewById(R.id.tv_remindTime)).getText().toString());
	}

	@Test
	public void anEventSavedWithoutAReminderTimeOpensForEditing() throws Exception {
		login("admin", "Admin@2024");
		// as another client saves it, with no reminder time
		HttpClient.post("/resources/calendar/save", Arrays.asList(new BasicNameValuePair("SID", Cache.SID),
				new BasicNameValuePair("SESSION_ID", Cache.SESSION_ID), new BasicNameValuePair("CONTENT", "季度工作会议"),
				new BasicNameValuePair("STARTTIME", TODAY + " 14:00:00"), new BasicNameValuePair("ENDTIME", TODAY + " 16:00:00"),
				new BasicNameValuePair("IMPORT", "0"), new BasicNameValuePair("REMIND_STATUS", "0")));
		CalendarViewActivity view = view(open());
		view.findViewById(R.id.btn_edit).performClick();
		// The edit screen must receive 0 for the missing reminder time, not the -1 default used
		// here to tell that the extra is absent.
		assertEquals(0, shadowOf(view).getNextStartedActivity().getIntExtra("remindTime", -1));
	}

	@Test
	public void editedEventIsSavedAndShown() throws Exception {
		login("admin", "Admin@2024");
		String id = post("周例会", TODAY + " 09:00:00", TODAY + " 10:00:00", 0, "0", 0);
		CalendarViewActivity view = view(open());
		view.findViewById(R.id.btn_edit).performClick();
		CalendarEditActivity edit = start(CalendarEditActivity.class, view);
		assertEquals("周例会", ((TextView) edit.findViewById(R.id.et_title)).getText().toString());
		fill(edit, "周例会(改到下午)", TODAY + " 14:00:00", TODAY + " 15:00:00");
		waitFor(edit::isFinishing);

		// Still one record, with the same CALENDAR_ID: editing updates the event instead of adding
		// a second one.
		assertEquals(1, server.records("calendar").size());
		Map<String, Object> saved = server.records("calendar").get(0);
		assertEquals(id, saved.get("CALENDAR_ID"));
		assertEquals("周例会(改到下午)", saved.get("CONTENT"));
		assertEquals(TODAY + " 14:00:00", saved.get("STARTTIME"));
		back(view, edit);
		assertTrue(screenShows(view, "周例会(改到下午)"));
		assertTrue(screenShows(view, TODAY + " 15:00:00"));
	}

	@Test
	public void deletedEventLeavesTheServerAndTheDay() throws Exception {
		login("admin", "Admin@2024");
		post("周例会", TODAY + " 09:00:00", TODAY + " 10:00:00", 0, "0", 0);
		CalendarActivity a = open();
		CalendarViewActivity view = view(a);
		view.findViewById(R.id.common_top_panel_right_btn).performClick();
		// The dialog's left button confirms the deletion.
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_left_btn).performClick();
		waitFor(view::isFinishing);
		assertTrue(server.records("calendar").isEmpty());
		assertEquals(Activity.RESULT_OK, shadowOf(view).getResultCode());

		back(a, view);
		waitFor(() -> ((ListView) a.findViewById(R.id.calendar_list_view)).getCount() == 0);
		assertFalse(screenShows(a, "周例会"));
		// With no events left, the separator above the list is hidden as well.
		assertEquals(View.GONE, a.findViewById(R.id.list_speperator_view).getVisibility());
	}

	@Test
	public void agentAddsAnEventToTheCalendarItKeeps() {
		// 李娜 keeps 王建国's calendar (office-data.json, calendarAgents)
		login("lina", "Lina@2024");
		open();
		CalendarActivity a = open();
		a.findViewById(R.id.common_top_panel_right_btn).performClick();
		// The top-right button opens a popup menu; its agent entry must be visible for this user.
		View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals(View.VISIBLE, menu.findViewById(R.id.btn_agent).getVisibility());
		menu.findViewById(R.id.btn_agent).performClick();
		CalendarAgentActivity agent = start(CalendarAgentActivity.class, a);
		assertTrue(screenShows(agent, "王建国"));
		((ListView) agent.findViewById(R.id.calendar_list_view)).getChildAt(0).findViewById(R.id.cb_state).performClick();
		agent.findViewById(R.id.common_top_panel_right_btn).performClick();

		CalendarEditActivity edit = start(CalendarEditActivity.class, agent);
		edit.findViewById(R.id.common_top_panel_right_btn).performClick();
		assertTrue(screenShows(edit, "已选委托人列表"));
		assertTrue(screenShows(edit, "王建国"));
		fill(edit, "董事会", TODAY + " 09:00:00", TODAY + " 11:00:00");
		waitFor(edit::isFinishing);
		Map<String, Object> saved = server.records("calendar").get(0);
		assertEquals("董事会", saved.get("CONTENT"));
		assertEquals("10001", saved.get("USER_ID"));
		// The event belongs to the calendar's owner (USER_ID), while CREATE_USER_ID records the
		// agent who added it.
		assertEquals("10005", saved.get("CREATE_USER_ID"));
	}

	@Test
	public void emptyTitleOrEndBeforeStartIsRefused() {
		login("admin", "Admin@2024");
		CalendarActivity a = open();
		a.findViewById(R.id.common_top_panel_right_btn).performClick();
		CalendarEditActivity edit = start(CalendarEditActivity.class, a);
		// A title of only a space counts as empty.
		fill(edit, " ", TODAY + " 09:00:00", TODAY + " 10:00:00");
		assertTrue(screenShows(edit, "日程内容不能为空！"));
		fill(edit, "项目评审", TODAY + " 10:00:00", TODAY + " 09:00:00");
		assertTrue(screenShows(edit, "结束时间不能早于或等于开始时间！"));
		// An end time equal to the start time is refused like an earlier one.
		fill(edit, "项目评审", TODAY + " 10:00:00", TODAY + " 10:00:00");
		assertTrue(screenShows(edit, "结束时间不能早于或等于开始时间！"));
		// Even after a second of idling, the screen stays open and nothing reaches the server.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(edit.isFinishing());
		assertTrue(server.records("calendar").isEmpty());
	}
}
