/*
 * Drives the SMS sending screen through Robolectric. Each test opens the screen after the contacts
 * load and adds recipients through the choose menu, either from unit address book departments or
 * as hand-typed numbers. It then sends text and checks the toast, the recipient list and the
 * records the server kept under "sms". chooseDept and type both go through menu, which starts the
 * picked screen for a result. Each builds that screen from the started intent, acts on it, and
 * hands its result back to the send screen with receiveResult. The send screen only sees a
 * picker's choice after that hand-back, so any new picker helper must do the same before asserting
 * on the list.
 */
package com.bribetor.androidnma.activitypl.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.activitypl.contact.ConDeptSelActivity;
import com.bribetor.androidnma.activitypl.contact.ContactTestBase;
import com.bribetor.androidnma.activitypl.ecp.ECPApplyInputPersonActivity;
import com.bribetor.androidnma.service.SmsSendService;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class MesSendTest extends ContactTestBase {

	/** Logs in, lets the address book download, and opens the screen as the office menu's type 2000 does. */
	private MesSendActivity open() throws Exception {
		openContacts();
		Intent intent = new Intent().setClass(RuntimeEnvironment.getApplication(), MesSendActivity.class);
		intent.putExtra("bIfFromHome", true);
		// setup() runs create, start and resume, so the screen's views are ready for clicks when
		// open returns.
		return Robolectric.buildActivity(MesSendActivity.class, intent).setup().get();
	}

	/** Picks the item of the "choose" menu (0 typed, 1 unit address book) and returns the screen it starts. */
	private static ShadowActivity.IntentForResult menu(MesSendActivity mes, int item) {
		// The click shows a popup, and the menu is read from the application's latest popup
		// window, so the lookup must come right after this click.
		mes.findViewById(R.id.message_send_select_btn).performClick();
		ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(android.R.id.list);
		// performItemClick needs a row view, so getView builds one from the adapter; the screen's
		// own item listener then runs with that position.
		menu.performItemClick(menu.getAdapter().getView(item, null, menu), item, 0);
		// This takes the next started-for-result intent from the queue, which is the screen the
		// chosen menu item just started.
		return shadowOf(mes).getNextStartedActivityForResult();
	}

	/** Chooses a department in the unit address book. */
	private static void chooseDept(MesSendActivity mes, String dept) {
		ShadowActivity.IntentForResult started = menu(mes, 1);
		// The picker is built from the exact intent the send screen started, so whatever extras
		// the send screen put on it reach the picker.
		ConDeptSelActivity sel = Robolectric.buildActivity(ConDeptSelActivity.class, started.intent).setup().get();
		// The department list fills after setup, so the row is waited for before it is looked up
		// and its checkbox clicked.
		waitUntil(() -> shows(sel.findViewById(R.id.list), dept));
		row((ListView) sel.findViewById(R.id.list), dept).findViewById(R.id.con_dept_dept_sel_checkbox).performClick();
		sel.findViewById(R.id.con_dept_sel_finish).performClick();
		// Handing back the original request intent lets Robolectric match the result to the
		// request code the send screen used.
		shadowOf(mes).receiveResult(started.intent, shadowOf(sel).getResultCode(), shadowOf(sel).getResultIntent());
		idle();
	}

	/** Types numbers into the hand-input screen and saves; returns that screen. */
	private static ECPApplyInputPersonActivity type(MesSendActivity mes, String numbers) {
		ShadowActivity.IntentForResult started = menu(mes, 0);
		ECPApplyInputPersonActivity input = Robolectric.buildActivity(ECPApplyInputPersonActivity.class, started.intent).setup().get();
		((EditText) input.findViewById(R.id.ecp_apply_input_person_et_sign)).setText(numbers);
		input.findViewById(R.id.ecp_apply_input_person_btn_save).performClick();
		// Save only finishes the input screen when the number is accepted. A refused number leaves
		// it open with no result to deliver, and callers check isFinishing on the returned screen.
		if (input.isFinishing()) {
			shadowOf(mes).receiveResult(started.intent, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
			idle();
		}
		return input;
	}

	private static void send(MesSendActivity mes, String text) {
		((EditText) mes.findViewById(R.id.message_content)).setText(text);
		mes.findViewById(R.id.message_submit).performClick();
	}

	/** The stand-in's messages: number -> content. */
	private Map<String, Object> sent() {
		Map<String, Object> m = new TreeMap<String, Object>();
		// Records are keyed by MOBILE, so a number sent twice would keep only its last content.
		// The TreeMap sorts numbers as strings, which keeps toString stable for the assertions.
		server.records("sms").forEach(r -> m.put((String) r.get("MOBILE"), r.get("CONTENT")));
		return m;
	}

	@Test
	public void sendsToPeopleChosenFromTheContactsAndTypedNumbers() throws Exception {
		MesSendActivity mes = open();
		chooseDept(mes, "财务部 (1)");
		type(mes, "13805140002");
		// One person from the department plus one typed number makes the count read 2.
		assertTrue(shows(mes.findViewById(R.id.message_send_title), "已选择的号码(2)"));
		ListView list = (ListView) mes.findViewById(R.id.message_send_select_listview);
		assertTrue(shows(list, "陈静(13605140004)") && shows(list, "13805140002"));
		send(mes, "明天九点开会 ");
		waitFor(mes::isFinishing);
		assertEquals("短信发送成功!", toast());
		// Each content is the typed text with its trailing space gone and the logged-in user's
		// name appended in square brackets; both numbers get the same text.
		assertEquals("{13605140004=明天九点开会[王建国], 13805140002=明天九点开会[王建国]}", sent().toString());
	}

	@Test
	public void aRemovedNumberIsNotSentTo() throws Exception {
		MesSendActivity mes = open();
		chooseDept(mes, "财务部 (1)");
		type(mes, "13805140002");
		ListView list = (ListView) mes.findViewById(R.id.message_send_select_listview);
		// The row's image asks for confirmation in a dialog, and its left button confirms. The
		// removal only counts after that, taking the title from 2 to 1.
		row(list, "陈静(13605140004)").findViewById(R.id.ecp_apply_meeting_list_item_img).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_left_btn).performClick();
		idle();
		assertTrue(shows(mes.findViewById(R.id.message_send_title), "已选择的号码(1)"));
		send(mes, "通知");
		waitFor(mes::isFinishing);
		assertEquals("[13805140002]", sent().keySet().toString());
	}

	@Test
	public void noNumberNoTextOrAWrongNumberIsRefused() throws Exception {
		MesSendActivity mes = open();
		// With no number chosen, sending is refused even though text is present.
		send(mes, "通知");
		assertEquals("请选择要发送短信的号码!", toast());
		// An invalid number is refused inside the input screen, which stays open, so nothing
		// reaches the send screen.
		assertFalse(type(mes, "0251234567").isFinishing());
		assertEquals("请输入正确的手机号码!", toast());
		type(mes, "13805140002");
		// A number already in the list is refused in the input screen itself, so the duplicate
		// never reaches the send list.
		assertFalse(type(mes, "13805140002").isFinishing());
		assertEquals("电话号码：13805140002已经存在！", toast());
		// Content of only spaces counts as empty.
		send(mes, "  ");
		assertEquals("请输入短信发送内容!", toast());
		// None of the refused attempts left a message on the server.
		assertTrue(server.records("sms").isEmpty());
	}

	@Test
	public void aPersonAlreadyChosenIsSkippedWithTheReason() throws Exception {
		MesSendActivity mes = open();
		type(mes, "13605140004");
		// The typed number belongs to the department's only member, so choosing the department
		// adds nobody. A dialog names the skipped person, and the count stays at 1.
		chooseDept(mes, "财务部 (1)");
		assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "陈静(13605140004)已经存在！"));
		assertTrue(shows(mes.findViewById(R.id.message_send_title), "已选择的号码(1)"));
	}

	@Test
	public void numbersOutsideTheUnitAreSentFromThePhoneAfterTheWarning() throws Exception {
		MesSendActivity mes = open();
		chooseDept(mes, "财务部 (1)");
		type(mes, "13912345678");
		send(mes, "通知");
		// A number not found in the unit address book brings up a warning before anything is sent.
		assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "【13912345678】不是本单位号码"));
		// Sending all splits the list: unit numbers go through the server, and the rest go to the
		// phone.
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "全部发送");
		waitFor(mes::isFinishing);
		assertEquals("[13605140004]", sent().keySet().toString());
		// the phone's own SMS service sends the rest
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// resolveService maps the started intent to its declared service, which confirms the other
		// numbers went to SmsSendService.
		assertEquals(SmsSendService.class.getName(),
				mes.getPackageManager().resolveService(service, 0).serviceInfo.name);
		assertEquals("13912345678", service.getStringExtra("phones"));
		// The phone-sent text carries the same name suffix as the server-sent one.
		assertEquals("通知[王建国]", service.getStringExtra("msg"));
	}
}
