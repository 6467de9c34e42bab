/*
 * Drives the task screens end to end under Robolectric against the test server inherited from
 * OfficeTest. Tasks are created either directly through MissionClient (assign) or through the
 * list, form and detail activities. Each test then checks both what the screens show and the rows
 * the server keeps under "task", "file" and "taskPercent". The helpers form one path: openList
 * builds the list, pop and openRow start the next screen from the intent the list queued, and menu
 * picks popup items on the detail view. The order of login calls decides who owns, executes or
 * checks each task at every step.
 */
package com.bribetor.androidnma.activitypl.mission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.OfficeTest;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.activitypl.contact.ConDeptSelActivity;
import com.bribetor.androidnma.activitypl.file.FileUploadActivity;
import com.bribetor.androidnma.client.MissionClient;
import com.bribetor.androidnma.domain.Contact;
import com.bribetor.util.Cache;
import com.bribetor.ioop.bcs.agreement.pojo.ResponseObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

public class MissionTest extends OfficeTest {

	/**
	 * Shared start and end times used by every form fill and every direct assign call; readsATask
	 * compares the start back against the detail screen.
	 */
	private static final String START = "2099-06-01 09:00:00", END = "2099-06-30 18:00:00";
	/**
	 * The Robolectric application, used to build intents and to reach the shadowed popup windows
	 * and system services.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Runs after each test: the location property set in the progress test would otherwise reach
	 * later tests, and Cache's person and unit selections are static, so a choice made in one test
	 * would preload the next form.
	 */
	@After
	public void clear() {
		System.clearProperty("nma.location");
		Cache.conPersonSel.clear();
		Cache.conUnitSel.clear();
	}

	/** Assigns ("0") or saves as a draft ("1") a task through the app's client as the logged-in user; returns its id. */
	private String assign(String title, String executor, String name, String optType) throws Exception {
		// The title is passed both as the title and as the base of the description (title plus a
		// suffix), followed by the executor's id and name, the session id and user name from
		// Cache, the shared times and optType; the test fails at once unless getSuccess is 0.
		assertEquals(0, new MissionClient().assignOrSaveDraft("", title, title + "的说明", executor, name, "", "", Cache.SID,
				Cache.USER_NAME, "", "", START, END, "1", optType, "0", "0", "", "0").getSuccess());
		// The new id is read from the last stored task row, so this relies on the server appending
		// each new task at the end of its records.
		List<Map<String, Object>> tasks = server.records("task");
		return (String) tasks.get(tasks.size() - 1).get("TASK_ID");
	}

	/**
	 * Finds a task row by TASK_ID in the server's records and returns null when none matches,
	 * which the delete tests use to show that a task is gone.
	 */
	private Map<String, Object> task(String id) {
		for (Map<String, Object> t : server.records("task")) {
			if (id.equals(t.get("TASK_ID"))) {
				return t;
			}
		}
		return null;
	}

	/** Opens the task list as the navigation will for type 1700 (a plain intent). */
	private MissionListActivity openList() {
		return Robolectric.buildActivity(MissionListActivity.class, new Intent(app, MissionListActivity.class)).setup().get();
	}

	/**
	 * True when anything under the activity's android.R.id.list view shows the text; only views
	 * the list has created are searched.
	 */
	private static boolean listShows(Activity list, String text) {
		return shows(list.findViewById(android.R.id.list), text);
	}

	/** Picks an entry of the list's top menu (new, mine, assigned, to check, shared, saved, delete). */
	private void pop(MissionListActivity list, int entry) {
		// The top-right button opens the popup; the entry is then looked up by id in the latest
		// popup window the application shadow recorded, so this must run right after the click.
		list.findViewById(R.id.common_top_panel_right_btn).performClick();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(entry).performClick();
	}

	/** Clicks the row showing the text and opens the screen the list starts for it. */
	private static <T extends Activity> T openRow(Activity list, String text, Class<T> type) {
		clickRow(list, text);
		// peekNextStartedActivity leaves the intent queued, unlike getNextStartedActivity, so the
		// list's queue still holds it afterwards.
		return Robolectric.buildActivity(type, shadowOf(list).peekNextStartedActivity()).setup().get();
	}

