/*
 * Covers the work plan screens end to end: listing by kind, tab, page and title, writing and
 * sending plans with detail items, drafts with attachments, validation, reading, approval,
 * cancelling, turning a plan into a report, comments, deleting drafts and plans asked for by
 * others. Plans are made either through the app's WorkplanClient as the logged-in user or through
 * the screens, and they are checked in the inherited server's records. Screens the list starts are
 * built from the intents on its shadow, and their results are handed back by hand through back.
 * Chooser screens are answered the same way, with a result, after Cache has been filled.
 */
package com.bribetor.androidnma.activitypl.workplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.OfficeTest;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.activitypl.contact.ConDeptSelActivity;
import com.bribetor.androidnma.activitypl.file.FileUploadActivity;
import com.bribetor.androidnma.activitypl.report.ReportListActivity;
import com.bribetor.androidnma.client.WorkplanClient;
import com.bribetor.androidnma.domain.Contact;
import com.bribetor.androidnma.domain.WorkplanListInfo;
import com.bribetor.util.Cache;
import com.bribetor.util.TimeHelper;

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

/**
 * For the cast of the report detail list read from the server's records to a list of maps.
 */
@SuppressWarnings("unchecked")
public class WorkplanTest extends OfficeTest {

	/**
	 * The list set up by openList; rows, count, title and menu all read it.
	 */
	private WorkplanListActivity list;
	/** The intent with which the list last started a screen. */
	private Intent started;

	/** No one chosen in the contact selector (Cache is static and outlives a test). */
	@Before
	@After
	public void freshCache() {
		Cache.conPersonSel.clear();
		Cache.conUnitSel.clear();
	}

	/** Sends (00A) or keeps (00B) a day plan with one detail item through the app's client as the logged-in user; returns its id. */
	private String plan(String state, String type, String title, String checkers, String names) throws Exception {
		// The three dates are the same day. Detail and target are one-element JSON arrays named
		// after the title, which theCheckerReadsAPlanAndItsWriterSeesItRead looks for on screen.
		assertEquals(0, new WorkplanClient().addPlan("", title, type, state, "2025-07-01", "2025-07-01", "2025-07-01", checkers,
				names, "", "", title + "内容", "[\"" + title + "明细\"]", "[\"" + title + "目标\"]", "", "1", "1").getSuccess());
		// The id is read from the last stored plan, so the newest record must be the one just
		// added.
		List<Map<String, Object>> plans = server.records("plan");
		return (String) plans.get(plans.size() - 1).get("PLAN_ID");
	}

	private Map<String, Object> stored(String title) {
		// The first stored plan with the title, or null.
		return server.records("plan").stream().filter(p -> title.equals(p.get("PLAN_TITLE"))).findAny().orElse(null);
	}

