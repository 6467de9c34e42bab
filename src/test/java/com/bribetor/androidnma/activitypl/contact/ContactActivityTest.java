/*
 * Robolectric tests that drive the contacts screen end to end after a login from the shared test
 * base. openContacts, or a manual build plus showTab and runService, hosts the current inner tab,
 * runs the ContactService download the screen started, and waits for the department rows. The
 * tests then check the local ContactDbHelper store and the shown views for browsing, searching,
 * calling, exporting to the phone book, and closing. Each check that depends on the download or on
 * delayed posts polls through waitUntil, which idles the main looper between tries.
 */
package com.bribetor.androidnma.activitypl.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.bribetor.androidnma.activitypl.ContactActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.activitypl.mine.PhoneContacts;
import com.bribetor.androidnma.db.ContactDbHelper;
import com.bribetor.androidnma.domain.ContactBean;
import com.bribetor.util.Cache;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class ContactActivityTest extends ContactTestBase {

	@Test
	public void firstOpenDownloadsTheAddressBookIntoTheLocalStore() throws Exception {
		ContactActivity contact = openContacts();
		ContactDbHelper db = new ContactDbHelper(contact).open();
		assertEquals("true", db.ifNeedSync("1001"));
		assertEquals("华信科技", db.getOrgNameById("1001"));
		assertEquals(6, db.queryPersonByKey("1001", "").getCount());
		View shown = contact.getWindow().getDecorView();
		assertTrue(shows(shown, "办公室 (2)") && shows(shown, "财务部 (1)"));
	}

	/** Touches an entry of the tab's quick menu. */
	private static void menu(ContactActivity contact, String entry) {
		// The quick menu only exists after the top option button opens it, so the entry is
		// searched inside menu_main_ll afterwards; the nested row call narrows first to the menu
		// row, then to the cell showing the text.
		contact.findViewById(R.id.top_opt_bt).performClick();
		View cell = row((ViewGroup) row((ViewGroup) contact.findViewById(R.id.menu_main_ll), entry), entry);
		long t = SystemClock.uptimeMillis();
		// A bare ACTION_UP at the cell's origin is sent instead of performClick, since the entry
		// reacts to touch events.
		cell.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	@Test
	public void theMenuDownloadsTheAddressBookAgainAndExportsPeopleToThePhone() throws Exception {
		// A phone-book provider is registered under the ContactsContract authority before the
		// screen opens, so the later export writes into it and can be counted.
		PhoneContacts phone = Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
		ContactActivity contact = openContacts();
		menu(contact, "同步通讯录");
		ContactDbHelper db = new ContactDbHelper(contact).open();
		// Right after the menu asks for a new download, the sync flag reads as an empty string
		// until the started service finishes and sets it back to "true".
		assertEquals("", db.ifNeedSync("1001"));
		runService();
		waitUntil(() -> "true".equals(db.ifNeedSync("1001")));
		waitUntil(() -> shows(contact.getWindow().getDecorView(), "综合部 (4)"));

		menu(contact, "导出通讯录");
		// The export entry starts the department picker; its intent is taken from the contacts
		// activity's record of started activities.
		ConDeptSelActivity sel = Robolectric.buildActivity(ConDeptSelActivity.class, shadowOf(contact).getNextStartedActivity())
				.setup().get();
		waitUntil(() -> shows(sel.findViewById(R.id.list), "财务部 (1)"));
		// Ticking the checkbox of the department that lists one person selects just that person
		// for export.
		row((ViewGroup) sel.findViewById(R.id.list), "财务部 (1)").findViewById(R.id.con_dept_dept_sel_checkbox).performClick();
		sel.findViewById(R.id.con_dept_sel_finish).performClick();
		idle();
		ArrayList<View> keep = new ArrayList<View>();
		// The dialog's option rows are found by their text, and the row view is the text's parent,
		// whose parent is the dialog's ListView.
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(keep, "不覆盖已有手机联系人", View.FIND_VIEWS_WITH_TEXT);
		View item = (View) keep.get(0).getParent();
		((ListView) item.getParent()).performItemClick(item, 1, 1);
		// One department of one person was exported, so the provider must end up with exactly one
		// phone row.
		waitUntil(() -> phone.query(Phone.CONTENT_URI, new String[] { "NAME", "NUMBER" }, null, null, null).getCount() == 1);
		assertTrue(sel.isFinishing());
	}

	@Test
	public void aDownloadTheServerRefusesLeavesTheStoreEmptyAndSaysSo() throws Exception {
		login("admin", "Admin@2024");
		// The session id is replaced after login, so the server refuses the download and the
		// store's flag becomes "false".
		Cache.SID = "nobody";
		ContactActivity contact = Robolectric.buildActivity(ContactActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ContactActivity.class)).setup().get();
		// The tab has to be hosted before the service runs, since it is the tab that shows the
		// failure toast and the empty-state view.
		Activity tab = showTab(contact);
		runService();
		waitUntil(() -> "false".equals(new ContactDbHelper(tab).ifNeedSync("1001")));
		idle();
		assertEquals("通讯录同步失败!", toast());
		assertEquals(View.VISIBLE, tab.findViewById(R.id.listview_nodata).getVisibility());
	}

	@Test
	public void closingTheContactsClosesItsTabs() throws Exception {
		login("admin", "Admin@2024");
		ActivityController<ContactActivity> controller = Robolectric.buildActivity(ContactActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ContactActivity.class)).setup();
		Activity tab = showTab(controller.get());
		// Destroying the host activity must also destroy the embedded tab activity started by
		// showTab.
		controller.pause().stop().destroy();
		assertTrue(tab.isDestroyed());
	}

	@Test
	public void browsesByDepartmentIntoItsPeopleAndBack() throws Exception {
		ContactActivity contact = openContacts();
		View shown = contact.getWindow().getDecorView();
		click(shown, "综合部 (4)");
		waitUntil(() -> shows(shown, "信息中心 (2)"));
		click(shown, "信息中心 (2)");
		// The people list of the sub-department replaces the departments; a person of another
		// department must not be shown.
		waitUntil(() -> shows(shown, "刘洋"));
		assertTrue(shows(shown, "赵磊") && shows(shown, "13705140003") && !shows(shown, "张伟"));
		// back() steps one level up, from the people list to the sub-departments, not back to the
		// top.
		contact.back();
		waitUntil(() -> shows(shown, "信息中心 (2)"));
		assertFalse(shows(shown, "刘洋"));
	}

	@Test
	public void browsesByNameWithTheLetterBar() throws Exception {
		ContactActivity contact = openContacts();
		contact.findViewById(R.id.contact_swith_name_rb).performClick();
		// The name tab is shown only after the radio button switches the TabHost, so showTab hosts
		// the name list rather than the department list.
		Activity tab = showTab(contact);
		ListView list = (ListView) tab.findViewById(R.id.acbuwa_page);
		waitUntil(() -> list.getChildCount() > 0);
		// pinyin order (chenjing, lina, liuyang, wangjianguo, zhangwei, zhaolei), a letter heading per group
		assertTrue(shows(row(list, "陈静"), "C") && shows(row(list, "李娜"), "L") && !shows(row(list, "刘洋"), "L"));
		// Position 5 is the last of the six people in pinyin order.
		assertEquals("赵磊", ((ContactBean) list.getItemAtPosition(5)).getDisplayName());
		View bar = tab.findViewById(R.id.fast_scroller);
		touch(bar, "W");
		idle();
		// Touching a letter selects the first person whose group heading is that letter.
		assertEquals("王建国", ((ContactBean) list.getSelectedItem()).getDisplayName());
		touch(bar, "C");
		idle();
		// "C" is the first group in the list, so the selection goes to position 0.
		assertEquals(0, list.getSelectedItemPosition());
	}

	/** Touches the letter bar on a letter (it shows #, A-Z from top to bottom). */
	private static void touch(View bar, String letter) {
		// The bar is split into 27 equal slots; the touch lands in the middle of the letter's
		// slot, e.g. "W" has index 23, so on a 270 px bar y = 23.5 × 270 / 27 = 235, and "C" has
		// index 3, giving y = 35.
		float y = ("#ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(letter) + 0.5f) * bar.getHeight() / 27;
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y, 0));
	}

	@Test
	public void searchesByName() throws Exception {
		ContactActivity contact = openContacts();
		// The current tab activity is the one openContacts hosted; the search box and the
		// empty-state view live in it, not in the host.
		Activity tab = contact.activityManager.getCurrentActivity();
		contact.findViewById(R.id.top_search_bt).performClick();
		assertEquals(View.VISIBLE, tab.findViewById(R.id.contact_search_v).getVisibility());
		((EditText) tab.findViewById(R.id.common_search_et)).setText("刘");
		View shown = contact.getWindow().getDecorView();
		waitUntil(() -> shows(shown, "刘洋"));
		assertFalse(shows(shown, "赵磊") || shows(shown, "综合部 (4)"));
	}

	@Test
	public void aSearchThatMatchesNobodyShowsTheEmptyState() throws Exception {
		ContactActivity contact = openContacts();
		Activity tab = contact.activityManager.getCurrentActivity();
		contact.findViewById(R.id.top_search_bt).performClick();
		((EditText) tab.findViewById(R.id.common_search_et)).setText("张三丰");
		waitUntil(() -> tab.findViewById(R.id.listview_nodata).getVisibility() == View.VISIBLE);
		// The empty state comes with an adapter holding no rows at all.
		assertEquals(0, ((ListView) tab.findViewById(R.id.list)).getCount());
		// clearing the search brings the departments back
		tab.findViewById(R.id.common_search_clear_ib).performClick();
		waitUntil(() -> shows(contact.getWindow().getDecorView(), "综合部 (4)"));
	}

	@Test
	public void opensAPersonWithNamePostAndPhonesAndCalls() throws Exception {
		ContactActivity contact = openContacts();
		View shown = contact.getWindow().getDecorView();
		click(shown, "办公室 (2)");
		waitUntil(() -> shows(shown, "王建国"));
		ListView list = (ListView) contact.activityManager.getCurrentActivity().findViewById(R.id.list);
		// The click goes to the info area of the row, not to the row itself, since the row also
		// carries a call button.
		row(list, "王建国").findViewById(R.id.con_dept_person_info_ll).performClick();
		// The person screen's intent is read from the application's record of started activities.
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		ConPersonViewActivity person = Robolectric.buildActivity(ConPersonViewActivity.class, open).setup().get();
		View view = person.getWindow().getDecorView();
		assertTrue(shows(view, "王建国") && shows(view, "办公室") && shows(view, "综合部"));
		assertTrue(shows(view, "13905140001") && shows(view, "025-84561001") && shows(view, "6001"));
		person.findViewById(R.id.con_view_tophone).performClick();
		Intent call = shadowOf(person).getNextStartedActivity();
		// With several numbers on the person screen, the call button dials the mobile number
		// directly.
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13905140001", call.getDataString());
	}

	@Test
	public void callingAPersonWithTwoNumbersLetsOneBeChosen() throws Exception {
		ContactActivity contact = openContacts();
		Activity tab = contact.activityManager.getCurrentActivity();
		View shown = contact.getWindow().getDecorView();
		click(shown, "财务部 (1)");
		waitUntil(() -> shows(shown, "陈静"));
		row((ListView) tab.findViewById(R.id.list), "陈静").findViewById(R.id.con_dept_person_call).performClick();
		// A person with two numbers gets a chooser dialog instead of an immediate call; its list
		// fills only after the looper idles.
		ListView numbers = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.contact_group_send_listview);
		idle();
		assertTrue(shows(numbers, "13605140004") && shows(numbers, "15105140004"));
		// Item 1 is the second number, and the call intent must carry exactly that one.
		shadowOf(numbers).performItemClick(1);
		Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:15105140004", call.getDataString());
	}
}