	private static void clickRow(Activity list, String text) {
		// Waits for the text first, because the list fills asynchronously, then scans only the
		// children currently laid out; a matching row scrolled out of view is not clicked.
		waitFor(() -> listShows(list, text));
		ListView lv = (ListView) list.findViewById(android.R.id.list);
		for (int i = 0; i < lv.getChildCount(); i++) {
			if (shows(lv.getChildAt(i), text)) {
				// The adapter position is taken from the view rather than the child index, because
				// the two differ once the list has header rows or is scrolled; it is passed as
				// both position and id.
				int pos = lv.getPositionForView(lv.getChildAt(i));
				lv.performItemClick(lv.getChildAt(i), pos, pos);
				// Stops at the first match, so when several rows show the text only the topmost
				// laid-out one is clicked.
				break;
			}
		}
	}

	/** Opens a task from the list and waits for its detail. */
	private static MissionViewActivity view(Activity list, String title) {
		MissionViewActivity view = openRow(list, title, MissionViewActivity.class);
		// The detail loads after setup, so the wait is on the title field holding the task's
		// title.
		waitFor(() -> title.equals(text(view, R.id.mission_view_title)));
		return view;
	}

	/** Picks an item of the view's bottom left (view) or right (operate) menu. */
	private void menu(MissionViewActivity view, int button, int item) {
		// Item indices depend on who is viewing: in these tests operate item 0 submits progress
		// for the executor, passes the task for the checker and opens the cancel dialog for the
		// assigner, and operate item 1 opens the attachment menu.
		view.findViewById(button).performClick();
		ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(android.R.id.list);
		// A row view is built from the popup list's adapter for the item index, and that item is
		// clicked with id 0.
		menu.performItemClick(menu.getAdapter().getView(item, null, menu), item, 0);
	}

	/**
	 * Reads the text of a TextView by id; a view of another type under that id fails with a
	 * ClassCastException.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Fills the form's title and times. */
	private static void fill(MissionAddActivity add, String title) {
		((EditText) add.findViewById(R.id.mission_add_title)).setText(title);
		((EditText) add.findViewById(R.id.mission_add_start_date)).setText(START);
		((EditText) add.findViewById(R.id.mission_add_end_date)).setText(END);
	}

	/** Chooses the executors in the contact selector, which hands them back in Cache.conPersonSel. */
	private static void executors(MissionAddActivity add, String... idsAndNames) {
		add.findViewById(R.id.mission_add_executer).performClick();
		// getNextStartedActivity takes the selector intent off the queue, and that same intent is
		// handed back to receiveResult below so the form can match the result to its request.
		Intent sel = shadowOf(add).getNextStartedActivity();
		assertEquals(ConDeptSelActivity.class.getName(), sel.getComponent().getClassName());
		LinkedHashMap<String, Contact> people = new LinkedHashMap<String, Contact>();
		// Arguments come in id/name pairs, so ("10002", a name, "10004", a name) gives two
		// contacts keyed by id in that order; an odd count throws ArrayIndexOutOfBoundsException
		// on the missing name.
		for (int i = 0; i < idsAndNames.length; i += 2) {
			people.put(idsAndNames[i], new Contact(1, "1001", idsAndNames[i], "", idsAndNames[i + 1], ""));
		}
		// The people are stored under key "1001", the same value passed as the second Contact
		// constructor argument.
		Cache.conPersonSel.put("1001", people);
		shadowOf(add).receiveResult(sel, Activity.RESULT_OK, null);
		// The executor field is filled after the result arrives, so the wait is on that field
		// becoming non-empty.
		waitFor(() -> text(add, R.id.mission_add_executer).length() > 0);
	}