	/** Opens the plan list as the navigation will for type 1800 (a plain intent): my sent day plans. */
	private void openList() {
		list = Robolectric.buildActivity(WorkplanListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), WorkplanListActivity.class)).setup().get();
		// Runs posted work on the main looper so that the pager has laid out its pages before the
		// test waits.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The list of the pager's current page (laid out at its position times the pager's width), null until it is. */
	private ListView rows() {
		ViewPager pager = (ViewPager) list.findViewById(R.id.pager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			// ViewPager keeps neighbouring pages as children too. The current page is the child
			// whose left edge equals current item times pager width; for example, item 1 of a
			// 480-pixel-wide pager sits at left 480.
			if (page.getLeft() == pager.getCurrentItem() * pager.getWidth() && page.findViewById(android.R.id.list) != null) {
				return (ListView) page.findViewById(android.R.id.list);
			}
		}
		return null;
	}

	/** The plans the page holds (its rows less the pull indicators); -1 while the page is not laid out. */
	private int count() {
		// Subtracts the header and footer rows, so a page of 10 plans has 12 rows. An adapter not
		// yet set counts as 0 plans.
		return rows() == null ? -1 : rows().getAdapter() == null ? 0 : rows().getCount() - 2;
	}

	private boolean listShows(String text) {
		return rows() != null && shows(rows(), text);
	}

	private String title() {
		return text(list, R.id.common_top_panel_middle_tv);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Picks an item of a bottom menu (R.id.workplan_list_bottom_left_btn or _right_btn). */
	private void menu(int button, String item) {
		list.findViewById(button).performClick();
		// The menu is a popup holding a ListView. Its rows are built fresh from the adapter, since
		// the popup is not laid out, and any row showing the text is clicked with position and id
		// both i.
		ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(android.R.id.list);
		for (int i = 0; i < menu.getCount(); i++) {
			View row = menu.getAdapter().getView(i, null, menu);
			if (shows(row, item)) {
				menu.performItemClick(row, i, i);
			}
		}
	}

	/** Opens the plan shown in the list with the intent the list builds. */
	private WorkplanViewActivity openRow(String text) {
		waitFor(() -> listShows(text));
		ListView lv = rows();
		for (int i = 0; i < lv.getChildCount(); i++) {
			if (shows(lv.getChildAt(i), text)) {
				lv.performItemClick(lv.getChildAt(i), lv.getPositionForView(lv.getChildAt(i)), 0);
			}
		}
		// Kept in started so that back can pair the list's request with the plan screen's result.
		started = shadowOf(list).getNextStartedActivity();
		WorkplanViewActivity view = Robolectric.buildActivity(WorkplanViewActivity.class, started).setup().get();
		// Ready when the title shows, or, on screens that show a deadline, when that field holds a
		// dash.
		waitFor(() -> shows(view.findViewById(R.id.workplan_title), text) || shows(view.findViewById(R.id.workplan_view_dead_time), "-"));
		return view;
	}

	/** Hands the screen's result back to the list. */
	private void back(Activity screen) {
		// The screen finishes itself after its server call, and only then are its result code and
		// intent final.
		waitFor(screen::isFinishing);
		shadowOf(list).receiveResult(started, shadowOf(screen).getResultCode(),
				shadowOf(screen).getResultIntent());
	}

	/** Opens the writing screen from the list's top button. */
	private WorkplanAddActivity openAdd() {
		// Sent as a raw down/up pair rather than performClick, because the top button is handled
		// through its touch events.
		touch(list.findViewById(R.id.common_top_panel_right_btn));
		started = shadowOf(list).getNextStartedActivity();
		assertEquals(WorkplanAddActivity.class.getName(), started.getComponent().getClassName());
		WorkplanAddActivity add = Robolectric.buildActivity(WorkplanAddActivity.class, started).setup().get();
		// The screen asks for plans still to be written, so either the toast saying there are none
		// or the not-written link appears.
		waitFor(() -> ShadowToast.getLatestToast() != null || add.findViewById(R.id.workplan_add_not_write_txt).isShown());
		return add;
	}

	/** Chooses the checker in the contact selector the writing screen starts. */
	private static void chooseChecker(WorkplanAddActivity add, String userId, String name) {
		add.findViewById(R.id.py_user).performClick();
		Intent sel = shadowOf(add).getNextStartedActivity();
		assertEquals(ConDeptSelActivity.class.getName(), sel.getComponent().getClassName());
		// The selector itself is not run. Its outcome is put straight into Cache as one person
		// under key 1001, and an OK result then makes the writing screen read it.
		Cache.conPersonSel.clear();
		Cache.conPersonSel.put("1001", new LinkedHashMap<String, Contact>());
		Cache.conPersonSel.get("1001").put(userId, new Contact(1, "1001", userId, "", name, ""));
		shadowOf(add).receiveResult(sel, Activity.RESULT_OK, null);
		waitFor(() -> text(add, R.id.py_user).equals(name));
	}

	/** Adds a detail item through the detail screen. */
	private static void addDetail(WorkplanAddActivity add, String detail, String target) {
		add.findViewById(R.id.workplan_add_sub_add).performClick();
		Intent start = shadowOf(add).getNextStartedActivity();
		// The detail screen is built from the intent, filled in and confirmed, and its result is
		// carried back to the writing screen by hand.
		WorkplanAddPlanDetailActivity d = Robolectric.buildActivity(WorkplanAddPlanDetailActivity.class, start).setup().get();
		((EditText) d.findViewById(R.id.workplan_add_detail)).setText(detail);
		((EditText) d.findViewById(R.id.workplan_target)).setText(target);
		d.findViewById(R.id.workplan_add_detail_btn_ok).performClick();
		shadowOf(add).receiveResult(start, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
	}

	private static void touch(View v) {
		// Down and up at (1, 1) at the same instant: a tap delivered through the touch pipeline.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	private static void drag(View v, float fromY, float toY) {
		// Down, one move and up at x 100. Going from 300 to 100 is a 200-pixel upward pull on the
		// list's parent, the view that loads more.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, toY, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, toY, 0));
	}

	/** Clicks an item of the popup menu the plan screen shows from its top button. */
	private static void popup(WorkplanViewActivity view, int item) {
		// The top button opens a popup, and its items are found by id in the popup's content.
		view.findViewById(R.id.common_top_panel_right_btn).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
	}

	/**
	 * Eleven sent day plans fill a page of 10, newest first, with one more on the next page; the
	 * week plan and the draft stay off the day tab. A title search keeps plans 1, 10 and 11, and
	 * the drafts menu shows only the draft.
	 */
	@Test
	public void listsPlansByKindAndTabPageByPageAndByTitle() throws Exception {
		login("admin", "Admin@2024");
		for (int i = 1; i <= 11; i++) {
			plan("00A", "0", "日计划" + i, "10002", "张伟");
		}
		plan("00A", "1", "周例会计划", "10002", "张伟");
		plan("00B", "0", "草稿计划", "", "");
		openList();
		waitFor(() -> listShows("日计划11"));
		assertEquals("已发送", title());
		assertEquals(10, count());
		// The row shows its kind and its read count: none of the one checker has read it.
		assertTrue(listShows("日计划  已阅 0/1"));
		assertFalse(listShows("周例会计划") || listShows("草稿计划"));

		// pulling up adds the next page below this one
		rows().setSelection(count());
		waitFor(() -> !rows().canScrollVertically(1));
		drag((View) rows().getParent(), 300, 100);
		// The header sits at 0 and the plans at 1 to 11, so position 11 holds the oldest plan.
		waitFor(() -> count() == 11);
		assertEquals("日计划1", ((WorkplanListInfo) rows().getItemAtPosition(11)).getPlanTitle());

		list.findViewById(R.id.workplan_list_txt_week).performClick();
		waitFor(() -> listShows("周例会计划"));
		assertEquals(1, count());

		list.findViewById(R.id.workplan_list_txt_day).performClick();
		waitFor(() -> count() == 10);
		EditText search = (EditText) list.findViewById(R.id.common_search_et);
		// Focus is given to the search box as a typing user would have it.
		shadowOf(list).setCurrentFocus(search);
		search.setText("日计划1");
		list.findViewById(R.id.common_search_tv).performClick();
		// Matching is by substring: plans 1, 10 and 11 give 3.
		waitFor(() -> count() == 3);
		assertTrue(listShows("日计划10") && listShows("日计划11"));

		// The item text carries full-width spaces exactly as the menu shows it.
		menu(R.id.workplan_list_bottom_left_btn, "草　稿　箱");
		waitFor(() -> listShows("草稿计划"));
		assertEquals("草稿箱", title());
		assertEquals(1, count());
	}

	/**
	 * With no plans asked for, the screen says so and defaults to a day plan dated today. One
	 * detail lacks a target, which the screen flags, yet saving still sends the plan: state 00A,
	 * type 0, the chosen checker, and both details and targets as JSON arrays with an empty string
	 * for the missing target.
	 */
	@Test
	public void writesAPlanWithDetailItemsAndSendsIt() throws Exception {
		login("admin", "Admin@2024");
		openList();
		WorkplanAddActivity add = openAdd();
		assertEquals("您没有未写计划!", toast());
		assertEquals("日计划", text(add, R.id.workplan_type));
		assertEquals(TimeHelper.getCurrentDate(), text(add, R.id.workplan_display_time));
		((EditText) add.findViewById(R.id.workplan_title)).setText("周一工作安排");
		((EditText) add.findViewById(R.id.workplan_content)).setText("完成季度总结");
		chooseChecker(add, "10002", "张伟");
		addDetail(add, "整理数据", "周三前完成");
		addDetail(add, "撰写初稿", "");
		assertTrue(shows(add.findViewById(R.id.workplan_add_sub_whole_ll), "(该计划明细未填写完整)"));

		add.findViewById(R.id.report_add_save).performClick();
		back(add);
		Map<String, Object> p = stored("周一工作安排");
		assertEquals("00A", p.get("STATE"));
		assertEquals("0", p.get("PLAN_TYPE"));
		assertEquals("10002", p.get("PY_IDS"));
		assertEquals("张伟", p.get("PY_NAMES"));
		assertEquals("完成季度总结", p.get("PLAN_CONTENT"));
		assertEquals("[\"整理数据\",\"撰写初稿\"]", p.get("PLAN_DETAIL"));
		assertEquals("[\"周三前完成\",\"\"]", p.get("PLAN_TARGET"));
		assertEquals(TimeHelper.getCurrentDate(), p.get("START_TIME"));
		waitFor(() -> listShows("周一工作安排"));
	}

	@Test
	public void keepsADraftAndSendsItFromTheDrafts() throws Exception {
		login("admin", "Admin@2024");
		openList();
		WorkplanAddActivity add = openAdd();
		((EditText) add.findViewById(R.id.workplan_title)).setText("月度培训计划");
		((EditText) add.findViewById(R.id.workplan_content)).setText("组织两次培训");
		chooseChecker(add, "10004", "陈静");
		addDetail(add, "安全培训", "全员参加");
		// Puts a file in external storage, where the upload screen browses, so that its list has a
		// row to pick.
		Files.write(new File(Environment.getExternalStorageDirectory(), "培训安排.txt").toPath(), "安排".getBytes(StandardCharsets.UTF_8));
		add.findViewById(R.id.workplan_add_attach).performClick();
		// Selects the context menu item with id 3 after the attach button; the next started
		// activity is then the file screen.
		add.onContextItemSelected(new RoboMenuItem(3));
		Intent pick = shadowOf(add).getNextStartedActivity();
		FileUploadActivity upload = Robolectric.buildActivity(FileUploadActivity.class, pick).setup().get();
		ListView files = (ListView) upload.findViewById(R.id.list);
		for (int i = 0; i < files.getCount(); i++) {
			View row = files.getAdapter().getView(i, null, files);
			if (shows(row, "培训安排.txt")) {
				files.performItemClick(row, i, i);
			}
		}
		upload.findViewById(R.id.common_top_panel_right_btn).performClick();
		waitFor(upload::isFinishing);
		shadowOf(add).receiveResult(pick, Activity.RESULT_OK, shadowOf(upload).getResultIntent());
		// Touching the writing screen's top button keeps the plan as a draft, as the 00B state
		// below shows.
		touch(add.findViewById(R.id.common_top_panel_right_btn));
		back(add);
		assertEquals("00B", stored("月度培训计划").get("STATE"));

		// the list turns to the drafts; the draft opens for editing from its menu
		waitFor(() -> listShows("月度培训计划"));
		assertEquals("草稿箱", title());
		WorkplanViewActivity view = openRow("月度培训计划");
		popup(view, R.id.notice_view_edit);
		WorkplanAddActivity edit = Robolectric.buildActivity(WorkplanAddActivity.class, shadowOf(view).getNextStartedActivity())
				.setup().get();
		waitFor(() -> text(edit, R.id.workplan_title).equals("月度培训计划"));
		assertEquals("陈静", text(edit, R.id.py_user));
		assertEquals(1, ((android.view.ViewGroup) edit.findViewById(R.id.workplan_add_sub_whole_ll)).getChildCount());
		assertTrue(shows(edit.findViewById(R.id.workplan_file_list), "培训安排.txt"));
		edit.findViewById(R.id.report_add_save).performClick();
		waitFor(edit::isFinishing);
		// Still one record, because sending the draft updates it rather than adding another.
		assertEquals(1, server.records("plan").size());
		assertEquals("00A", stored("月度培训计划").get("STATE"));
		assertEquals("[\"安全培训\"]", stored("月度培训计划").get("PLAN_DETAIL"));
		// The plan is linked to the uploaded file through their shared object id.
		assertEquals(server.records("file").get(0).get("OBJECT_ID"), stored("月度培训计划").get("OBJECT_ID"));
	}

	/**
	 * Saving is refused step by step. No title puts an error in the title frame, no checker gives
	 * a toast, and no content puts an error in the content frame. A copy recipient equal to the
	 * checker gives another toast. Nothing is stored.
	 */
	@Test
	public void refusesAPlanWithoutTitleCheckerOrContent() throws Exception {
		login("admin", "Admin@2024");
		openList();
		WorkplanAddActivity add = openAdd();
		add.findViewById(R.id.report_add_save).performClick();
		assertTrue(shows(add.findViewById(R.id.notice_publish_type_ed_fl1), "请输入计划标题!"));

		((EditText) add.findViewById(R.id.workplan_title)).setText("无人批阅的计划");
		add.findViewById(R.id.report_add_save).performClick();
		assertEquals("计划批阅人不能为空！", toast());

		chooseChecker(add, "10002", "张伟");
		add.findViewById(R.id.report_add_save).performClick();
		assertTrue(shows(add.findViewById(R.id.notice_publish_type_ed_fl2), "请输入计划内容！"));

		((EditText) add.findViewById(R.id.workplan_content)).setText("内容");
		add.findViewById(R.id.py_copy_user).performClick();
		Intent sel = shadowOf(add).getNextStartedActivity();
		// The copy selector returns while Cache still holds the checker chosen above, so the same
		// person becomes the copy recipient.
		shadowOf(add).receiveResult(sel, Activity.RESULT_OK, null);
		waitFor(() -> text(add, R.id.py_copy_user).equals("张伟"));
		add.findViewById(R.id.report_add_save).performClick();
		assertEquals("计划批阅人不能与抄送人重复！", toast());
		assertFalse(add.isFinishing());
		assertTrue(server.records("plan").isEmpty());
	}

	@Test
	public void theCheckerReadsAPlanAndItsWriterSeesItRead() throws Exception {
		login("admin", "Admin@2024");
		// Two checkers, so the writer later sees 1 of 2 read after only one of them opens it.
		plan("00A", "0", "周五例会安排", "10002,10004", "张伟,陈静");
		login("zhangwei", "Zhang@2024");
		openList();
		menu(R.id.workplan_list_bottom_right_btn, "未 审 计 划");
		waitFor(() -> listShows("周五例会安排"));
		assertEquals("未审计划", title());
		assertTrue(listShows("王建国"));
		WorkplanViewActivity view = openRow("周五例会安排");
		// create_info begins with the writer's name and two spaces.
		assertTrue(text(view, R.id.create_info).startsWith("王建国  于"));
		assertEquals("2025-07-01", text(view, R.id.display_time));
		assertEquals("张伟,陈静", text(view, R.id.py_user));
		assertTrue(shows(view.findViewById(R.id.workplan_detail_list), "周五例会安排明细"));
		assertTrue(shows(view.findViewById(R.id.workplan_detail_list), "周五例会安排目标"));

		login("admin", "Admin@2024");
		openList();
		waitFor(() -> listShows("已阅 1/2"));
	}

	@Test
	public void theCheckerApprovesAPlan() throws Exception {
		login("admin", "Admin@2024");
		plan("00A", "0", "客户回访计划", "10002", "张伟");
		login("zhangwei", "Zhang@2024");
		openList();
		menu(R.id.workplan_list_bottom_right_btn, "未 审 计 划");
		WorkplanViewActivity view = openRow("客户回访计划");
		// Touching the top button approves the plan. AUDITED then holds the checker's id, and the
		// plan leaves the unchecked page.
		touch(view.findViewById(R.id.common_top_panel_right_btn));
		back(view);
		assertEquals("10002", stored("客户回访计划").get("AUDITED"));
		waitFor(() -> count() == 0);

		// approved, it is listed with the approved ones and offers no second approval
		menu(R.id.workplan_list_bottom_right_btn, "已 审 计 划");
		view = openRow("客户回访计划");
		// An approved plan hides the approve button.
		assertEquals(View.GONE, view.findViewById(R.id.common_top_panel_right_btn).getVisibility());

		login("admin", "Admin@2024");
		openList();
		view = openRow("客户回访计划");
		assertEquals("张伟", text(view, R.id.plan_view_audited));
	}

	@Test
	public void theWriterCancelsASentPlanUntilItIsApproved() throws Exception {
		login("admin", "Admin@2024");
		plan("00A", "0", "采购计划", "10002", "张伟");
		// The second plan is opened by the checker through the client's examine call, which counts
		// as approving it.
		String approved = plan("00A", "0", "招聘计划", "10002", "张伟");
		login("zhangwei", "Zhang@2024");
		assertEquals(0, new WorkplanClient().getExaminePlanView(approved).getSuccess());

		login("admin", "Admin@2024");
		openList();
		WorkplanViewActivity view = openRow("采购计划");
		popup(view, R.id.notice_view_del);
		back(view);
		// Cancelling turns the plan back into draft state 00B, so the sent list drops it.
		assertEquals("计划撤销成功！", toast());
		assertEquals("00B", stored("采购计划").get("STATE"));
		waitFor(() -> !listShows("采购计划"));

		// once approved the top button makes a report instead: no cancelling
		view = openRow("招聘计划");
		view.findViewById(R.id.common_top_panel_right_btn).performClick();
		// rl_canvers stays hidden and the state stays sent.
		assertFalse(view.findViewById(R.id.rl_canvers).isShown());
		assertEquals("00A", stored("招聘计划").get("STATE"));
	}

	@Test
	public void makesAReportDraftFromAPlan() throws Exception {
		login("admin", "Admin@2024");
		plan("00A", "0", "设备巡检计划", "10002", "张伟");
		openList();
		WorkplanViewActivity view = openRow("设备巡检计划");
		// The edit item of a sent plan creates a report draft on the server with state 1, type 0,
		// the plan's checker, and the plan's first detail as the first report detail.
		popup(view, R.id.notice_view_edit);
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("汇报创建成功,请在汇报草稿箱中查看!", toast());
		Map<String, Object> r = server.records("report").get(0);
		assertEquals("1", r.get("STATE"));
		assertEquals("0", r.get("REPORT_TYPE"));
		assertEquals("10002", r.get("PY_USER_ID"));
		assertEquals("设备巡检计划明细", ((List<Map<String, Object>>) r.get("REPORT_DETAIL_LIST")).get(0).get("REPORT_DETAIL"));

		// the report list's drafts hold it
		ReportListActivity reports = Robolectric.buildActivity(ReportListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ReportListActivity.class)).setup().get();
		reports.findViewById(R.id.report_list_bottom_left_ll).performClick();
		((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(android.R.id.list)).performItemClick(null, 1, 0);
		ViewPager pager = (ViewPager) reports.findViewById(R.id.pager);
		// Any page of the pager whose list shows the plan's title ends the wait, since which page
		// is current is not tracked here.
		waitFor(() -> {
			for (int i = 0; i < pager.getChildCount(); i++) {
				if (shows(pager.getChildAt(i).findViewById(android.R.id.list), "设备巡检计划")) {
					return true;
				}
			}
			return false;
		});
		assertEquals("草稿箱", text(reports, R.id.common_top_panel_middle_tv));
	}

	@Test
	public void commentsOnAPlan() throws Exception {
		login("admin", "Admin@2024");
		String id = plan("00A", "0", "市场推广计划", "10002", "张伟");
		login("zhangwei", "Zhang@2024");
		openList();
		menu(R.id.workplan_list_bottom_right_btn, "未 审 计 划");
		WorkplanViewActivity view = openRow("市场推广计划");
		view.findViewById(R.id.workplan_view_comment).performClick();
		WorkplanCommentListActivity comments = Robolectric.buildActivity(WorkplanCommentListActivity.class,
				shadowOf(view).getNextStartedActivity()).setup().get();
		waitFor(() -> comments.findViewById(R.id.listview_nodata).isShown());

		comments.findViewById(R.id.common_top_panel_right_btn).performClick();
		Intent start = shadowOf(comments).getNextStartedActivity();
		WorkplanCommentAddActivity add = Robolectric.buildActivity(WorkplanCommentAddActivity.class, start).setup().get();
		add.findViewById(R.id.workplan_comment_add_btn).performClick();
		assertEquals("请输入评论内容!", toast());
		((EditText) add.findViewById(R.id.workplan_comment_add_msg)).setText("请补充预算明细");
		add.findViewById(R.id.workplan_comment_add_btn).performClick();
		waitFor(add::isFinishing);
		shadowOf(comments).receiveResult(start, shadowOf(add).getResultCode(), null);
		ListView lv = (ListView) comments.findViewById(R.id.workplan_comment_list);
		waitFor(() -> shows(lv, "请补充预算明细"));
		assertTrue(shows(lv, "张伟"));
		Map<String, Object> c = server.records("comment").get(0);
		assertEquals(id, c.get("BIZ_ID"));
		assertEquals("1800", c.get("BIZ_TYPE"));
	}

	@Test
	public void deletesADraft() throws Exception {
		login("admin", "Admin@2024");
		plan("00B", "0", "待删草稿", "", "");
		openList();
		menu(R.id.workplan_list_bottom_left_btn, "草　稿　箱");
		WorkplanViewActivity view = openRow("待删草稿");
		popup(view, R.id.notice_view_del);
		// The confirmation dialog's left button confirms the deletion. Afterwards the record is
		// gone, and the drafts page stays current with no rows.
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_left_btn).performClick();
		back(view);
		assertTrue(server.records("plan").isEmpty());
		waitFor(() -> count() == 0);
		assertEquals("草稿箱", title());
	}

	@Test
	public void writesAPlanAskedForFromTheNotWrittenList() throws Exception {
		login("lina", "Lina@2024");
		openList();
		WorkplanAddActivity add = openAdd();
		// The not-written link lists the plans asked of this user; item 0 prefills the writing
		// screen with title, month type, month display and the asker as a fixed checker, and hides
		// the draft button.
		add.findViewById(R.id.workplan_add_not_write_txt).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(() -> text(add, R.id.workplan_title).equals("七月工作计划"));
		assertEquals("月计划", text(add, R.id.workplan_type));
		assertEquals("2025年07月", text(add, R.id.workplan_display_time));
		assertEquals("王建国", text(add, R.id.py_user));
		assertFalse(add.findViewById(R.id.py_user).isEnabled());
		assertEquals(View.GONE, add.findViewById(R.id.common_top_panel_right_btn).getVisibility());
		((EditText) add.findViewById(R.id.workplan_content)).setText("完成系统上线");
		add.findViewById(R.id.report_add_save).performClick();
		back(add);
		Map<String, Object> p = stored("七月工作计划");
		// The asker's id and type 2 are stored as the checker and month type.
		assertEquals("10001", p.get("PY_IDS"));
		assertEquals("2", p.get("PLAN_TYPE"));
		assertEquals("2025-07-01", p.get("START_TIME"));

		// Reset so that toast() reads the new screen's message rather than one left over from
		// before.
		ShadowToast.reset();
		openAdd();
		assertEquals("您没有未写计划!", toast());
	}

	@Test
	public void theAskerSeesWhoHasNotSentTheirPlan() throws Exception {
		login("zhangwei", "Zhang@2024");
		assertEquals(0, new WorkplanClient().addPlan("", "七月工作计划", "2", "00A", "2025年07月", "2025-07-01", "2025-07-31",
				"10001", "王建国", "", "", "内容", "", "", "", "1", "1").getSuccess());
		login("admin", "Admin@2024");
		openList();
		// The not-submitted menu, on the month tab, shows one plan sent and two not sent, with the
		// deadline in the row; the plan screen then names who did and who did not send.
		menu(R.id.workplan_list_bottom_right_btn, "未 提 交 计 划");
		assertEquals("未提交计划", title());
		list.findViewById(R.id.workplan_list_txt_month).performClick();
		waitFor(() -> listShows("七月工作计划"));
		assertTrue(listShows("已报1人  未报2人"));
		assertTrue(listShows("截止: 2025-07-05"));
		WorkplanViewActivity view = openRow("七月工作计划");
		assertEquals("2025-07-05", text(view, R.id.workplan_view_dead_time));
		assertEquals("张伟", text(view, R.id.workplan_view_finisher));
		assertEquals("陈静,李娜", text(view, R.id.workplan_view_unfinisher));
	}
}
