/*
 * Exercises the phone-meeting screens against the server set up by ContactTestBase: the fee
 * notice, plan activation, and the participants step of a new meeting. EcpPaths.activate gives
 * admin an active plan, so agreeing on the notice leads to the participants step rather than to
 * activation. Each screen is built from the intent the previous one started, through next().
 * Results travel back through back(), which calls receiveResult because the activities are built
 * separately. Participants are checked as the list adapter's display strings and, after invite(),
 * in the server's ecpMeeting record.
 */
package com.bribetor.androidnma.activitypl.ecp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.activitypl.contact.ConDeptSelActivity;
import com.bribetor.androidnma.activitypl.contact.ContactTestBase;

import java.util.List;

import officeserver.EcpPaths;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class EcpTest extends ContactTestBase {

	/** Logs in as admin; the main screen it opens is left aside (its tabs come with [main]). */
	private static void signIn() {
		// Consuming this intent keeps the main screen out of the shared queue of started intents
		// that next() reads later.
		shadowOf(login("admin", "Admin@2024")).getNextStartedActivity();
	}

	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The next screen the activity started, opened with the intent it built. */
	private static <T extends Activity> T next(Activity from, Class<T> type) {
		// A screen may be started asynchronously, so this waits for an intent; the class check
		// fails at once if some other screen was started.
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return open(type, intent);
	}

	/** The fee notice, as the navigation's 电话会议 opens it (a plain intent): 同意 leads on. */
	private static <T extends Activity> T agree(Class<T> type) {
		ECPInstructionActivity fees = open(ECPInstructionActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ECPInstructionActivity.class));
		fees.findViewById(R.id.ecp_instruction_btn_agree).performClick();
		return next(fees, type);
	}

	/** admin with an active plan, on the participants step of a new meeting. */
	private ECPApplyMeetingStep2Activity participants() {
		// Without this plan, agree would land on ECPActivatePlanActivity, as
		// feesPageLeadsToActivationWithoutAPlan shows.
		EcpPaths.activate(server, "admin");
		signIn();
		return agree(ECPApplyMeetingStep2Activity.class);
	}

	/** Picks an entry of the step's add menu and opens the screen it starts. */
	private static <T extends Activity> T add(ECPApplyMeetingStep2Activity step2, int item, Class<T> type) {
		// The title button opens a popup whose list holds the add choices; in these tests item 0
		// opens typed numbers, 1 the contact selector and 3 the groups.
		step2.findViewById(R.id.ecp_apply_metting_step2_title_btn).performClick();
		ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(android.R.id.list);
		// The row view is built from the adapter for the chosen item, so the click works even if
		// the popup never laid its rows out.
		menu.performItemClick(menu.getAdapter().getView(item, null, menu), item, 0);
		return next(step2, type);
	}

	/** Hands a finished screen's result back to the step that started it. */
	private static void back(ECPApplyMeetingStep2Activity step2, Activity done) {
		assertTrue(done.isFinishing());
		// done.getIntent() is the intent the step started, so it serves as the request intent.
		shadowOf(step2).receiveResult(done.getIntent(), shadowOf(done).getResultCode(),
				shadowOf(done).getResultIntent());
	}

	private static void typeNumbers(ECPApplyMeetingStep2Activity step2, String numbers) {
		ECPApplyInputPersonActivity input = add(step2, 0, ECPApplyInputPersonActivity.class);
		((EditText) input.findViewById(R.id.ecp_apply_input_person_et_sign)).setText(numbers);
		input.findViewById(R.id.ecp_apply_input_person_btn_save).performClick();
		back(step2, input);
	}

	private static String title(Activity step2) {
		return ((TextView) step2.findViewById(R.id.ecp_apply_metting_step2_title)).getText().toString();
	}

	/** The row of the participants list that shows the entry, or -1. */
	private static int row(Activity step2, String shown) {
		ListView list = (ListView) step2.findViewById(R.id.ecp_apply_metting_step2_listview);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The adapter's items themselves are compared, so they are the display strings: a name
			// with its number in brackets, or a bare number.
			if (shown.equals(list.getAdapter().getItem(i))) {
				return i;
			}
		}
		return -1;
	}

	private static boolean listed(Activity step2, String shown) {
		return row(step2, shown) >= 0;
	}

	private static void remove(ECPApplyMeetingStep2Activity step2, String shown) {
		ListView list = (ListView) step2.findViewById(R.id.ecp_apply_metting_step2_listview);
		// The remove icon sits inside each row, and a confirmation dialog appears before the entry
		// is removed.
		list.getAdapter().getView(row(step2, shown), null, list).findViewById(R.id.ecp_apply_meeting_list_item_img).performClick();
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
	}

	/** Starts the meeting and returns its participants as the server holds them. */
	@SuppressWarnings("unchecked")
	private List<String> invite(ECPApplyMeetingStep2Activity step2) {
		step2.findViewById(R.id.ecp_apply_metting_step2_btn).performClick();
		waitFor(() -> "请稍候，电话会议即将开始!".equals(toast()));
		assertEquals(View.VISIBLE, step2.findViewById(R.id.ecp_apply_metting_step2_two_ll).getVisibility());
		// Only the first meeting record is read, so each test starts at most one meeting;
		// Participants is cast unchecked to a list of strings.
		return (List<String>) server.records("ecpMeeting").get(0).get("Participants");
	}

	@Test
	public void feesPageLeadsToActivationWithoutAPlan() {
		signIn();
		ECPInstructionActivity fees = open(ECPInstructionActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ECPInstructionActivity.class));
		assertEquals("资费说明", ((TextView) fees.findViewById(R.id.common_top_panel_middle_tv)).getText().toString());
		assertTrue(shows(fees.findViewById(R.id.ecp_instruction_txt), "电话会议按通话时长计费"));
		fees.findViewById(R.id.ecp_instruction_btn_agree).performClick();
		ECPActivatePlanActivity activate = next(fees, ECPActivatePlanActivity.class);
		// Without a plan, agreeing finishes the notice and opens activation instead.
		assertTrue(fees.isFinishing());
		assertTrue(shows(activate.findViewById(R.id.ecp_activate_plan_step1_txt), "电话会议功能"));
	}

	@Test
	public void feesPageLeadsToANewMeetingOfTypedNumbersBehindAnActivePlan() {
		ECPApplyMeetingStep2Activity step2 = participants();
		// The own phone is listed from the start, so the count begins at 1; two numbers separated
		// by a full-width comma bring it to 3.
		assertEquals("已选择的与会人员(1)", title(step2));
		typeNumbers(step2, "13305140006，02584561234");
		assertEquals("已选择的与会人员(3)", title(step2));
		List<String> invited = invite(step2);
		assertEquals(3, invited.size());
		assertTrue(invited.containsAll(List.of("13905140001", "13305140006", "02584561234")));
		// The meeting is placed from the own phone, which is both ECP_PHONE and one of the
		// participants.
		assertEquals("13905140001", server.records("ecpMeeting").get(0).get("ECP_PHONE"));
		assertEquals(1, server.records("ecpMeeting").size());
	}

	@Test
	public void activationIsRefusedWithTheServersMessage() {
		signIn();
		ECPActivatePlanActivity step1 = agree(ECPActivatePlanActivity.class);
		step1.findViewById(R.id.ecp_activate_plan_step1_btn).performClick();
		ECPActivatePlanStep2Activity step2 = next(step1, ECPActivatePlanStep2Activity.class);
		// the code is asked for on opening: refused too
		waitFor(() -> "电话会议套餐未开通，激活失败".equals(toast()));
		// Resetting makes the following toast checks see only toasts raised from here on.
		ShadowToast.reset();

		EditText code = (EditText) step2.findViewById(R.id.ecp_activate_plan_step2_edt);
		code.setText("1234");
		step2.findViewById(R.id.ecp_activate_plan_step2_btn_activate).performClick();
		// A 4-digit code is refused locally; the server still holds only the request made on
		// opening.
		assertEquals("请输入有效的6位验证码!", toast());
		assertEquals(1, server.records("ecpActivate").size());

		code.setText("123456");
		step2.findViewById(R.id.ecp_activate_plan_step2_btn_activate).performClick();
		waitFor(() -> "电话会议套餐未开通，激活失败".equals(toast()));
		// The 6-digit code reaches the server as CODE in the second record, yet activation fails,
		// no screen follows and no plan record is made.
		assertEquals("123456", server.records("ecpActivate").get(1).get("CODE"));
		assertNull(shadowOf(step2).getNextStartedActivity());
		assertTrue(server.records("ecpPlan").isEmpty());
	}

	@Test
	public void typedNumbersMustBePhonesNotYetListed() {
		ECPApplyMeetingStep2Activity step2 = participants();
		ECPApplyInputPersonActivity input = add(step2, 0, ECPApplyInputPersonActivity.class);
		EditText numbers = (EditText) input.findViewById(R.id.ecp_apply_input_person_et_sign);
		// The second number lacks an area code, so the whole input is refused; the own phone is
		// then refused as a duplicate, and the screen stays open.
		numbers.setText("13305140006,84561234");
		input.findViewById(R.id.ecp_apply_input_person_btn_save).performClick();
		assertEquals("请输入正确的手机或固话号码， 固话号码需要加区号!", toast());
		numbers.setText("13905140001");
		input.findViewById(R.id.ecp_apply_input_person_btn_save).performClick();
		assertEquals("电话号码：13905140001已经存在！", toast());
		assertFalse(input.isFinishing());
	}

	@Test
	public void groupMembersAreInvitedButNoOneTwice() {
		ECPApplyMeetingStep2Activity step2 = participants();
		EcpGroupActivity groups = add(step2, 3, EcpGroupActivity.class);
		ListView list = (ListView) groups.findViewById(R.id.ecp_group_list);
		// The group list loads asynchronously, and exactly two groups are expected.
		waitFor(() -> list.getAdapter() != null && list.getChildCount() == 2);
		assertTrue(shows(list.getChildAt(0), "办公室例会(2)"));
		((CheckBox) list.getChildAt(0).findViewById(R.id.cb_state)).performClick();
		((CheckBox) list.getChildAt(1).findViewById(R.id.cb_state)).performClick();
		groups.findViewById(R.id.common_top_panel_right_btn).performClick();
		back(step2, groups);

		// The own phone, already listed, is skipped with a notice; the count of 4 is the own phone
		// plus three new members from the two groups.
		assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "王建国(13905140001)已经存在"));
		assertEquals("已选择的与会人员(4)", title(step2));
		assertTrue(listed(step2, "李娜(13505140005)"));
		assertTrue(invite(step2).containsAll(List.of("13905140001", "13505140005", "13705140003", "13305140006")));
	}

	@Test
	public void contactsAreInvitedButNoOneTwice() throws Exception {
		EcpPaths.activate(server, "admin");
		openContacts(); // the address book the selector lists is downloaded from the contacts tab
		// Clears intents queued while the contacts tab was opened, so next() sees only the step's
		// own starts.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		ECPApplyMeetingStep2Activity step2 = agree(ECPApplyMeetingStep2Activity.class);
		ConDeptSelActivity sel = add(step2, 1, ConDeptSelActivity.class);
		ListView list = (ListView) sel.findViewById(R.id.list);
		waitUntil(() -> shows(list, "办公室 (2)"));
		// This row is the inherited overload taking a ListView and returning the row view, not
		// this class's index lookup.
		row(list, "办公室 (2)").findViewById(R.id.con_dept_dept_sel_checkbox).performClick();
		row(list, "财务部 (1)").findViewById(R.id.con_dept_dept_sel_checkbox).performClick();
		sel.findViewById(R.id.con_dept_sel_finish).performClick();
		back(step2, sel);

		// Three people in the two departments give 3 entries, because the own phone among them is
		// skipped rather than counted twice.
		waitUntil(() -> title(step2).equals("已选择的与会人员(3)"));
		assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "王建国(13905140001)已经存在"));
		assertTrue(listed(step2, "陈静(13605140004)") && listed(step2, "李娜(13505140005)"));
		assertTrue(invite(step2).containsAll(List.of("13905140001", "13605140004", "13505140005")));
	}

	@Test
	public void removedParticipantIsNotInvited() {
		ECPApplyMeetingStep2Activity step2 = participants();
		typeNumbers(step2, "13305140006,13505140005");
		// Typed numbers are listed bare, so removal matches the number alone.
		remove(step2, "13305140006");
		assertEquals("已选择的与会人员(2)", title(step2));
		assertFalse(listed(step2, "13305140006"));
		List<String> invited = invite(step2);
		assertEquals(2, invited.size());
		assertFalse(invited.contains("13305140006"));
	}

	@Test
	public void invitingWithNoParticipantIsRefused() {
		ECPApplyMeetingStep2Activity step2 = participants();
		step2.findViewById(R.id.ecp_apply_metting_step2_btn).performClick();
		// With only the own phone listed, starting is refused for too few people; once it is
		// removed, a different message asks for participants, and no meeting is recorded.
		assertEquals("与会人员最少需要两人!", toast());
		remove(step2, "13905140001");
		assertEquals("已选择的与会人员(0)", title(step2));
		step2.findViewById(R.id.ecp_apply_metting_step2_btn).performClick();
		assertEquals("请添加与会人员后再开始会议!", toast());
		assertTrue(server.records("ecpMeeting").isEmpty());
	}

	@Test
	public void switchingToTheUnitsNumberMakesItTheMeetingsAccount() {
		ECPApplyMeetingStep2Activity step2 = participants();
		step2.findViewById(R.id.ecp_apply_metting_step2_top_btn).performClick();
		ECPSwitchUserActivity sw = next(step2, ECPSwitchUserActivity.class);
		// The unit's number is picked by its text from the dynamic options; the switch is saved on
		// the server before the screen finishes.
		click(sw.findViewById(R.id.ecp_switch_dynamic), "025-84561000");
		waitFor(sw::isFinishing);
		assertEquals("025-84561000", server.records("ecpAccount").get(0).get("ACCOUNT"));
		back(step2, sw);

		assertEquals("当前账号：025-84561000",
				((TextView) step2.findViewById(R.id.ecp_apply_metting_step2_top_account)).getText().toString());
		// After the switch the list starts over with the unit's number in place of the own phone.
		assertTrue(listed(step2, "025-84561000"));
		assertFalse(listed(step2, "13905140001"));
		typeNumbers(step2, "13305140006");
		assertTrue(invite(step2).containsAll(List.of("025-84561000", "13305140006")));
	}

	@Test
	public void afterSwitchingTheAccountTheListRestartsAndTheOwnPhoneCanBeAddedAgain() {
		ECPApplyMeetingStep2Activity step2 = participants();
		typeNumbers(step2, "13305140006");
		step2.findViewById(R.id.ecp_apply_metting_step2_top_btn).performClick();
		ECPSwitchUserActivity sw = next(step2, ECPSwitchUserActivity.class);
		click(sw.findViewById(R.id.ecp_switch_dynamic), "025-84561000");
		waitFor(sw::isFinishing);
		back(step2, sw);
		// The typed number is dropped together with the old own phone, leaving only the new
		// account.
		assertEquals("已选择的与会人员(1)", title(step2));

		EcpGroupActivity groups = add(step2, 3, EcpGroupActivity.class);
		ListView list = (ListView) groups.findViewById(R.id.ecp_group_list);
		waitFor(() -> list.getAdapter() != null && list.getChildCount() == 2);
		((CheckBox) list.getChildAt(0).findViewById(R.id.cb_state)).performClick();
		groups.findViewById(R.id.common_top_panel_right_btn).performClick();
		back(step2, groups);
		// With the own phone no longer listed, the group's member who has that phone is added
		// rather than skipped: 1 + 2 = 3.
		assertTrue(listed(step2, "王建国(13905140001)"));
		assertEquals("已选择的与会人员(3)", title(step2));
	}
}