	/** Picks "选择本地文件" on a screen's attachment menu and uploads a file from the SD card through the upload screen. */
	private static void upload(Activity screen, String name) throws Exception {
		// The file is written to external storage first so the upload screen can list it by name.
		Files.write(new File(Environment.getExternalStorageDirectory(), name).toPath(), "内容".getBytes(StandardCharsets.UTF_8));
		// Menu item id 3 is the local-file entry; calling onContextItemSelected directly skips
		// opening the context menu.
		screen.onContextItemSelected(new RoboMenuItem(3));
		Intent start = shadowOf(screen).getNextStartedActivity();
		FileUploadActivity up = Robolectric.buildActivity(FileUploadActivity.class, start).setup().get();
		ListView files = (ListView) up.findViewById(R.id.list);
		// Unlike clickRow, this builds every adapter row, shown or not, and clicks each row
		// showing the name without stopping, so all matches get selected.
		for (int i = 0; i < files.getCount(); i++) {
			View row = files.getAdapter().getView(i, null, files);
			if (shows(row, name)) {
				files.performItemClick(row, i, i);
			}
		}
		// The top-right button submits the selection; once the upload screen finishes, its result
		// intent is replayed to the caller through the original start intent.
		up.findViewById(R.id.common_top_panel_right_btn).performClick();
		waitFor(up::isFinishing);
		shadowOf(screen).receiveResult(start, Activity.RESULT_OK, shadowOf(up).getResultIntent());
	}

	@Test
	public void listsUnfinishedFinishedAndOwnTasks() throws Exception {
		// Three tasks for one executor: two are assigned (optType "0") and one is saved as a draft
		// ("1"); the executor then reports 100 percent on one of them.
		login("admin", "Admin@2024");
		assign("季度报表", "10002", "张伟", "0");
		String done = assign("设备巡检", "10002", "张伟", "0");
		assign("年会筹备", "10002", "张伟", "1");
		login("zhangwei", "Zhang@2024");
		assertEquals(0, new MissionClient().submitProgress(done, 100, "巡检完毕", "", "").getSuccess());
		MissionListActivity list = openList();
		// The default list shows unfinished tasks only, so the finished task appears only on the
		// finished tab, where its row carries the 待验收 status text.
		waitFor(() -> listShows(list, "季度报表"));
		assertFalse(listShows(list, "设备巡检"));
		list.findViewById(R.id.mission_list_top_finished_btn).performClick();
		waitFor(() -> listShows(list, "设备巡检"));
		assertTrue(listShows(list, "待验收"));
		assertFalse(listShows(list, "季度报表"));

		// Back as the assigner, the assigned view lists both assigned tasks but not the draft,
		// which appears only under saved drafts.
		login("admin", "Admin@2024");
		MissionListActivity mine = openList();
		pop(mine, R.id.mission_list_pop_assign_ll);
		waitFor(() -> listShows(mine, "季度报表") && listShows(mine, "设备巡检"));
		assertEquals("我分配的", text(mine, R.id.common_top_panel_middle_tv));
		assertFalse(listShows(mine, "年会筹备"));
		pop(mine, R.id.mission_list_pop_save_ll);
		waitFor(() -> listShows(mine, "年会筹备"));
		assertFalse(listShows(mine, "季度报表"));
	}

