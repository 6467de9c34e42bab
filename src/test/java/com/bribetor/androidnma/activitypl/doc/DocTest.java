/*
 * Robolectric tests of the document workflow screens, with their outcomes checked against the
 * records the test server keeps. openList (with or without a login) builds DocListActivity for one
 * document kind into the list field; openRow opens a listed document, and the step helpers store
 * the opened deal screen in the deal field. The order of calls matters: a deal, sign, select,
 * roll-back or user screen only takes effect once back() passes its result to the screen that
 * started it. After submitting, the tests read the server's document record through doc, tasks and
 * lastTask to check task states, handlers, step codes, opinions and hand signs.
 */
package com.bribetor.androidnma.activitypl.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.activitypl.contact.ConDeptSelActivity;
import com.bribetor.androidnma.activitypl.contact.ContactTestBase;
import com.bribetor.components.handwrite.HwActivity;
import com.bribetor.util.Constants;
import com.bribetor.util.FileHelper;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

public class DocTest extends ContactTestBase {

	/**
	 * The list screen built by the latest openList; openRow and listShows read from it, and tests
	 * check that it finishes after a submission.
	 */
	private DocListActivity list;
	/**
	 * The deal screen set by chooseNextStepOfTheListed, rollBack and signScreen, so a test can
	 * pass results back to it after the helper returns.
	 */
	private DocDealActivity deal;

	/** Logs in and opens the list of a kind as the office screen will (type 1500: a plain intent with DOC_KIND). */
	private void openList(String user, String password, String kind) {
		login(user, password);
		openList(kind);
	}

