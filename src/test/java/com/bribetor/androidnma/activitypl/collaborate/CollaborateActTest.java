/*
 * Tests each screen reached while handling a pending collaborate task. Each screen is opened with
 * the same document and task extras, and checked through its toasts, its result intent and the
 * server's collaborate records. The `@Before` step clears the static opinion list and the
 * handwriting folder, so no test sees another's opinions or images. The selection and rollback
 * helpers wait until the single step row has loaded before a test touches it. The signing tests go
 * through further screens (handwriting pad, image preview, common-opinions dialog) and hand
 * results back through the base class's helpers.
 */
package com.bribetor.androidnma.activitypl.collaborate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.R;
import com.bribetor.components.handwrite.HwActivity;
import com.bribetor.components.imagepreview.ImagePreviewActivity;
import com.bribetor.util.FileHelper;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The screens that handling a collaborate opens (choosing the next step and people, rolling back, signing with
 * common opinions and by hand), each opened with the intent CollborateDealActivity builds for admin's pending
 * task 42002 of 张伟年假申请 (40001, at 部门审核).
 */
public class CollaborateActTest extends CollaborateTestBase {

	@Before
	public void logIn() {
		// Every test here runs as admin, the handler of the pending task.
		login("admin", "Admin@2024");
		// as CollborateAddActivity does on entry: no opinions or handwriting left from an earlier one
		CollborateSignActivity.mSignList.clear();
		// The handwritten signature is written under SIGN_PATH in a folder named after the task
		// ID, so an earlier test's image would otherwise still be there.
		FileHelper.deleteDir(new File(FileHelper.SIGN_PATH));
	}