	@Test
	public void assignsATaskToPeopleWithAnAttachment() throws Exception {
		login("admin", "Admin@2024");
		MissionListActivity list = openList();
		pop(list, R.id.mission_list_pop_new_ll);
		// The form's start intent is kept so the form's result can be handed back to the list
		// later.
		Intent start = shadowOf(list).getNextStartedActivity();
		MissionAddActivity add = Robolectric.buildActivity(MissionAddActivity.class, start).setup().get();
		fill(add, "季度报表");
		executors(add, "10002", "张伟", "10004", "陈静");
		assertEquals("张伟,陈静", text(add, R.id.mission_add_executer));
		// The layout holding the charge choice is expected to be visible once two executors are
		// chosen.
		assertEquals(View.VISIBLE, add.findViewById(R.id.mission_charge_linearLayout).getVisibility());
		add.findViewById(R.id.mission_add_upload_btn).performClick();
		upload(add, "报表模板.txt");
		assertTrue(shows(add.findViewById(R.id.mission_add_file_names), "报表模板.txt"));
		add.findViewById(R.id.mission_add_bottom_submit).performClick();
		waitFor(add::isFinishing);

		// The server keeps the executor ids comma-joined in the chosen order, the logged-in
		// assigner as checker and STATE "1"; the uploaded file is linked through an OBJECT_ID
		// equal to the new task's id.
		Map<String, Object> t = server.records("task").get(0);
		assertEquals("10002,10004", t.get("EXECUTE_USER_IDS"));
		assertEquals("10001", t.get("CHECK_USER_ID"));
		assertEquals("1", t.get("STATE"));
		assertEquals(server.records("file").get(0).get("OBJECT_ID"), t.get("TASK_ID"));
		// back in the list, the tasks I assigned are shown, and the new one shows its attachment
		shadowOf(list).receiveResult(start, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		waitFor(() -> "我分配的".equals(text(list, R.id.common_top_panel_middle_tv)));
		MissionViewActivity view = view(list, "季度报表");
		assertTrue(shows(view.findViewById(R.id.mission_view_file), "报表模板.txt"));
	}

	@Test
	public void savesADraftAndAssignsItLater() throws Exception {
		login("admin", "Admin@2024");
		MissionListActivity list = openList();
		pop(list, R.id.mission_list_pop_new_ll);
		Intent start = shadowOf(list).getNextStartedActivity();
		MissionAddActivity add = Robolectric.buildActivity(MissionAddActivity.class, start).setup().get();
		fill(add, "年会筹备");
		executors(add, "10005", "李娜");
		// The top-right button saves a draft instead of assigning, so the stored STATE is "0".
		add.findViewById(R.id.common_top_panel_right_btn).performClick();
		waitFor(add::isFinishing);
		assertEquals("0", server.records("task").get(0).get("STATE"));

		shadowOf(list).receiveResult(start, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		// After a draft is saved the list switches to the saved-drafts view, whose rows show the
		// 未开始 status.
		waitFor(() -> "暂存任务".equals(text(list, R.id.common_top_panel_middle_tv)) && listShows(list, "未开始"));
		// a draft opens in the form again, with its people read back
		MissionAddActivity edit = openRow(list, "年会筹备", MissionAddActivity.class);
		waitFor(() -> "李娜".equals(text(edit, R.id.mission_add_executer)));
		assertEquals("年会筹备", text(edit, R.id.mission_add_title));
		// The reopened draft also has its checker field filled with the logged-in user's display
		// name.
		assertEquals("王建国", text(edit, R.id.mission_add_checker));
		edit.findViewById(R.id.mission_add_bottom_submit).performClick();
		waitFor(edit::isFinishing);
		// Submitting the reopened draft updates the same row rather than adding a second one, and
		// moves it to STATE "1".
		assertEquals(1, server.records("task").size());
		assertEquals("1", server.records("task").get(0).get("STATE"));
	}

	@Test
	public void assigningWithNoExecutorIsRefusedWithTheCodesMessage() throws Exception {
		login("admin", "Admin@2024");
		MissionListActivity list = openList();
		pop(list, R.id.mission_list_pop_new_ll);
		MissionAddActivity add = Robolectric.buildActivity(MissionAddActivity.class, shadowOf(list).getNextStartedActivity())
				.setup().get();
		fill(add, "季度报表");
		// With no executor chosen, the form refuses the submit by itself: the message appears in
		// the executor field's frame and the form stays open.
		add.findViewById(R.id.mission_add_bottom_submit).performClick();
		assertTrue(shows(add.findViewById(R.id.mission_add_executer_fl), "请至少选择一个执行人!"));
		assertFalse(add.isFinishing());
		// the server refuses it as well
		ResponseObject r = new MissionClient().assignOrSaveDraft("", "季度报表", "", "", "", "", "", Cache.SID, Cache.USER_NAME,
				"", "", START, END, "2", "0", "0", "0", "", "0");
		assertEquals("请至少选择一个执行人!", r.getMsg());
		assertTrue(server.records("task").isEmpty());
	}

	@Test
	public void readsATask() throws Exception {
		login("admin", "Admin@2024");
		assign("设备巡检", "10002", "张伟", "0");
		login("zhangwei", "Zhang@2024");
		MissionViewActivity view = view(openList(), "设备巡检");
		// The detail shows the description built by assign, the priority text 中, the shared start
		// time, the executor and the assigner as acceptor; a fresh task shows 0%.
		assertEquals("设备巡检的说明", text(view, R.id.mission_view_content));
		assertEquals("中", text(view, R.id.mission_view_priority));
		assertEquals(START, text(view, R.id.mission_view_start_time));
		assertEquals("张伟", text(view, R.id.mission_view_executor));
		assertEquals("王建国", text(view, R.id.mission_view_acceptor));
		assertEquals("当前进度：0%", text(view, R.id.mission_view_progress_txt));
		// the executor may report progress
		assertTrue(view.findViewById(R.id.mission_view_progress_seekbar).isEnabled());
		assertEquals(View.VISIBLE, view.findViewById(R.id.mission_view_bottom_ll_right).getVisibility());
	}

	@Test
	public void addsASubTaskAndListsIt() throws Exception {
		login("admin", "Admin@2024");
		String parent = assign("季度报表", "10002", "张伟", "0");
		login("zhangwei", "Zhang@2024");
		MissionViewActivity view = view(openList(), "季度报表");
		// View item 1 opens the parent's sub-task list, which starts empty (the no-data view is
		// shown) and offers the executor an add button.
		menu(view, R.id.mission_view_bottom_view_btn, 1);
		MissionSubMissionListActivity subs = Robolectric.buildActivity(MissionSubMissionListActivity.class,
				shadowOf(view).getNextStartedActivity()).setup().get();
		waitFor(() -> subs.findViewById(R.id.listview_nodata).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, subs.findViewById(R.id.common_top_panel_right_btn).getVisibility());
		subs.findViewById(R.id.common_top_panel_right_btn).performClick();
		MissionAddActivity add = Robolectric.buildActivity(MissionAddActivity.class, shadowOf(subs).getNextStartedActivity())
				.setup().get();
		fill(add, "收集数据");
		executors(add, "10004", "陈静");
		add.findViewById(R.id.mission_add_bottom_submit).performClick();
		waitFor(add::isFinishing);
		// The sub-task is the second stored row and points at the parent through PARENT_ID.
		assertEquals(parent, server.records("task").get(1).get("PARENT_ID"));

		// the form opens the parent's sub-task list again, which shows the new one
		Intent reopen = shadowOf(add).getNextStartedActivity();
		assertEquals(MissionSubMissionListActivity.class.getName(), reopen.getComponent().getClassName());
		MissionSubMissionListActivity again = Robolectric.buildActivity(MissionSubMissionListActivity.class, reopen).setup().get();
		MissionViewActivity sub = openRow(again, "收集数据", MissionViewActivity.class);
		waitFor(() -> "陈静".equals(text(sub, R.id.mission_view_executor)));
		// A sub-task's detail shows its own heading in the top panel.
		assertEquals("子任务详情", text(sub, R.id.common_top_panel_middle_tv));
	}

	@Test
	public void submitsProgressWithEvidenceAndSeesItInTheProgressList() throws Exception {
		login("admin", "Admin@2024");
		String id = assign("设备巡检", "10002", "张伟", "0");
		login("zhangwei", "Zhang@2024");
		MissionViewActivity view = view(openList(), "设备巡检");
		// an untouched bar is not submitted
		menu(view, R.id.mission_view_bottom_oper_btn, 0);
		assertEquals("请更改进度后提交!", toast());

		// the place: the device's fix, handed on by the application while this screen is on top
		System.setProperty("nma.location", "32.05,118.78,江苏省,南京市,玄武区,中山路");
		// Makes this view the top activity of the single running task and enables the GPS provider
		// before the locate button is pressed.
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = view.getComponentName();
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		view.findViewById(R.id.mission_view_locate_btn).performClick();
		// The shown place joins the province, city, district and street fields of the property
		// with no separator, while the stored coordinate keeps only the first two fields,
		// "32.05,118.78".
		waitFor(() -> "江苏省南京市玄武区中山路".equals(text(view, R.id.mission_view_locate_show)));
		((SeekBar) view.findViewById(R.id.mission_view_progress_seekbar)).setProgress(60);
		((EditText) view.findViewById(R.id.mission_view_progress_declare)).setText("已巡检一半");
		// Operate item 1 opens the attachment menu that upload() then answers; item 0 then
		// submits.
		menu(view, R.id.mission_view_bottom_oper_btn, 1);
		upload(view, "巡检照片.txt");
		menu(view, R.id.mission_view_bottom_oper_btn, 0);
		// The submission is asynchronous; the server keeps one taskPercent row holding the
		// percentage as a string, the coordinate and one file id, and copies the percentage onto
		// the task.
		waitFor(() -> server.records("taskPercent").size() == 1);
		Map<String, Object> p = server.records("taskPercent").get(0);
		assertEquals(id, p.get("MISSION_ID"));
		assertEquals("60", p.get("PERCENTAGE"));
		assertEquals("32.05,118.78", p.get("LOCATION_COOR"));
		assertEquals(1, ((List<?>) p.get("FILE_IDS")).size());
		assertEquals("60", task(id).get("PERCENTAGE"));

		// View item 0 opens the progress list for this task.
		menu(view, R.id.mission_view_bottom_view_btn, 0);
		MissionInEvidenceActivity progress = Robolectric.buildActivity(MissionInEvidenceActivity.class,
				shadowOf(view).getNextStartedActivity()).setup().get();
		waitFor(() -> listShows(progress, "进度：60%"));
		assertTrue(listShows(progress, "位置信息：江苏省南京市玄武区中山路"));
		assertTrue(listShows(progress, "已巡检一半"));
		// the evidence opens from the row's attachment icon
		ListView lv = (ListView) progress.findViewById(android.R.id.list);
		// Builds the adapter row at index 1 and clicks its attachment icon; the dialog that opens
		// lists the uploaded file.
		View row = lv.getAdapter().getView(1, null, lv);
		row.findViewById(R.id.mission_in_evidence_item_attach).performClick();
		assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "巡检照片.txt"));
	}