	/**
	 * Builds the list without logging in, for tests that already logged in, e.g. through
	 * openContacts.
	 */
	private void openList(String kind) {
		list = Robolectric.buildActivity(DocListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), DocListActivity.class).putExtra("DOC_KIND", kind)).setup().get();
	}

	private boolean listShows(String text) {
		return shows(list.findViewById(android.R.id.list), text);
	}

	/** Clicks the row showing the text and starts the screen the list opens with its intent. */
	private <T extends Activity> T openRow(String text, Class<T> screen) {
		// The list loads asynchronously, so rows are only clicked once the text is displayed.
		waitFor(() -> listShows(text));
		ListView lv = (ListView) list.findViewById(android.R.id.list);
		// Only laid-out children are scanned; the adapter position comes from getPositionForView
		// because child indexes and list positions differ once the list has scrolled.
		for (int i = 0; i < lv.getChildCount(); i++) {
			if (shows(lv.getChildAt(i), text)) {
				lv.performItemClick(lv.getChildAt(i), lv.getPositionForView(lv.getChildAt(i)), 0);
			}
		}
		// peekNextStartedActivity leaves the intent recorded, unlike getNextStartedActivity.
		T opened = Robolectric.buildActivity(screen, shadowOf(list).peekNextStartedActivity()).setup().get();
		// The opened screen shows layout_doc only after the document's fields are loaded, so
		// returning earlier would hand back an empty screen.
		waitFor(() -> opened.findViewById(R.id.layout_doc).getVisibility() == View.VISIBLE);
		return opened;
	}

	/** The screen that activity started last, built with the intent it started. */
	private static <T extends Activity> T next(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).peekNextStartedActivity();
		// Fails at once when the screen started something other than the expected class, instead
		// of building the wrong activity.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Hands the result of a finished screen back to the one that started it for a result. */
	private static void back(Activity caller, Activity done) {
		// The caller's pending for-result start is taken off its record, so each back() consumes
		// one start; done must already have set its result, e.g. by a save click.
		IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
		shadowOf(caller).receiveResult(started.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
	}

	private Map<String, Object> doc(String id) {
		// get() throws when no record has the id.
		return server.records("doc").stream().filter(d -> id.equals(d.get("DOC_ID"))).findFirst().get();
	}

	/** The document's tasks (TASK_ID, ACTIVITY_CODE, USER_ID, STATE ...) as the stand-in keeps them. */
	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> tasks(String id) {
		return (List<Map<String, Object>>) doc(id).get("TASKS");
	}

	private Map<String, Object> lastTask(String id) {
		// Throws on a document without tasks.
		return tasks(id).get(tasks(id).size() - 1);
	}

	/** The text box of the sign screen's first opinion. */
	private static EditText opinionBox(DocSignActivity sign) {
		// The first child of layout_doc is the first opinion block, and its second child is the
		// text box.
		return (EditText) ((ViewGroup) ((ViewGroup) sign.findViewById(R.id.layout_doc)).getChildAt(0)).getChildAt(1);
	}

	/** Writes the opinion into the sign screen that the deal screen opened and hands it back. */
	private void sign(DocDealActivity deal, String opinion) {
		DocSignActivity sign = next(deal, DocSignActivity.class);
		opinionBox(sign).setText(opinion);
		sign.findViewById(R.id.btn_save).performClick();
		back(deal, sign);
	}

	@Test
	public void listsEachKindsPendingHandledAndFinishedPageByPageAndBySearch() {
		// A page size of 1 makes the first page hold only one document, so the second appears only
		// after loading the next page.
		System.setProperty("list.pagesize", "1");
		try {
			openList("admin", "Admin@2024", Constants.DOC_KIND_IN);
			waitFor(() -> listShows("关于做好防汛工作的通知"));
			assertFalse(listShows("关于报送半年工作总结的通知"));
			View ptr = list.findViewById(R.id.pull_to_refresh_listview);
			long t = SystemClock.uptimeMillis();
			// A drag from y = 200 up to y = 20 pulls the list's bottom up, which loads the next
			// page.
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 200, 0));
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 20, 0));
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, 20, 0));
			waitFor(() -> listShows("关于报送半年工作总结的通知"));
			assertTrue(listShows("关于做好防汛工作的通知"));

			EditText search = (EditText) list.findViewById(R.id.common_search_et);
			// The search box is made the screen's focused view before the search button is
			// pressed.
			shadowOf(list).setCurrentFocus(search);
			search.setText("半年");
			list.findViewById(R.id.common_search_tv).performClick();
			waitFor(() -> listShows("关于报送半年工作总结的通知") && !listShows("关于做好防汛工作的通知"));

			// Handled tab; the finished tab of incoming documents is expected to be empty.
			list.findViewById(R.id.btn_sended).performClick();
			waitFor(() -> listShows("关于加强办公用品管理的通知"));
			list.findViewById(R.id.btn_end).performClick();
			waitFor(() -> list.findViewById(R.id.listview_nodata).getVisibility() == View.VISIBLE);

			// The same list screen is rebuilt for outgoing documents, whose finished tab has an
			// entry.
			openList("admin", "Admin@2024", Constants.DOC_KIND_OUT);
			waitFor(() -> listShows("关于召开年中工作会议的通知"));
			list.findViewById(R.id.btn_end).performClick();
			waitFor(() -> listShows("2024年第一季度工作简报"));
		} finally {
			// Cleared in finally so the other tests run with the default page size even if an
			// assertion fails.
			System.clearProperty("list.pagesize");
		}
	}

	@Test
	public void readsAHandledDocumentWithItsFieldsAndAttachmentsAndOpensItsBody() {
		openList("admin", "Admin@2024", Constants.DOC_KIND_IN);
		list.findViewById(R.id.btn_sended).performClick();
		DocViewActivity view = openRow("关于加强办公用品管理的通知", DocViewActivity.class);
		assertEquals("收文查看", ((TextView) view.findViewById(R.id.common_top_panel_middle_tv)).getText().toString());
		assertEquals("李娜", ((TextView) view.findViewById(R.id.tvusername)).getText().toString());
		View fields = view.findViewById(R.id.layout_doc);
		assertTrue(shows(fields, "机管〔2024〕8号"));
		// Fields that are empty on this document are left out of the view instead of being shown
		// blank.
		assertFalse(shows(fields, "签收人") || shows(fields, "秘密"));
		assertTrue(shows(view.findViewById(R.id.layout_file_list), "办公用品领用登记表.xls"));
		// A handled document opens read-only, so the submit button is hidden.
		assertEquals(View.GONE, view.findViewById(R.id.btn_ok).getVisibility());
		view.findViewById(R.id.btn_content).performClick();
		DocContentActivity content = next(view, DocContentActivity.class);
		// The body is loaded into the WebView from the server's download URL with the body file's
		// id.
		assertEquals(server.url() + "/resources/doc/content_download?fileId=51003",
				shadowOf((WebView) content.findViewById(R.id.wv_content)).getLastLoadedUrl());
	}

	@Test
	public void showsTheFlowOfADocument() {
		openList("admin", "Admin@2024", Constants.DOC_KIND_IN);
		list.findViewById(R.id.btn_sended).performClick();
		DocViewActivity view = openRow("关于加强办公用品管理的通知", DocViewActivity.class);
		view.findViewById(R.id.btn_flows).performClick();
		DocFlowsActivity flows = next(view, DocFlowsActivity.class);
		ViewGroup steps = (ViewGroup) flows.findViewById(R.id.layout_doc);
		// The flow lists three steps; the first is done, and the third is still in progress and
		// not yet handled.
		waitFor(() -> steps.getChildCount() == 3);
		assertTrue(shows(steps.getChildAt(0), "登记") && shows(steps.getChildAt(0), "办理完") && shows(steps.getChildAt(0), "李娜"));
		assertTrue(shows(steps.getChildAt(2), "领导批示") && shows(steps.getChildAt(2), "办理中") && shows(steps.getChildAt(2), "未办理"));
	}

	@Test
	public void showsTheOpinionsOfADocument() {
		openList("admin", "Admin@2024", Constants.DOC_KIND_IN);
		list.findViewById(R.id.btn_sended).performClick();
		DocViewActivity view = openRow("关于加强办公用品管理的通知", DocViewActivity.class);
		view.findViewById(R.id.btn_option).performClick();
		DocOptionActivity options = next(view, DocOptionActivity.class);
		View signs = options.findViewById(R.id.layout_doc);
		waitFor(() -> shows(signs, "请张部长批示"));
		assertTrue(shows(signs, "拟办意见") && shows(signs, "王建国") && shows(signs, "拟办"));
		// This document has no hand sign, so its icon stays hidden.
		assertEquals(View.GONE, options.findViewById(R.id.ivhand_sign).getVisibility());
	}

	@Test
	public void aDocumentWithoutBodyOrOpinionsSaysSo() {
		openList("admin", "Admin@2024", Constants.DOC_KIND_IN);
		DocDealActivity deal = openRow("关于报送半年工作总结的通知", DocDealActivity.class);
		deal.findViewById(R.id.btn_content).performClick();
		assertEquals("暂无正文", toast());
		deal.findViewById(R.id.btn_option).performClick();
		DocOptionActivity options = next(deal, DocOptionActivity.class);
		// The opinions screen closes itself when the document has none.
		waitFor(options::isFinishing);
		assertEquals("暂无意见", toast());
	}

	@Test
	public void handlesWithAnOpinionStraightOnToTheNextStep() {
		openList("admin", "Admin@2024", Constants.DOC_KIND_OUT);
		DocDealActivity deal = openRow("关于召开年中工作会议的通知", DocDealActivity.class);
		assertEquals("发文查看", ((TextView) deal.findViewById(R.id.common_top_panel_middle_tv)).getText().toString());
		deal.findViewById(R.id.btn_ok).performClick();
		// Submitting before an opinion is signed is refused with a toast.
		assertEquals("请您先填写签批意见!", toast());
		sign(deal, "同意印发");
		// The left button of the confirmation dialog confirms the submission.
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_left_btn).performClick();
		waitFor(deal::isFinishing);
		assertEquals("公文办理成功", toast());
		// The handled task is closed (STATE "1"), and a new task for user 10006 at step B3 is
		// appended, since this step's next step is taken straight from the flow.
		assertEquals("1", tasks("50003").get(1).get("STATE"));
		assertEquals("10006", lastTask("50003").get("USER_ID"));
		assertEquals("B3", lastTask("50003").get("ACTIVITY_CODE"));
		@SuppressWarnings("unchecked")
		Map<String, Object> opinion = ((List<Map<String, Object>>) doc("50003").get("SIGNS")).get(0);
		assertEquals("核稿意见", opinion.get("SIGN_TYPE"));
		assertEquals("同意印发", opinion.get("SIGN_OPIONION"));
		// the list is opened again on the handled tab
		assertTrue(list.isFinishing());
		// After submitting, the deal screen restarts the list on the handled tab and the old list
		// finishes.
		assertEquals(Constants.DOC_TYPE_SENDED, shadowOf(deal).getNextStartedActivity().getStringExtra("DOC_TYPE"));
	}

	/** Handles 50001 (拟办, whose next step is chosen) with an opinion, up to the step selection. */
	private DocDealSelectActivity chooseNextStep() {
		openList("admin", "Admin@2024", Constants.DOC_KIND_IN);
		return chooseNextStepOfTheListed();
	}

	private DocDealSelectActivity chooseNextStepOfTheListed() {
		deal = openRow("关于做好防汛工作的通知", DocDealActivity.class);
		deal.findViewById(R.id.btn_sign).performClick();
		sign(deal, "请张部长批示");
		// Saving the opinion on a document whose next step must be chosen makes the deal screen
		// start the step selection.
		DocDealSelectActivity sel = next(deal, DocDealSelectActivity.class);
		// Waiting for the second step's label makes sure the whole step list has loaded.
		waitFor(() -> shows(sel.findViewById(R.id.layout_doc), "办理环节 ：部门承办"));
		return sel;
	}

	@Test
	public void handlesToAChosenStepAndPeople() {
		DocDealSelectActivity sel = chooseNextStep();
		ViewGroup steps = (ViewGroup) sel.findViewById(R.id.layout_doc);
		assertTrue(shows(steps.getChildAt(0), "办理环节 ：领导批示"));
		steps.getChildAt(0).findViewById(R.id.btn_sel).performClick();
		DocSelectUserActivity users = next(sel, DocSelectUserActivity.class);
		ListView lv = (ListView) users.findViewById(R.id.list);
		// populateItems lays out the adapter's rows so their checkboxes can be clicked.
		shadowOf(lv).populateItems();
		assertTrue(shows(lv.getChildAt(0), "张伟") && shows(lv.getChildAt(1), "赵磊"));
		lv.getChildAt(1).findViewById(R.id.cb_state).performClick();
		users.findViewById(R.id.common_top_panel_right_btn).performClick();
		back(sel, users);
		// Each chosen handler's name is written into the step's box followed by a comma, e.g. one
		// handler gives "name,".
		assertEquals("赵磊,", ((EditText) steps.getChildAt(0).findViewById(R.id.et_users)).getText().toString());
		sel.findViewById(R.id.btn_save).performClick();
		// The selection is passed back to the deal screen, which then submits the document.
		back(deal, sel);
		waitFor(deal::isFinishing);
		assertEquals("公文办理成功", toast());
		assertEquals("10006", lastTask("50001").get("USER_ID"));
		assertEquals("A3", lastTask("50001").get("ACTIVITY_CODE"));
		// Size + 2 = 5, so the document holds three tasks after the submission.
		assertEquals(5, tasks("50001").size() + 2);
	}

	@Test
	public void submittingWithNoHandlerForTheChosenStepIsRefused() {
		DocDealSelectActivity sel = chooseNextStep();
		// With no step ticked the save is refused; ticking the second step, which lists no
		// handler, leads to a second refusal.
		sel.findViewById(R.id.btn_save).performClick();
		assertEquals("请选择提交的办理环节!", toast());
		((ViewGroup) sel.findViewById(R.id.layout_doc)).getChildAt(1).findViewById(R.id.cb_activity).performClick();
		sel.findViewById(R.id.btn_save).performClick();
		assertEquals("请选择办理环节的办理人!", toast());
		assertFalse(sel.isFinishing());
	}

	@Test
	public void aStepWithoutListedHandlersTakesThemFromTheContacts() throws Exception {
		// openContacts downloads the contact store, which the step's handler picker reads; its
		// login also serves the list opened next.
		openContacts();
		openList(Constants.DOC_KIND_IN);
		DocDealSelectActivity sel = chooseNextStepOfTheListed();
		View step = ((ViewGroup) sel.findViewById(R.id.layout_doc)).getChildAt(1);
		// A step without listed handlers opens the contacts department picker when its handler box
		// is clicked, instead of the user list.
		step.findViewById(R.id.et_users).performClick();
		ConDeptSelActivity contacts = next(sel, ConDeptSelActivity.class);
		ListView depts = (ListView) contacts.findViewById(R.id.list);
		waitUntil(() -> shows(depts, "财务部 (1)"));
		// The ticked department lists one person, so exactly that person becomes the step's
		// handler.
		row(depts, "财务部 (1)").findViewById(R.id.con_dept_dept_sel_checkbox).performClick();
		contacts.findViewById(R.id.con_dept_sel_finish).performClick();
		back(sel, contacts);
		assertEquals("陈静,", ((EditText) step.findViewById(R.id.et_users)).getText().toString());
		sel.findViewById(R.id.btn_save).performClick();
		back(deal, sel);
		waitFor(deal::isFinishing);
		// The new task goes to user 10004 at step A4, the second step's code.
		assertEquals("10004", lastTask("50001").get("USER_ID"));
		assertEquals("A4", lastTask("50001").get("ACTIVITY_CODE"));
	}

	/** Opens the roll-back screen of 50001 (拟办) from its deal screen. */
	private DocRollbackActivity rollBack() {
		openList("admin", "Admin@2024", Constants.DOC_KIND_IN);
		deal = openRow("关于做好防汛工作的通知", DocDealActivity.class);
		deal.findViewById(R.id.btn_rollback).performClick();
		DocRollbackActivity rollback = next(deal, DocRollbackActivity.class);
		// Waits until the earlier step is listed as a roll-back target.
		waitFor(() -> shows(rollback.findViewById(R.id.layout_doc), "办理环节 ：登记"));
		return rollback;
	}

	/** Picks the step's handler 李娜 in the user list the roll-back screen opens. */
	private static void pickLina(DocRollbackActivity rollback) {
		rollback.findViewById(R.id.btn_sel).performClick();
		DocSelectUserActivity users = next(rollback, DocSelectUserActivity.class);
		ListView lv = (ListView) users.findViewById(R.id.list);
		shadowOf(lv).populateItems();
		// The handler's checkbox is ticked and the list's top button returns the choice through
		// back().
		row(lv, "李娜").findViewById(R.id.cb_state).performClick();
		users.findViewById(R.id.common_top_panel_right_btn).performClick();
		back(rollback, users);
	}

	@Test
	public void rollsBackToAnEarlierStepWhoseHandlerThenSubmitsItBack() {
		DocRollbackActivity rollback = rollBack();
		assertEquals("拟办", ((TextView) rollback.findViewById(R.id.tv_name)).getText().toString());
		pickLina(rollback);
		assertEquals("李娜,", ((EditText) rollback.findViewById(R.id.et_users)).getText().toString());
		((EditText) rollback.findViewById(R.id.et_sign)).setText("请补登来文日期");
		// A full roll-back needs a step, a handler and a reason; here all three are set.
		rollback.findViewById(R.id.btn_rollback).performClick();
		waitFor(rollback::isFinishing);
		assertEquals("公文回退成功！", toast());
		back(deal, rollback);
		// A rolled-back document closes both the deal screen and the list.
		assertTrue(deal.isFinishing() && list.isFinishing());
		// The new task goes to user 10005 at step A1, and the rolled-back task is closed (STATE
		// "1").
		assertEquals("10005", lastTask("50001").get("USER_ID"));
		assertEquals("A1", lastTask("50001").get("ACTIVITY_CODE"));
		assertEquals("1", tasks("50001").get(1).get("STATE"));

		// 李娜 submits it back to the one who rolled it back, past the flow's own next step
		openList("lina", "Lina@2024", Constants.DOC_KIND_IN);
		deal = openRow("关于做好防汛工作的通知", DocDealActivity.class);
		deal.findViewById(R.id.btn_ok).performClick();
		android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		// For a rolled-back document the submit button offers a menu; item 1 sends it back to the
		// user who rolled it back.
		assertEquals("提交回退人", menu.getListView().getAdapter().getItem(1).toString());
		shadowOf(menu).clickOnItem(1);
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_left_btn).performClick();
		waitFor(deal::isFinishing);
		assertEquals("10001", lastTask("50001").get("USER_ID"));
		// The document goes to user 10001 at step A2, not to the flow's next step.
		assertEquals("A2", lastTask("50001").get("ACTIVITY_CODE"));
	}

	@Test
	public void aRollBackNeedsAStepItsHandlerAndAReason() {
		DocRollbackActivity rollback = rollBack();
		rollback.findViewById(R.id.btn_rollback).performClick();
		assertEquals("请选择要回退的办理环节!", toast());
		rollback.findViewById(R.id.cb_activity).performClick();
		rollback.findViewById(R.id.btn_rollback).performClick();
		assertEquals("请选择回退环节的办理人!", toast());
		pickLina(rollback);
		rollback.findViewById(R.id.btn_rollback).performClick();
		// A missing reason is reported as an error on the reason field, not as a toast.
		assertEquals("请填写回退意见！", ((EditText) rollback.findViewById(R.id.et_sign)).getError().toString());
		assertFalse(rollback.isFinishing());
		// The open task keeps STATE "0", showing that none of the refused attempts reached the
		// server.
		assertEquals("0", tasks("50001").get(1).get("STATE"));
	}

	/** Opens the sign screen of 50003 (核稿, to sign 核稿意见) from its deal screen. */
	private DocSignActivity signScreen() {
		openList("admin", "Admin@2024", Constants.DOC_KIND_OUT);
		deal = openRow("关于召开年中工作会议的通知", DocDealActivity.class);
		deal.findViewById(R.id.btn_sign).performClick();
		return next(deal, DocSignActivity.class);
	}

	@Test
	public void signsByHandAndTheOpinionsOfferTheHandSign() throws Exception {
		DocSignActivity sign = signScreen();
		assertTrue(shows(sign.findViewById(R.id.layout_doc), "核稿意见"));
		// The hand-write button starts the drawing pad screen for a result.
		sign.findViewById(R.id.handwring).performClick();
		HwActivity hw = next(sign, HwActivity.class);
		View pad = hw.findViewById(R.id.fingerView);
		long t = SystemClock.uptimeMillis();
		// A down, move and up sequence draws one stroke on the pad.
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 80, 120, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 90, 130, 0));
		// The looper is idled after the stroke and again after the save so the image is written
		// before the result is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		hw.findViewById(R.id.common_top_panel_right_btn).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		back(sign, hw);
		assertEquals(View.VISIBLE, sign.findViewById(R.id.has_handwrite).getVisibility());
		// The saved image file is read in Base64 before saving the sign, to compare with what the
		// server stores.
		String image = FileHelper.encodeBase64File(new File(FileHelper.SIGN_PATH + "00000000000000000000000000052006", "HG.png"));
		sign.findViewById(R.id.btn_save).performClick();
		back(deal, sign);
		// Confirms the submission in the dialog shown after the sign result reaches the deal
		// screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_left_btn).performClick();
		waitFor(deal::isFinishing);
		@SuppressWarnings("unchecked")
		Map<String, Object> hand = ((List<Map<String, Object>>) doc("50003").get("HAND_SIGNS")).get(0);
		assertEquals("HG", hand.get("MODIF_ID"));
		// The hand sign is stored under the modifier id "HG" with exactly the image the pad saved.
		assertEquals(image, hand.get("IMAGE"));

		// the list comes back on the handled tab; the document's opinions offer its hand signs
		list = Robolectric.buildActivity(DocListActivity.class, shadowOf(deal).getNextStartedActivity()).setup().get();
		DocViewActivity view = openRow("关于召开年中工作会议的通知", DocViewActivity.class);
		view.findViewById(R.id.btn_option).performClick();
		DocOptionActivity options = next(view, DocOptionActivity.class);
		// Opening the opinions of a document with hand signs shows a toast and a hand-sign icon.
		assertEquals("该公文有手写签批！", toast());
		options.findViewById(R.id.ivhand_sign).performClick();
		DocIdeaDialogActivity idea = next(options, DocIdeaDialogActivity.class);
		// The hand sign is shown in a WebView loaded from the server's view URL for the document
		// id.
		assertEquals(server.url() + "/resources/doc/hand_sign_view?DOC_ID=50003",
				shadowOf((WebView) idea.findViewById(R.id.wv_idea)).getLastLoadedUrl());
	}

	@Test
	public void picksACommonOpinion() {
		DocSignActivity sign = signScreen();
		// The dialog shown before is kept so the wait can tell when the common-opinion dialog has
		// opened.
		Dialog before = ShadowDialog.getLatestDialog();
		sign.findViewById(R.id.btn_idea).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != before);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog's content holds the opinion ListView as its first child.
		ListView ideas = (ListView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		waitFor(() -> shows(ideas, "请办公室阅处"));
		// Clicking an opinion's text copies it into the first opinion box and dismisses the
		// dialog.
		row(ideas, "请办公室阅处").findViewById(R.id.item_text).performClick();
		assertEquals("请办公室阅处", opinionBox(sign).getText().toString());
		assertFalse(dialog.isShowing());
	}
}