	private static Intent intent(Class<?> screen) {
		// The task ID is the 32-character padded form; the handwriting test rebuilds the same
		// folder name from it.
		return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("docId", "40001").putExtra("taskId", "00000000000000000000000000042002");
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private Map<String, Object> collaborate(String docId) {
		// Searches the server's collaborate records by DOC_ID and returns the first match, or null
		// when none matches.
		for (Map<String, Object> c : server.records("collaborate")) {
			if (docId.equals(c.get("DOC_ID"))) {
				return c;
			}
		}
		return null;
	}

	private CollborateDealSelectActivity select() {
		CollborateDealSelectActivity select = open(CollborateDealSelectActivity.class, intent(CollborateDealSelectActivity.class)
				.putExtra("workflowId", "41001").putExtra("isBack", "false").putExtra("splitType", "ONL")
				.putExtra("chooseState", "false").putExtra("relationState", "0"));
		// The selection is ready once its one candidate step row has been added.
		waitFor(() -> ((ViewGroup) select.findViewById(R.id.layout_doc)).getChildCount() == 1);
		return select;
	}

	@Test
	public void choosesTheNextStepAndItsPeople() throws Exception {
		CollborateDealSelectActivity select = select();
		View step = ((ViewGroup) select.findViewById(R.id.layout_doc)).getChildAt(0);
		assertTrue(shows(step, "领导审批"));
		select.findViewById(R.id.btn_save).performClick();
		// Saving before any step is picked is refused with a toast.
		assertEquals("请选择提交的办理环节!", toast());

		pick(select, step, "赵磊");
		// Picked names are joined with a trailing comma, even for one person.
		assertEquals("赵磊,", ((EditText) step.findViewById(R.id.et_users)).getText().toString());
		select.findViewById(R.id.btn_save).performClick();
		assertTrue(select.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
		// The chosen steps come back as a JSON list in the "docActivity" extra; each entry holds
		// its activity code and a userList of people by id.
		List<Map<String, Object>> chosen = new ObjectMapper().readValue(
				shadowOf(select).getResultIntent().getStringExtra("docActivity"), List.class);
		assertEquals(1, chosen.size());
		assertEquals("A3", chosen.get(0).get("activityCode"));
		List<Map<String, Object>> users = list(chosen.get(0), "userList");
		assertEquals(1, users.size());
		assertEquals("10006", users.get(0).get("id"));
	}

	@Test
	public void aStepWithoutPeopleIsRefused() {
		CollborateDealSelectActivity select = select();
		// Picks the step but no people, so the second check fires instead of the first.
		pick(select, ((ViewGroup) select.findViewById(R.id.layout_doc)).getChildAt(0));
		select.findViewById(R.id.btn_save).performClick();
		assertEquals("请选择办理环节的办理人!", toast());
		assertFalse(select.isFinishing());
	}

	private CollborateRollbackActivity rollback() {
		CollborateRollbackActivity rollback = open(CollborateRollbackActivity.class, intent(CollborateRollbackActivity.class)
				.putExtra("workflowId", "41001").putExtra("docTitle", "张伟年假申请").putExtra("temName", "请假申请")
				.putExtra("collborateKind", "16001"));
		// Waits for the single earlier step this document can be rolled back to.
		waitFor(() -> ((ViewGroup) rollback.findViewById(R.id.layout_doc)).getChildCount() == 1);
		return rollback;
	}

	@Test
	public void rollsBackToAnEarlierStepWithAReason() {
		CollborateRollbackActivity rollback = rollback();
		// The header names the step the document is at now.
		assertEquals("部门审核", ((TextView) rollback.findViewById(R.id.tv_name)).getText().toString());
		View step = ((ViewGroup) rollback.findViewById(R.id.layout_doc)).getChildAt(0);
		assertTrue(shows(step, "申请"));
		pick(rollback, step, "张伟");
		((EditText) rollback.findViewById(R.id.et_sign)).setText("天数有误, 请重新填写");
		rollback.findViewById(R.id.btn_rollback).performClick();
		waitFor(rollback::isFinishing);
		assertEquals("审批回退成功！", toast());
		assertEquals(Activity.RESULT_OK, shadowOf(rollback).getResultCode());

		Map<String, Object> c = collaborate("40001");
		List<Map<String, Object>> tasks = list(c, "TASKS");
		// Task 1, the pending one being handled, is marked done ("1"). A new open task ("0") is
		// appended at step A1 for the chosen person. The reason is stored as the last sign, of
		// type 回退意见.
		assertEquals("1", tasks.get(1).get("STATE"));
		Map<String, Object> back = tasks.get(tasks.size() - 1);
		assertEquals("A1", back.get("ACTIVITY_CODE"));
		assertEquals("10002", back.get("USER_ID"));
		assertEquals("0", back.get("STATE"));
		Map<String, Object> sign = list(c, "SIGNS").get(list(c, "SIGNS").size() - 1);
		assertEquals("回退意见", sign.get("SIGN_TYPE"));
		assertEquals("天数有误, 请重新填写", sign.get("SIGN_OPIONION"));
	}

	@Test
	public void rollingBackNeedsAStepItsPeopleAndAReason() {
		CollborateRollbackActivity rollback = rollback();
		View step = ((ViewGroup) rollback.findViewById(R.id.layout_doc)).getChildAt(0);
		// The checks run in order: step, then people, then reason. Each click here clears exactly
		// one of them.
		rollback.findViewById(R.id.btn_rollback).performClick();
		assertEquals("请选择要回退的办理环节!", toast());
		step.findViewById(R.id.cb_activity).performClick();
		rollback.findViewById(R.id.btn_rollback).performClick();
		assertEquals("请选择回退环节的办理人!", toast());
		pick(rollback, step, "张伟");
		rollback.findViewById(R.id.btn_rollback).performClick();
		// A missing reason is shown as an error on the reason field, not as a toast.
		assertEquals("请填写回退意见！", ((EditText) rollback.findViewById(R.id.et_sign)).getError().toString());
		assertFalse(rollback.isFinishing());
		// After all the refusals, the pending task is still open.
		assertEquals("0", list(collaborate("40001"), "TASKS").get(1).get("STATE"));
	}

	private CollborateSignActivity sign() {
		return open(CollborateSignActivity.class, intent(CollborateSignActivity.class)
				.putExtra("signList", "[{\"ID\":\"A2\",\"NAME\":\"部门审核意见\",\"TYPE\":\"textarea\",\"RIGHT\":\"MODIFY\"}]").putExtra("bundle", (String) null));
	}

	/** One stroke on the handwriting pad, then the pause that ends a character. */
	private static void stroke(View pad) {
		// Down, move and up, 10 ms apart, all on the same down time, so the pad sees them as one
		// stroke. The one-second idle then lets the pause elapse.
		long t = SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 80, 120, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 90, 130, 0));
		idle();
	}