	@Test
	public void reportsProgressTwiceFromOneView() throws Exception {
		login("admin", "Admin@2024");
		String id = assign("设备巡检", "10002", "张伟", "0");
		login("zhangwei", "Zhang@2024");
		MissionViewActivity view = view(openList(), "设备巡检");
		((SeekBar) view.findViewById(R.id.mission_view_progress_seekbar)).setProgress(30);
		((EditText) view.findViewById(R.id.mission_view_progress_declare)).setText("已巡检三成");
		menu(view, R.id.mission_view_bottom_oper_btn, 0);
		// The first submission must finish (its success toast is shown) before the bar is moved
		// again, so the second submit runs on the same view after the first has completed.
		waitFor(() -> "进度提交成功!".equals(toast()));
		((SeekBar) view.findViewById(R.id.mission_view_progress_seekbar)).setProgress(60);
		((EditText) view.findViewById(R.id.mission_view_progress_declare)).setText("已巡检一半");
		menu(view, R.id.mission_view_bottom_oper_btn, 0);
		waitFor(() -> "60".equals(task(id).get("PERCENTAGE")));
	}

	@Test
	public void editingATaskKeepsItsChosenHead() throws Exception {
		login("admin", "Admin@2024");
		// The draft is saved directly with two executors and a separate head id and name, "10004",
		// which must survive the save from the form.
		assertEquals(0, new MissionClient().assignOrSaveDraft("", "年会筹备", "", "10002,10004", "张伟,陈静", "10004", "陈静",
				Cache.SID, Cache.USER_NAME, "", "", START, END, "1", "1", "0", "0", "", "0").getSuccess());
		MissionListActivity list = openList();
		pop(list, R.id.mission_list_pop_save_ll);
		MissionAddActivity edit = openRow(list, "年会筹备", MissionAddActivity.class);
		waitFor(() -> "张伟,陈静".equals(text(edit, R.id.mission_add_executer)));
		// Saving again from the form without touching the people must leave HEAD_USER_ID
		// unchanged.
		edit.findViewById(R.id.common_top_panel_right_btn).performClick();
		waitFor(edit::isFinishing);
		assertEquals("10004", server.records("task").get(0).get("HEAD_USER_ID"));
	}

