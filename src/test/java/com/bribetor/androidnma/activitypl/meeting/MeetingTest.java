/*
 * Robolectric tests of the meeting screens: the week list, search, viewing, applying, editing,
 * deleting and confirming attendance. Meetings are created through MeetingClient against the test
 * server, and the tests read its stored records through server.records. Screens are built one at a
 * time: next builds the screen an activity recorded, back replays that screen's result to its
 * starter, and settle waits for any open dialog to close. row inflates list rows to find the one
 * showing a text, and apply fills the new-meeting form, picking participants through the contact
 * selector.
 */
package com.bribetor.androidnma.activitypl.meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.activitypl.contact.ConDeptSelActivity;
import com.bribetor.androidnma.activitypl.contact.ContactTestBase;
import com.bribetor.androidnma.activitypl.file.FileUploadActivity;
import com.bribetor.androidnma.client.MeetingClient;
import com.bribetor.util.Cache;
import com.bribetor.util.TimeHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class MeetingTest extends ContactTestBase {

	/**
	 * Read once when the class loads and shared by every test; substring(5) of it drops the first
	 * five characters to match the day labels the list shows.
	 */
	private static final String TODAY = TimeHelper.getCurrentDate();
	/**
	 * Day buttons in week order, index 0 Monday to 6 Sunday, the same numbering the day
	 * computation in the week test uses.
	 */
	private static final int[] DAYS = { R.id.meeting_list_monday_layout, R.id.meeting_list_tuesday_layout,
			R.id.meeting_list_wednesday_layout, R.id.meeting_list_thursday_layout, R.id.meeting_list_friday_layout,
			R.id.meeting_list_saturday_layout, R.id.meeting_list_sunday_layout };

	/** Saves a meeting through the app's client, as the apply form posts it; 张伟 (10002) hosts it. */
	private static String save(String title, String room, String date, String start, String end, String ids, String names)
			throws Exception {
		// The agenda is the title plus 议程 and seconds are appended, so 09:00 is sent as 09:00:00;
		// the MEETING_ID of the reply is returned for later lookups.
		return new MeetingClient().meetEdit("", title, title + "议程", "张伟", "", room, "", date, "", start + ":00", end + ":00",
				ids, names, "", "", null, "10002", "", "11", "10").getString("MEETING_ID");
	}

	private static void settle() {
		// Waits until no dialog is showing, either because none was ever shown or because the
		// latest one has closed; every step that triggers a request here is followed by this wait.
		waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
	}

	/** The week list, opened as the office screen's navigation (type 1300) opens it. */
	private static MeetingListActivity list() {
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities(); // the login's main screen
		MeetingListActivity a = Robolectric.buildActivity(MeetingListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MeetingListActivity.class)).setup().get();
		settle();
		return a;
	}

	/** Starts the screen the activity started last, with that intent. */
	private static <T extends Activity> T next(Class<T> type, Activity from) {
		// Consumes the one recorded intent, checks that it targets the expected class and builds
		// that class from it, so extras reach the new screen as a real start would pass them.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T a = Robolectric.buildActivity(type, intent).setup().get();
		settle();
		return a;
	}

	/** Hands the finished screen's result to the one that started it. */
	private static void back(Activity from, Activity to) {
		// The intent the finished screen was built with matches the request recorded by the
		// starter, and the result code and data are replayed as set.
		shadowOf(from).receiveResult(to.getIntent(), shadowOf(to).getResultCode(),
				shadowOf(to).getResultIntent());
		settle();
	}

	/** The row of the screen's list showing the text (clicked when click is set), or -1. */
	private static int row(Activity a, String text, boolean click) {
		return row((ListView) a.findViewById(android.R.id.list), text, click);
	}

	private static int row(ListView list, String text, boolean click) {
		// Each row is inflated fresh with no view to recycle; the first match wins, and a click
		// passes the position as both position and id.
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (shows(row, text)) {
				if (click) {
					list.performItemClick(row, i, i);
				}
				return i;
			}
		}
		// Tests compare against -1 to prove that a meeting is absent from the list.
		return -1;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void weekListShowsADaysMeetingsAndMovesBetweenWeeks() throws Exception {
		login("admin", "Admin@2024");
		save("周例会", "R01", TODAY, "09:00", "10:00", "10002", "张伟");
		save("上周复盘会", "R01", TimeHelper.addDay(TODAY, -7), "09:00", "10:00", "10002", "张伟");
		save("下周评审会", "R02", TimeHelper.addDay(TODAY, 7), "14:00", "15:00", "10002", "张伟");
		// another day of this week (0 is Monday)
		int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7, other = today > 0 ? today - 1 : 1;
		save("部门碰头会", "R02", TimeHelper.addDay(TODAY, other - today), "09:00", "10:00", "10002", "张伟");
		MeetingListActivity a = list();
		// The list opens on today's day of this week, so next week's meeting and the one on
		// another day are absent.
		assertTrue(row(a, "周例会", false) > 0);
		assertTrue(shows(a.getWindow().getDecorView(), TODAY.substring(5)));
		assertEquals(-1, row(a, "下周评审会", false));
		assertEquals(-1, row(a, "部门碰头会", false));
		// One step back and then two forward lands on next week.
		a.findViewById(R.id.meeting_list_pre_week).performClick();
		settle();
		assertTrue(row(a, "上周复盘会", false) > 0);
		assertTrue(shows(a.getWindow().getDecorView(), TimeHelper.addDay(TODAY, -7).substring(5)));
		a.findViewById(R.id.meeting_list_next_week).performClick();
		settle();
		a.findViewById(R.id.meeting_list_next_week).performClick();
		settle();
		assertTrue(row(a, "下周评审会", false) > 0);
		// This week returns to today's day.
		a.findViewById(R.id.meeting_list_this_week).performClick();
		settle();
		assertTrue(row(a, "周例会", false) > 0);
		// Index other of DAYS is that meeting's day button, after which only that day's meetings
		// show.
		a.findViewById(DAYS[other]).performClick();
		settle();
		assertTrue(row(a, "部门碰头会", false) > 0);
		assertEquals(-1, row(a, "周例会", false));
	}

	@Test
	public void myTabListsMyMeetingsAndTheOtherTabAll() throws Exception {
		// Saved while logged in as the second user with a different participant; after switching
		// back, the first tab lists only the meeting tied to the admin.
		login("zhangwei", "Zhang@2024");
		save("财务例会", "R02", TODAY, "15:00", "16:00", "10004", "陈静");
		login("admin", "Admin@2024");
		save("周例会", "R01", TODAY, "09:00", "10:00", "10002", "张伟");
		MeetingListActivity a = list();
		assertTrue(row(a, "周例会", false) > 0);
		assertEquals(-1, row(a, "财务例会", false));
		// The right-hand tab lists all meetings, so both appear.
		a.findViewById(R.id.common_top_two_panel_right_btn).performClick();
		settle();
		assertTrue(row(a, "周例会", false) > 0);
		assertTrue(row(a, "财务例会", false) > 0);
	}

	@Test
	public void searchFindsMeetingsByTitleAndOpensOne() throws Exception {
		login("admin", "Admin@2024");
		// Twenty days ahead keeps it out of this week's list, so only the search can find it.
		String id = save("安全生产会", "R01", TimeHelper.addDay(TODAY, 20), "09:00", "10:00", "10002", "张伟");
		save("周例会", "R01", TODAY, "09:00", "10:00", "10002", "张伟");
		MeetingListActivity a = list();
		((EditText) a.findViewById(R.id.common_search_et)).setText("安全");
		// The search text is typed first; the click records a start of MeetingSearchActivity,
		// which must list only the matching title.
		a.findViewById(R.id.common_search_tv).performClick();
		MeetingSearchActivity search = next(MeetingSearchActivity.class, a);
		assertTrue(row(search, "安全生产会", false) > 0);
		assertEquals(-1, row(search, "周例会", false));
		row(search, "安全生产会", true);
		// The opened row's intent carries the id the save returned.
		assertEquals(id, shadowOf(search).getNextStartedActivity().getStringExtra("meetingId"));
	}

	@Test
	public void readsAMeetingFromTheList() throws Exception {
		login("admin", "Admin@2024");
		// Comma-joined ids and names give two participants, and the view shows the names joined as
		// given.
		save("周例会", "R01", TODAY, "09:00", "10:00", "10002,10003", "张伟,刘洋");
		MeetingListActivity a = list();
		row(a, "周例会", true);
		MeetingViewActivity view = next(MeetingViewActivity.class, a);
		assertEquals("周例会", text(view, R.id.meeting_view_theme));
		assertEquals(TODAY, text(view, R.id.meeting_view_date));
		assertEquals("09:00 ~ 10:00", text(view, R.id.meeting_view_time));
		// Room code R01 is displayed by its name.
		assertEquals("第一会议室", text(view, R.id.meeting_view_room));
		assertEquals("王建国", text(view, R.id.meeting_view_apply));
		assertEquals("张伟,刘洋", text(view, R.id.meeting_view_joiner));
		assertEquals("周例会议程", text(view, R.id.meeting_view_content));
		// the applicant may edit and delete; only the participants confirm
		assertEquals(View.VISIBLE, view.findViewById(R.id.meeting_view_edit_btn).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.meeting_view_unjoin_ll).getVisibility());
	}

	@Test
	public void editsAMeetingFromItsView() throws Exception {
		login("admin", "Admin@2024");
		String id = save("周例会", "R02", TimeHelper.addDay(TODAY, 1), "09:00", "10:00", "10002", "张伟");
		// opened as the push receiver opens it
		MeetingViewActivity view = Robolectric.buildActivity(MeetingViewActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MeetingViewActivity.class).putExtra("meetingId", id)).setup().get();
		settle();
		// The edit button records a start of the apply form, which opens filled with the saved
		// title, participants and room.
		view.findViewById(R.id.meeting_view_edit_btn).performClick();
		MeetingApplyActivity edit = next(MeetingApplyActivity.class, view);
		assertEquals("周例会", text(edit, R.id.meeting_title));
		assertEquals("张伟", text(edit, R.id.meeting_jion_names));
		assertEquals("第二会议室", text(edit, R.id.meeting_choose_text));
		((EditText) edit.findViewById(R.id.meeting_title)).setText("周例会(改)");
		((TextView) edit.findViewById(R.id.meeting_end_time)).setText("11:00");
		// Submitting saves and finishes the form; its result is replayed to the view, which then
		// shows the new title and time.
		edit.findViewById(R.id.meeting_submit).performClick();
		waitFor(edit::isFinishing);
		back(view, edit);
		assertEquals("周例会(改)", text(view, R.id.meeting_view_theme));
		assertEquals("09:00 ~ 11:00", text(view, R.id.meeting_view_time));
		// A single record means the edit replaced the meeting rather than adding one; the end time
		// is stored as typed and the room code stays R02.
		Map<String, Object> kept = server.records("meeting").get(0);
		assertEquals(1, server.records("meeting").size());
		assertEquals("11:00", kept.get("MEET_END_TIME"));
		assertEquals("R02", kept.get("M_ROOM_CODE"));
		// The view's result carries the meeting's date as isDate.
		assertEquals(TimeHelper.addDay(TODAY, 1), shadowOf(view).getResultIntent().getStringExtra("isDate"));
	}

	@Test
	public void editingKeepsTheRecorder() throws Exception {
		login("admin", "Admin@2024");
		// Saved directly with a recorder name and id, which save() leaves empty, so the form has a
		// recorder to keep.
		String id = new MeetingClient().meetEdit("", "周例会", "议程", "张伟", "刘洋", "R01", "", TimeHelper.addDay(TODAY, 1), "",
				"09:00:00", "10:00:00", "10002", "张伟", "", "", null, "10002", "10003", "11", "10").getString("MEETING_ID");
		MeetingViewActivity view = Robolectric.buildActivity(MeetingViewActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MeetingViewActivity.class).putExtra("meetingId", id)).setup().get();
		settle();
		view.findViewById(R.id.meeting_view_edit_btn).performClick();
		MeetingApplyActivity edit = next(MeetingApplyActivity.class, view);
		assertEquals("刘洋", text(edit, R.id.meeting_record));
		edit.findViewById(R.id.meeting_submit).performClick();
		waitFor(edit::isFinishing);
		// Submitting the untouched form must keep the recorder id.
		assertEquals("10003", server.records("meeting").get(0).get("RECORDER_ID"));
	}

	@Test
	public void deletesAMeetingFromItsView() throws Exception {
		login("admin", "Admin@2024");
		save("周例会", "R01", TODAY, "09:00", "10:00", "10002", "张伟");
		// The controller is kept so the list can be paused and resumed around the view, as when
		// another screen covers it.
		ActivityController<MeetingListActivity> c = Robolectric.buildActivity(MeetingListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MeetingListActivity.class)).setup();
		MeetingListActivity a = c.get();
		settle();
		row(a, "周例会", true);
		c.pause();
		MeetingViewActivity view = next(MeetingViewActivity.class, a);
		view.findViewById(R.id.common_top_panel_right_btn).performClick();
		// Taps the 确定 button on the confirmation dialog that the delete button opened.
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
		settle();
		assertTrue(view.isFinishing());
		assertTrue(server.records("meeting").isEmpty());
		// After resume the list must no longer show the deleted meeting.
		c.resume();
		settle();
		assertEquals(-1, row(a, "周例会", false));
	}

	@Test
	public void onlyTheApplicantMayChangeOrDelete() throws Exception {
		login("admin", "Admin@2024");
		String id = save("周例会", "R01", TODAY, "09:00", "10:00", "10002", "张伟");
		// Logging in again switches the session to the host, who is not the applicant.
		login("zhangwei", "Zhang@2024");
		MeetingViewActivity view = Robolectric.buildActivity(MeetingViewActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MeetingViewActivity.class).putExtra("meetingId", id)).setup().get();
		settle();
		assertEquals(View.GONE, view.findViewById(R.id.meeting_view_edit_btn).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.common_top_panel_right_btn).getVisibility());
		// The server also refuses the delete, with its own message, and the record remains.
		assertEquals("只有会议申请人可以删除会议!", new MeetingClient().meetDelete(id).getMsg());
		assertEquals(1, server.records("meeting").size());
	}

	@Test
	public void participantsConfirmAndAClashIsRefused() throws Exception {
		login("admin", "Admin@2024");
		// The two meetings overlap from 09:30 to 10:00 and list the same participant.
		String first = save("周例会", "R01", TODAY, "09:00", "10:00", "10002", "张伟");
		String second = save("预算会", "R02", TODAY, "09:30", "11:00", "10002", "张伟");
		login("zhangwei", "Zhang@2024");
		Intent open = new Intent(RuntimeEnvironment.getApplication(), MeetingViewActivity.class);
		MeetingViewActivity view = Robolectric.buildActivity(MeetingViewActivity.class, open.putExtra("meetingId", first)).setup().get();
		settle();
		// Confirming adds the user to the joined list.
		view.findViewById(R.id.meeting_view_joined).performClick();
		settle();
		assertEquals("张伟", text(view, R.id.meeting_view_joined_tv));

		// putExtra replaces meetingId on the same intent object, so this view opens the second
		// meeting.
		MeetingViewActivity other = Robolectric.buildActivity(MeetingViewActivity.class, open.putExtra("meetingId", second)).setup().get();
		settle();
		other.findViewById(R.id.meeting_view_joined).performClick();
		settle();
		// Confirming the overlapping meeting is refused with a toast naming the one already
		// confirmed.
		assertEquals("与您已确认参加的会议时间冲突:周例会", toast());
		// A decline with no reason only shows the prompt in the field's frame; the second tap,
		// after the reason is filled in, sends it.
		other.findViewById(R.id.meeting_view_unjoin).performClick();
		assertTrue(shows(other.findViewById(R.id.meeting_view_unjoin_et_fl), "请填写不参加的原因!"));
		((EditText) other.findViewById(R.id.meeting_view_unjoin_et)).setText("时间冲突");
		other.findViewById(R.id.meeting_view_unjoin).performClick();
		settle();
		assertEquals("张伟(时间冲突)", text(other, R.id.meeting_view_unjoin_tv));
		// One confirm record for the join and one for the decline.
		assertEquals(2, server.records("meetConfirm").size());
	}

	/**
	 * From the list's "申请会议": fills the form (room by its place in getRoomList, tomorrow, the times), takes
	 * 财务部 from the contact selector as the participants and 王建国 as host, and submits.
	 */
	private static MeetingApplyActivity apply(MeetingListActivity a, String title, int room, String start, String end) {
		Cache.conUnitSel.clear(); // the selection an earlier form left
		Cache.conPersonSel.clear();
		a.findViewById(R.id.meeting_list_apply).performClick();
		MeetingApplyActivity apply = next(MeetingApplyActivity.class, a);
		((Spinner) apply.findViewById(R.id.meeting_choose_room)).setSelection(room);
		((EditText) apply.findViewById(R.id.meeting_title)).setText(title);
		((EditText) apply.findViewById(R.id.meeting_date_start_text)).setText(TimeHelper.addDay(TODAY, 1));
		((TextView) apply.findViewById(R.id.meeting_start_time)).setText(start);
		((TextView) apply.findViewById(R.id.meeting_end_time)).setText(end);
		((EditText) apply.findViewById(R.id.meeting_host)).setText("王建国");
		// Opens the contact selector for participants; next builds it from the recorded start.
		apply.findViewById(R.id.meeting_jion_btn).performClick();
		ConDeptSelActivity sel = next(ConDeptSelActivity.class, apply);
		ListView people = (ListView) sel.findViewById(R.id.list);
		waitUntil(() -> shows(people, "财务部 (1)"));
		// Ticks the department whose row shows one member and finishes the selector; its result is
		// replayed to the form, which fills in that member's name.
		row(people, "财务部 (1)").findViewById(R.id.con_dept_dept_sel_checkbox).performClick();
		sel.findViewById(R.id.con_dept_sel_finish).performClick();
		back(apply, sel);
		waitUntil(() -> text(apply, R.id.meeting_jion_names).equals("陈静"));
		return apply;
	}

	@Test
	public void appliesForAMeetingAndSeesItInTheWeek() throws Exception {
		openContacts();
		// Writes a text file at the external storage root so the local file picker has something
		// to list.
		Files.write(new File(Environment.getExternalStorageDirectory(), "议程.txt").toPath(), "一、预算".getBytes(StandardCharsets.UTF_8));
		MeetingListActivity a = list();
		// Room index 1 in the spinner is the second room.
		MeetingApplyActivity apply = apply(a, "预算评审会", 1, "09:00", "10:00");
		assertEquals("第二会议室", text(apply, R.id.meeting_choose_text));
		// 添加附件 -> 选择本地文件
		apply.findViewById(R.id.meeting_files_btn).performClick();
		// Picks the local-file item from the attachment dialog's list.
		row(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), "选择本地文件", true);
		FileUploadActivity upload = next(FileUploadActivity.class, apply);
		row((ListView) upload.findViewById(R.id.list), "议程.txt", true);
		// The picker finishes after its right button, and replaying its result adds the file name
		// to the form.
		upload.findViewById(R.id.common_top_panel_right_btn).performClick();
		waitFor(upload::isFinishing);
		back(apply, upload);
		assertTrue(shows(apply.findViewById(R.id.meeting_file_names), "议程.txt"));

		apply.findViewById(R.id.meeting_submit).performClick();
		waitFor(apply::isFinishing);
		Map<String, Object> kept = server.records("meeting").get(0);
		assertEquals("R02", kept.get("M_ROOM_CODE"));
		// The participants field holds the one department member's id, and the applicant is the
		// logged-in user.
		assertEquals("10004", kept.get("MEET_ALL_STAFF"));
		assertEquals("10001", kept.get("APPLY_ID"));
		// The uploaded file's record and the meeting share one OBJECT_ID, which links the
		// attachment.
		assertEquals(server.records("file").get(0).get("OBJECT_ID"), kept.get("OBJECT_ID"));
		// the list opens on the new meeting's day
		back(a, apply);
		waitUntil(() -> row(a, "预算评审会", false) > 0);
		assertTrue(shows(a.getWindow().getDecorView(), TimeHelper.addDay(TODAY, 1).substring(5)));
	}

	@Test
	public void aRoomTakenAtThatTimeIsRefused() throws Exception {
		openContacts();
		save("周例会", "R01", TimeHelper.addDay(TODAY, 1), "09:00", "10:00", "10002", "张伟");
		// Index 0 is the first room, already booked from 09:00 to 10:00 tomorrow; 09:30 to 10:30
		// overlaps it by half an hour.
		MeetingApplyActivity apply = apply(list(), "预算评审会", 0, "09:30", "10:30");
		apply.findViewById(R.id.meeting_submit).performClick();
		settle();
		// The refusal keeps the form open and adds no record.
		assertEquals("第一会议室在该时间段已有会议:周例会", toast());
		assertFalse(apply.isFinishing());
		assertEquals(1, server.records("meeting").size());
	}

	@Test
	public void endBeforeStartIsRefusedWithTheFormsMessage() throws Exception {
		login("admin", "Admin@2024");
		MeetingListActivity a = list();
		a.findViewById(R.id.meeting_list_apply).performClick();
		MeetingApplyActivity apply = next(MeetingApplyActivity.class, a);
		((EditText) apply.findViewById(R.id.meeting_title)).setText("周例会");
		((EditText) apply.findViewById(R.id.meeting_date_start_text)).setText(TimeHelper.addDay(TODAY, 1));
		((TextView) apply.findViewById(R.id.meeting_start_time)).setText("10:00");
		((TextView) apply.findViewById(R.id.meeting_end_time)).setText("09:00");
		// The form's own check shows its message in the start time frame, so nothing reaches the
		// server and the form stays open.
		apply.findViewById(R.id.meeting_submit).performClick();
		assertTrue(shows(apply.findViewById(R.id.meeting_start_time_fl), "结束时间不能早于开始时间！"));
		settle();
		assertFalse(apply.isFinishing());
		assertTrue(server.records("meeting").isEmpty());
	}
}