	@Test
	public void signsByHandAndPreviewsTheSignature() throws Exception {
		CollborateSignActivity sign = sign();
		assertTrue(shows(sign.findViewById(R.id.layout_doc), "部门审核意见"));
		click(sign.findViewById(R.id.layout_doc), "手写");
		Intent started = started(sign, HwActivity.class);
		HwActivity hw = open(HwActivity.class, started);
		stroke(hw.findViewById(R.id.fingerView));
		stroke(hw.findViewById(R.id.fingerView));
		hw.findViewById(R.id.common_top_panel_right_btn).performClick();
		idle();
		assertTrue(hw.isFinishing());
		// Delivers the pad's result to the sign screen through the intent it started; the
		// handwriting mark then shows.
		back(sign, started, hw);

		View mark = sign.findViewById(R.id.has_handwrite);
		assertEquals(View.VISIBLE, mark.getVisibility());
		mark.performClick();
		ImagePreviewActivity preview = open(ImagePreviewActivity.class, started(sign, ImagePreviewActivity.class));
		// The preview is ready once its image view has a drawable loaded from the saved file.
		waitFor(() -> ((ImageView) preview.findViewById(R.id.id_content)).getDrawable() != null);

		sign.findViewById(R.id.btn_save).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(sign).getResultCode());
		Map<?, ?> images = (Map<?, ?>) shadowOf(sign).getResultIntent().getSerializableExtra("signImageMap");
		// The result's signImageMap holds, for field A2, the Base64 form of the PNG saved for this
		// task.
		assertEquals(FileHelper.encodeBase64File(new File(FileHelper.SIGN_PATH + "00000000000000000000000000042002", "A2.png")), images.get("A2"));
	}

	@Test
	public void anEmptyOpinionIsRefusedATypedOneIsKeptForSubmitting() {
		CollborateSignActivity sign = sign();
		sign.findViewById(R.id.btn_save).performClick();
		assertEquals("请您先填写签批意见!", toast());
		assertFalse(sign.isFinishing());
		// The opinion box is found through its tag, the field ID.
		EditText opinion = (EditText) sign.findViewById(R.id.layout_doc).findViewWithTag("A2");
		assertTrue(opinion.isEnabled());
		opinion.setText("同意");
		sign.findViewById(R.id.btn_save).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(sign).getResultCode());
		// A typed opinion is saved into the static list, under the field's ID, for the later
		// submit.
		assertEquals("同意", CollborateSignActivity.mSignList.get(0).msgContent);
		assertEquals("A2", CollborateSignActivity.mSignList.get(0).id);
	}

	/** The common opinions' dialog that the 常用意见 button opens, once its list has come. */
	private static ListView ideas(CollborateSignActivity sign) {
		click(sign.findViewById(R.id.layout_doc), "常用意见");
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog's content view holds the opinion list as its first child; it is ready once
		// the stock 不同意 entry has loaded.
		ListView ideas = (ListView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		waitFor(() -> shows(ideas, "不同意"));
		return ideas;
	}

	private static View row(ListView list, String text) {
		// Starts at index 1, skipping the first child, and compares only the rows built so far.
		// Returns null when no row has that text.
		for (int i = 1; i < list.getChildCount(); i++) {
			if (((TextView) list.getChildAt(i).findViewById(R.id.item_text)).getText().toString().equals(text)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	@Test
	public void addsPicksAndRemovesACommonOpinion() {
		CollborateSignActivity sign = sign();
		ListView ideas = ideas(sign);
		// Built-in opinions such as 同意 have their delete button hidden.
		assertEquals(View.GONE, row(ideas, "同意").findViewById(R.id.item_delete).getVisibility());
		((EditText) ideas.findViewById(R.id.et_user_idea)).setText("情况属实, 同意");
		ideas.findViewById(R.id.btn_add).performClick();
		// Adding saves the opinion on the server, as DOC_IDEAL_NAME, and adds it to the open list.
		waitFor(() -> row(ideas, "情况属实, 同意") != null);
		assertEquals("情况属实, 同意", server.records("collaborateIdea").get(0).get("DOC_IDEAL_NAME"));

		// Tapping an opinion's text closes the dialog and fills the A2 field with it.
		row(ideas, "情况属实, 同意").findViewById(R.id.item_text).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("情况属实, 同意", ((EditText) sign.findViewById(R.id.layout_doc).findViewWithTag("A2")).getText().toString());

		ListView again = ideas(sign);
		waitFor(() -> row(again, "情况属实, 同意") != null);
		row(again, "情况属实, 同意").findViewById(R.id.item_delete).performClick();
		// Deleting removes the opinion both from the list and from the server's records.
		waitFor(() -> row(again, "情况属实, 同意") == null && server.records("collaborateIdea").isEmpty());
		assertNull(row(again, "情况属实, 同意"));
	}
}