	@Test
	public void passesAFinishedTask() throws Exception {
		login("admin", "Admin@2024");
		String id = assign("设备巡检", "10002", "张伟", "0");
		String open = assign("季度报表", "10002", "张伟", "0");
		login("zhangwei", "Zhang@2024");
		// Only the first task is reported at 100 percent; the second stays unfinished.
		new MissionClient().submitProgress(id, 100, "巡检完毕", "", "");
		login("admin", "Admin@2024");
		// only a finished task can be accepted
		assertEquals(1, new MissionClient().checkingPass(open, "00D").getSuccess());
		MissionListActivity list = openList();
		pop(list, R.id.mission_list_pop_check_ll);
		waitFor(() -> "我验收的".equals(text(list, R.id.common_top_panel_middle_tv)));
		MissionViewActivity view = view(list, "设备巡检");
		// For the checker, operate item 0 passes the task; the view finishes with STATE "3" and
		// hands "00C" back to its caller in the "type" extra.
		menu(view, R.id.mission_view_bottom_oper_btn, 0);
		waitFor(view::isFinishing);
		assertEquals("3", task(id).get("STATE"));
		assertEquals("00C", shadowOf(view).getResultIntent().getStringExtra("type"));

		// a task not passed goes back to its executor, who reports on it again
		login("zhangwei", "Zhang@2024");
		new MissionClient().submitProgress(open, 100, "报表完成", "", "");
		login("admin", "Admin@2024");
		// After a 100 percent report, checkingPass with "00E" succeeds on the task where the "00D"
		// call failed while it was unfinished.
		assertEquals(0, new MissionClient().checkingPass(open, "00E").getSuccess());
		login("zhangwei", "Zhang@2024");
		MissionViewActivity again = view(openList(), "季度报表");
		((SeekBar) again.findViewById(R.id.mission_view_progress_seekbar)).setProgress(100);
		((EditText) again.findViewById(R.id.mission_view_progress_declare)).setText("报表已改");
		menu(again, R.id.mission_view_bottom_oper_btn, 0);
		// Reporting 100 percent again asks for confirmation in a dialog; after 确定 the task's STATE
		// becomes "2".
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
		waitFor(() -> "2".equals(task(open).get("STATE")));
	}

