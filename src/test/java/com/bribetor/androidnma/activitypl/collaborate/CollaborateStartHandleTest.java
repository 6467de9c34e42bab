/*
 * Drives the collaborate start and handling screens through Robolectric and checks what the
 * fixture server records afterwards. Each test opens a template's list with list(), which logs in,
 * resets static sign and list state and waits for rows. deal() then opens one pending row, and
 * nextStep(), opinion() and the base class's pick() fill in the screens that submitting starts.
 * Every such screen is built from the intent its caller started, and its result goes back through
 * back(), so the steps must run in the order the app starts them. Server records are read through
 * collaborate(), last() and value().
 */
package com.bribetor.androidnma.activitypl.collaborate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsSpinner;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.activitypl.file.FileUploadActivity;
import com.bribetor.components.handwrite.HwActivity;
import com.bribetor.util.FileHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Starting a collaborate from a template's list and handling pending ones (CollborateAddActivity,
 * CollborateDealActivity and the screens they open), from the list as the template grid opens it.
 */
public class CollaborateStartHandleTest extends CollaborateTestBase {

	/** A template's list (pending), as the template grid opens it. */
	private static CollborateListActivity list(String login, String password, String template, String name) {
		// The intent that logging in started is taken and dropped, so it is not left among the
		// started screens.
		shadowOf(login(login, password)).getNextStartedActivity();
		// These static fields and the sign directory outlive a single activity, so they are reset
		// here; otherwise a list, signs or sign images from an earlier test would carry into this
		// one.
		CollborateListActivity.COL_LIST_ACTIVITY = null;
		CollborateSignActivity.mSignList.clear();
		FileHelper.deleteDir(new File(FileHelper.SIGN_PATH));
		// The template code and display name go in as the extras the grid sets, for example 16001
		// with its name.
		CollborateListActivity list = open(CollborateListActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				CollborateListActivity.class).putExtra("DOCUMENT_TEM_TYPE", template).putExtra("TEM_TYPE_NAME", name));
		// The list loads asynchronously, so the wait ends on either the first row or the no-data
		// view becoming visible; a template with nothing pending still returns.
		waitFor(() -> ((ListView) list.findViewById(android.R.id.list)).getCount() > 0
				|| list.findViewById(R.id.listview_nodata).getVisibility() == View.VISIBLE);
		return list;
	}

	/** Opens a pending collaborate of the list for handling. */
	private static CollborateDealActivity deal(CollborateListActivity list, String title) {
		ListView rows = (ListView) list.findViewById(android.R.id.list);
		// Rows are searched only once the title shows, because the list may still be loading; only
		// laid-out children are checked, so the row must be on screen.
		waitFor(() -> shows(rows, title));
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (shows(rows.getChildAt(i), title)) {
				// Clicking the row starts the handling screen, which is then built from that
				// intent.
				rows.getChildAt(i).performClick();
			}
		}
		CollborateDealActivity deal = open(CollborateDealActivity.class, started(list, CollborateDealActivity.class));
		// Form fields are added to layout_doc only after the record loads; an empty layout means
		// the screen is not yet ready to be filled.
		waitFor(() -> ((ViewGroup) deal.findViewById(R.id.layout_doc)).getChildCount() > 0);
		return deal;
	}

	/** The next-step screen that submitting opens: picks the people of the named step and saves. */
	private static void nextStep(Activity from, String step, String... names) {
		// started() fails unless the next screen the caller started is the next-step selector.
		Intent started = started(from, CollborateDealSelectActivity.class);
		CollborateDealSelectActivity select = open(CollborateDealSelectActivity.class, started);
		ViewGroup steps = (ViewGroup) select.findViewById(R.id.layout_doc);
		// Step rows load asynchronously; the row whose text shows the step name gets the picks,
		// for example a review step with one person.
		waitFor(() -> shows(steps, step));
		for (int i = 0; i < steps.getChildCount(); i++) {
			if (shows(steps.getChildAt(i), step)) {
				pick(select, steps.getChildAt(i), names);
			}
		}
		// Saving sets the selector's result, and back() then delivers it to the caller so
		// submitting can go on.
		select.findViewById(R.id.btn_save).performClick();
		back(from, started, select);
	}

	/** The sign screen that submitting opened: types the opinion and confirms. */
	private static void opinion(Activity from, String text) {
		Intent started = started(from, CollborateSignActivity.class);
		CollborateSignActivity sign = open(CollborateSignActivity.class, started);
		((EditText) sign.findViewById(R.id.layout_doc).findViewWithTag("A2")).setText(text);
		// The opinion field is found by tag inside layout_doc; saving sets the result that back()
		// hands to the caller, which then goes on to the next-step screen or confirmation dialog.
		sign.findViewById(R.id.btn_save).performClick();
		back(from, started, sign);
	}

	/** Chooses a spinner's item as a tap in its list does: the choice is reported once the spinner is laid out again. */
	private static void select(Spinner spinner, int position) {
		// Shadow.directlyOn runs the real AbsSpinner.setSelection(int) rather than the shadowed
		// one, so the choice goes through the framework as a tap would; the listener hears of it
		// only after layout, hence the one-second idle of the main looper.
		Shadow.directlyOn(spinner, AbsSpinner.class, "setSelection", ClassParameter.from(int.class, position));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/**
	 * Returns the first recorded collaborate whose field equals the value, or null if none
	 * matches; because equals is called on the given value, records lacking the key are simply
	 * skipped.
	 */
	private Map<String, Object> collaborate(String key, String value) {
		for (Map<String, Object> c : server.records("collaborate")) {
			if (value.equals(c.get(key))) {
				return c;
			}
		}
		return null;
	}

	/**
	 * Returns the last entry of a record's list, such as the newest task or sign; an empty list
	 * gives index -1, which get rejects.
	 */
	private static Map<String, Object> last(Map<String, Object> c, String key) {
		return list(c, key).get(list(c, key).size() - 1);
	}

	/**
	 * Looks up a form field in the record's DOC_JSON list by its ID and returns its VALUE, or null
	 * when no field has that ID.
	 */
	@SuppressWarnings("unchecked")
	private static String value(Map<String, Object> c, String id) {
		for (Map<String, Object> f : list(c, "DOC_JSON")) {
			if (id.equals(f.get("ID"))) {
				return (String) f.get("VALUE");
			}
		}
		return null;
	}

	/**
	 * A new leave request is filled in, given an attachment and submitted to a chosen reviewer;
	 * the record must then hold the form values, the file and a task for that reviewer, who sees
	 * the request in their own list.
	 */
	@Test
	public void startsOneFromATemplateAndItStandsInTheNextHandlersList() throws Exception {
		CollborateListActivity list = list("admin", "Admin@2024", "16001", "请假申请");
		// The list's top-right button starts the add screen.
		list.findViewById(R.id.common_top_panel_right_btn).performClick();
		CollborateAddActivity add = open(CollborateAddActivity.class, started(list, CollborateAddActivity.class));
		ViewGroup form = (ViewGroup) add.findViewById(R.id.layout_doc);
		// The REASON field appears once the template's form is built; the extra idle lets queued
		// main-thread work finish before any field is filled.
		waitFor(() -> form.findViewWithTag("REASON") != null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		((EditText) add.findViewById(R.id.coll_toptitle)).setText("王建国事假申请");
		// Spinners are found by tag and set by position; the assertions below expect position 1 of
		// the level spinner and position 2 of the leave type spinner to be stored as the values
		// they check.
		select((Spinner) form.findViewWithTag("紧急程度"), 1);
		select((Spinner) form.findViewWithTag("LEAVE_TYPE"), 2);
		((EditText) form.findViewWithTag("DAYS")).setText("2");
		((EditText) form.findViewWithTag("REASON")).setText("<家中>有事");

		// A file is written to external storage so that the upload screen lists it.
		Files.write(new File(Environment.getExternalStorageDirectory(), "请假条.txt").toPath(), "请假两天".getBytes(StandardCharsets.UTF_8));
		// Context menu item 3 is the one that starts FileUploadActivity, as started() then checks.
		add.onContextItemSelected(new RoboMenuItem(3));
		Intent uploading = started(add, FileUploadActivity.class);
		FileUploadActivity upload = open(FileUploadActivity.class, uploading);
		ListView files = (ListView) upload.findViewById(R.id.list);
		// Each row view is built from the adapter rather than taken from the ListView's children,
		// so files that are not laid out are still found; the matching position is clicked to
		// select it.
		for (int i = 0; i < files.getCount(); i++) {
			if (shows(files.getAdapter().getView(i, null, files), "请假条.txt")) {
				files.performItemClick(null, i, i);
			}
		}
		// Confirming uploads the selection and finishes the upload screen; its result is handed
		// back only after it finishes, and the add screen then lists the file.
		upload.findViewById(R.id.common_top_panel_right_btn).performClick();
		waitFor(upload::isFinishing);
		back(add, uploading, upload);
		assertTrue(shows(add.findViewById(R.id.layout_file_list), "请假条.txt"));

		// Submitting opens the next-step screen, where the step and reviewer are chosen.
		add.findViewById(R.id.btn_ok).performClick();
		nextStep(add, "部门审核", "张伟");
		waitFor(add::isFinishing);
		assertEquals("提交成功", toast());

		// The record is found by the title typed above; the checks cover its state, the level from
		// the spinner, form values by ID, and that the uploaded file's OBJECT_ID equals the new
		// record's DOC_ID.
		Map<String, Object> c = collaborate("DOC_TITLE", "王建国事假申请");
		assertEquals("1", c.get("DOCUMENT_STATE"));
		assertEquals("紧急", c.get("COLLABORATE_LEVEL"));
		assertEquals("事假", value(c, "LEAVE_TYPE"));
		// REASON was typed with an angle-bracketed part, and the stored value is expected without
		// it.
		assertEquals("家中有事", value(c, "REASON"));
		assertEquals("请假条.txt", server.records("file").get(0).get("FILE_NAME"));
		assertEquals(c.get("DOC_ID"), server.records("file").get(0).get("OBJECT_ID"));
		assertEquals("1", list(c, "TASKS").get(0).get("STATE"));
		// The newest task belongs to the reviewer picked in nextStep, and its STATE differs from
		// the first task's.
		assertEquals("10002", last(c, "TASKS").get("USER_ID"));
		assertEquals("0", last(c, "TASKS").get("STATE"));

		// Logging in again as the picked reviewer and opening the same template must show the new
		// request in that list.
		CollborateListActivity his = list("zhangwei", "Zhang@2024", "16001", "请假申请");
		waitFor(() -> shows(his.findViewById(android.R.id.list), "王建国事假申请"));
	}

	@Test
	public void handlesOneWithAnOpinionAndSendsItToAChosenStep() {
		CollborateDealActivity deal = deal(list("admin", "Admin@2024", "16001", "请假申请"), "陈静病假申请");
		deal.findViewById(R.id.btn_ok).performClick();
		assertEquals("请您先填写签批意见!", toast());
		opinion(deal, "同意");
		nextStep(deal, "领导审批", "刘洋");
		waitFor(deal::isFinishing);

		// The record is the one behind the opened row's title.
		Map<String, Object> c = collaborate("DOC_ID", "40002");
		assertEquals("1", list(c, "TASKS").get(1).get("STATE"));
		assertEquals("A3", last(c, "TASKS").get("ACTIVITY_CODE"));
		assertEquals("10003", last(c, "TASKS").get("USER_ID"));
		assertEquals("同意", last(c, "SIGNS").get("SIGN_OPIONION"));
		// The sign is tied to a fixed task id; the hand-sign test finds its image under a
		// directory of the same name.
		assertEquals("00000000000000000000000000042004", last(c, "SIGNS").get("TASK_ID"));
	}

	@Test
	public void handlesTheLastStepStraightOnAndItIsFinished() {
		CollborateDealActivity deal = deal(list("admin", "Admin@2024", "16002", "用车申请"), "赴市局汇报用车");
		deal.findViewById(R.id.btn_ok).performClick();
		opinion(deal, "同意派车");
		// The dialog's button is found by its text among the window's views.
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
		waitFor(deal::isFinishing);
		Map<String, Object> c = collaborate("DOC_ID", "40004");
		assertEquals("2", c.get("DOCUMENT_STATE"));
		assertEquals("同意派车", last(c, "SIGNS").get("SIGN_OPIONION"));
	}

	@Test
	public void rollsBackAndTheReturnedOneGoesBackToWhoRolledItBack() {
		CollborateDealActivity deal = deal(list("admin", "Admin@2024", "16001", "请假申请"), "张伟年假申请");
		deal.findViewById(R.id.btn_rollback).performClick();
		Intent rolling = started(deal, CollborateRollbackActivity.class);
		CollborateRollbackActivity rollback = open(CollborateRollbackActivity.class, rolling);
		ViewGroup steps = (ViewGroup) rollback.findViewById(R.id.layout_doc);
		// Exactly one step row is expected to be offered for rollback.
		waitFor(() -> steps.getChildCount() == 1);
		pick(rollback, steps.getChildAt(0), "张伟");
		((EditText) rollback.findViewById(R.id.et_sign)).setText("天数有误");
		rollback.findViewById(R.id.btn_rollback).performClick();
		waitFor(rollback::isFinishing);
		back(deal, rolling, rollback);
		// Receiving the rollback screen's result closes the handling screen.
		assertTrue(deal.isFinishing());

		CollborateDealActivity his = deal(list("zhangwei", "Zhang@2024", "16001", "请假申请"), "张伟年假申请");
		// For the returned request the DAYS field is editable.
		assertTrue(((EditText) ((ViewGroup) his.findViewById(R.id.layout_doc)).findViewWithTag("DAYS")).isEnabled());
		((EditText) ((ViewGroup) his.findViewById(R.id.layout_doc)).findViewWithTag("DAYS")).setText("2");
		his.findViewById(R.id.btn_ok).performClick();
		// After the ok button, menu item 2 is selected; nextStep then expects the next-step
		// selector to have been started.
		his.onContextItemSelected(new RoboMenuItem(2));
		nextStep(his, "部门审核", "王建国");
		waitFor(his::isFinishing);
		Map<String, Object> c = collaborate("DOC_ID", "40001");
		assertEquals("2", value(c, "DAYS"));
		assertEquals("A2", last(c, "TASKS").get("ACTIVITY_CODE"));
		assertEquals("10001", last(c, "TASKS").get("USER_ID"));
	}

	@Test
	public void signsByHandAndTheSignatureStandsOnIt() throws Exception {
		CollborateDealActivity deal = deal(list("admin", "Admin@2024", "16001", "请假申请"), "陈静病假申请");
		deal.findViewById(R.id.btn_sign).performClick();
		Intent signing = started(deal, CollborateSignActivity.class);
		CollborateSignActivity sign = open(CollborateSignActivity.class, signing);
		sign.findViewById(R.id.handwring).performClick();
		Intent writing = started(sign, HwActivity.class);
		HwActivity hw = open(HwActivity.class, writing);
		View pad = hw.findViewById(R.id.fingerView);
		long t = SystemClock.uptimeMillis();
		// One stroke: down at (20,20), a move to (80,120) ten milliseconds later, and up at
		// (90,130); all three events share the down time t.
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 80, 120, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 90, 130, 0));
		// Idling lets the drawing finish on the main looper before the pad is confirmed, and the
		// second idle lets the confirmation finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		hw.findViewById(R.id.common_top_panel_right_btn).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		back(sign, writing, hw);
		sign.findViewById(R.id.btn_save).performClick();
		// The image is read after the sign screen saves, from SIGN_PATH plus the task id
		// directory; line breaks are stripped from the Base64 text so it matches the stored
		// string.
		String image = FileHelper.encodeBase64File(new File(FileHelper.SIGN_PATH + "00000000000000000000000000042004", "A2.png")).replaceAll("\n", "");
		back(deal, signing, sign);
		nextStep(deal, "领导审批", "赵磊");
		waitFor(deal::isFinishing);

		Map<String, Object> c = collaborate("DOC_ID", "40002");
		assertEquals("手写签批", last(c, "SIGNS").get("SIGN_TYPE"));
		assertEquals(image, last(c, "SIGNS").get("SIGN_IMAGE"));
		// The opinion screen is opened directly with the extras it needs, with handWriteWeb
		// pointing at the fixture server.
		Intent options = new Intent(RuntimeEnvironment.getApplication(), CollborateOptionActivity.class).putExtra("docId", "40002")
				.putExtra("docType", "00E").putExtra("handWriteWeb", server.url() + "/resources/collaborate/coll_hand_web?DOC_ID=40002");
		CollborateOptionActivity opinions = open(CollborateOptionActivity.class, options);
		waitFor(() -> shows(opinions.findViewById(R.id.layout_doc), "手写签批"));
		assertEquals(View.VISIBLE, opinions.findViewById(R.id.ivhand_sign).getVisibility());
	}

	@Test
	public void stayingOnAfterBackKeepsTheUploadedFile() throws Exception {
		CollborateDealActivity deal = deal(list("admin", "Admin@2024", "16001", "请假申请"), "陈静病假申请");
		Files.write(new File(Environment.getExternalStorageDirectory(), "病历.txt").toPath(), "病历".getBytes(StandardCharsets.UTF_8));
		// The attach button is pressed, then menu item 3 is chosen, which starts the upload
		// screen.
		deal.findViewById(R.id.btn_attach).performClick();
		deal.onContextItemSelected(new RoboMenuItem(3));
		Intent uploading = started(deal, FileUploadActivity.class);
		FileUploadActivity upload = open(FileUploadActivity.class, uploading);
		ListView files = (ListView) upload.findViewById(R.id.list);
		for (int i = 0; i < files.getCount(); i++) {
			if (shows(files.getAdapter().getView(i, null, files), "病历.txt")) {
				files.performItemClick(null, i, i);
			}
		}
		upload.findViewById(R.id.common_top_panel_right_btn).performClick();
		waitFor(upload::isFinishing);
		back(deal, uploading, upload);
		// The first back press is cancelled in the dialog, so exactly one file record must still
		// exist.
		deal.onBackPressed();
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "取消");
		assertFalse(deal.isFinishing());
		assertEquals(1, server.records("file").size());
		deal.onBackPressed();
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
		assertTrue(deal.isFinishing() && server.records("file").isEmpty());
	}
}