	@Test
	public void cancelsATaskWithAReason() throws Exception {
		login("admin", "Admin@2024");
		String id = assign("设备巡检", "10002", "张伟", "0");
		MissionListActivity list = openList();
		pop(list, R.id.mission_list_pop_assign_ll);
		MissionViewActivity view = view(list, "设备巡检");
		// For the assigner, operate item 0 opens the cancel dialog; an empty reason is refused
		// with a toast and the dialog stays usable.
		menu(view, R.id.mission_view_bottom_oper_btn, 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.mission_cancel_undo_btn).performClick();
		assertEquals("请输入撤销理由!", toast());
		((EditText) dialog.findViewById(R.id.mission_cancel_edit)).setText("计划调整");
		dialog.findViewById(R.id.mission_cancel_undo_btn).performClick();
		waitFor(view::isFinishing);
		// A cancelled task has STATE "4" and keeps its reason in CANCEL_CAUSE.
		assertEquals("4", task(id).get("STATE"));
		assertEquals("计划调整", task(id).get("CANCEL_CAUSE"));
	}

	@Test
	public void deletesDraftsAndCancelledTasks() throws Exception {
		login("admin", "Admin@2024");
		String first = assign("年会筹备", "10002", "张伟", "1");
		assign("团建方案", "10002", "张伟", "1");
		MissionListActivity list = openList();
		pop(list, R.id.mission_list_pop_save_ll);
		waitFor(() -> listShows(list, "年会筹备") && listShows(list, "团建方案"));
		// The delete entry switches the list into a selection mode with a bottom delete bar, where
		// a clicked row is selected rather than opened.
		pop(list, R.id.mission_list_pop_del_ll);
		assertEquals(View.VISIBLE, list.findViewById(R.id.common_bottom_del_ll).getVisibility());
		clickRow(list, "年会筹备");
		list.findViewById(R.id.common_bottom_del_del).performClick();
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
		waitFor(() -> !listShows(list, "年会筹备"));
		assertTrue(listShows(list, "团建方案"));
		// Only the selected draft is removed; the other draft stays listed.
		assertEquals(null, task(first));

		// a cancelled task is deleted from its view
		String cancelled = assign("设备巡检", "10002", "张伟", "0");
		// The task is cancelled directly before the assigned view is chosen, so the list loads it
		// already cancelled.
		new MissionClient().cancleMission(cancelled, "计划调整", "", "0");
		pop(list, R.id.mission_list_pop_assign_ll);
		MissionViewActivity view = view(list, "设备巡检");
		View delete = view.findViewById(R.id.common_top_panel_right_btn);
		// Sends a down and then an up event at the same time and point, so the button receives a
		// complete tap as touch events.
		long t = SystemClock.uptimeMillis();
		delete.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		delete.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
		waitFor(view::isFinishing);
		assertEquals(null, task(cancelled));
	}

	@Test
	public void aDraftDeletedElsewhereIsNotReportedDeleted() throws Exception {
		login("admin", "Admin@2024");
		String id = assign("年会筹备", "10002", "张伟", "1");
		MissionListActivity list = openList();
		pop(list, R.id.mission_list_pop_save_ll);
		waitFor(() -> listShows(list, "年会筹备"));
		// The draft is deleted on the server while the list still shows it.
		assertEquals(0, new MissionClient().delMission(id).getSuccess());
		pop(list, R.id.mission_list_pop_del_ll);
		clickRow(list, "年会筹备");
		list.findViewById(R.id.common_bottom_del_del).performClick();
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
		// Deleting that stale row through the list shows the server's message in a toast instead
		// of removing anything.
		waitFor(() -> "任务不存在或不能删除".equals(toast()));
	}

	@Test
	public void commentsOnATask() throws Exception {
		login("admin", "Admin@2024");
		String id = assign("设备巡检", "10002", "张伟", "0");
		MissionClient client = new MissionClient();
		assertEquals(0, client.addMissionComment(id, "请按时完成").getSuccess());
		// A comment made only of whitespace is refused with its message.
		assertEquals("评论内容不能为空", client.addMissionComment(id, " ").getMsg());
		login("zhangwei", "Zhang@2024");
		// The second argument "1" is passed as given; the server returns the comments under
		// COMMON_LIST with their content and the commenter's display name.
		List<Map<String, String>> comments = client.getMissionComment(id, "1").getList("COMMON_LIST");
		assertEquals(1, comments.size());
		assertEquals("请按时完成", comments.get(0).get("COMMON_CONTENT"));
		assertEquals("王建国", comments.get(0).get("COMMON_USER"));
		// someone the task does not concern can neither read nor comment
		login("chenjing", "Chen@2024");
		assertEquals(1, client.getMissionComment(id, "1").getSuccess());
		assertEquals(1, client.addMissionComment(id, "收到").getSuccess());
	}
}
