/*
 * Checks the department and person selector as mail opens it: navigating into departments, ticking
 * departments and people, the selected-people view with removal, and what is handed back through
 * the static Cache maps. openForMail() prepares the address book, clears Cache.conUnitSel and
 * Cache.conPersonSel, and waits for the top departments to show. Each test then ticks row
 * checkboxes with check() and reads the caches or the result code.
 */
package com.bribetor.androidnma.activitypl.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.db.ContactDbHelper;
import com.bribetor.util.Cache;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class ConDeptSelActivityTest extends ContactTestBase {

	/** Opens the selector as mail's "main recipients" does (MailAddActivity.mainSend), once the address book is downloaded. */
	private ConDeptSelActivity openForMail() throws Exception {
		// The static selection maps are cleared because they outlive an activity and would
		// otherwise carry choices from one test into the next.
		openContacts();
		Cache.conUnitSel.clear();
		Cache.conPersonSel.clear();
		ConDeptSelActivity sel = Robolectric.buildActivity(ConDeptSelActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ConDeptSelActivity.class)).setup().get();
		waitUntil(() -> shows(sel.findViewById(R.id.list), "综合部 (4)"));
		return sel;
	}

	private static void check(ListView list, String text, int checkbox) {
		// Clicks the given checkbox inside the row that shows the text, whether a department or a
		// person.
		row(list, text).findViewById(checkbox).performClick();
	}

	@Test
	public void selectsPeopleAndDepartmentsRemovesOneAndHandsThemBack() throws Exception {
		ConDeptSelActivity sel = openForMail();
		ListView list = (ListView) sel.findViewById(R.id.list);
		check(list, "财务部 (1)", R.id.con_dept_dept_sel_checkbox);
		// Clicking a department row opens its children, and the path bar shows the unit.
		click(list, "综合部 (4)");
		waitUntil(() -> shows(list, "信息中心 (2)"));
		assertTrue(shows(sel.findViewById(R.id.con_dept_path_inner_ll), "华信科技"));
		click(list, "综合部 (2)");
		waitUntil(() -> shows(list, "张伟"));
		check(list, "张伟", R.id.con_dept_person_sel_checkbox);

		// see the selection: the department counts as its people
		sel.findViewById(R.id.con_dept_sel_selected).performClick();
		// The selected view is started for a result and built here from that intent.
		ShadowActivity.IntentForResult view = shadowOf(sel).getNextStartedActivityForResult();
		ConViewSelectedActivity selected = Robolectric.buildActivity(ConViewSelectedActivity.class, view.intent).setup().get();
		GridView grid = (GridView) selected.findViewById(R.id.con_view_selected_gridview);
		// Two people show: the one brought in by the ticked department and the ticked person.
		waitUntil(() -> grid.getChildCount() == 2);
		assertTrue(shows(grid, "张伟") && shows(grid, "陈静"));
		assertTrue(shows(selected.getWindow().getDecorView(), "查看已选人员(2)"));
		// remove 陈静: the department that brought her goes too
		row(grid, "陈静").findViewById(R.id.con_view_selected_item_image).performClick();
		// Confirming removal of a person who came from a department deselects that department,
		// leaving unit 1001's department map empty.
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_left_btn).performClick();
		waitUntil(() -> grid.getChildCount() == 1);
		assertTrue(Cache.conUnitSel.get("1001").isEmpty());
		selected.findViewById(R.id.con_view_selected_finish).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(selected).getResultCode());

		// back in the selector, which hands the selection to its caller
		shadowOf(sel).receiveResult(view.intent, Activity.RESULT_OK, null);
		assertTrue(sel.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(sel).getResultCode());
		assertEquals(1, Cache.conPersonSel.get("1001").size());
		assertEquals("张伟", Cache.conPersonSel.get("1001").get("10002").getDeptName());
		assertEquals("13805140002", Cache.conPersonSel.get("1001").get("10002").getPhone());
	}

	@Test
	public void aSelectedDepartmentReachesTheCallerAsItsCodeOfPeople() throws Exception {
		ConDeptSelActivity sel = openForMail();
		ListView list = (ListView) sel.findViewById(R.id.list);
		check(list, "综合部 (4)", R.id.con_dept_dept_sel_checkbox);
		check(list, "办公室 (2)", R.id.con_dept_dept_sel_checkbox);
		// Ticking the second department again toggles it off, so a single department code, 02,
		// remains for unit 1001.
		check(list, "办公室 (2)", R.id.con_dept_dept_sel_checkbox);
		sel.findViewById(R.id.con_dept_sel_finish).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(sel).getResultCode());
		// the callers expand each department (getUserIdAndNameByDeptId) by the code handed back
		assertEquals("[02]", Cache.conUnitSel.get("1001").keySet().toString());
		// The callers expand that code into people; the database holds 4 users under it.
		assertEquals(4, new ContactDbHelper(sel).getUsersByDeptCode("1001", "02").getCount());
	}

	@Test
	public void backingOutOfTheSelectorHandsNothingBack() throws Exception {
		ConDeptSelActivity sel = openForMail();
		check((ListView) sel.findViewById(R.id.list), "财务部 (1)", R.id.con_dept_dept_sel_checkbox);
		// The top-left button backs out with RESULT_CANCELED and leaves both caches empty, even
		// though a department was ticked.
		sel.findViewById(R.id.common_top_panel_left_btn).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(sel).getResultCode());
		assertTrue(Cache.conUnitSel.isEmpty() && Cache.conPersonSel.isEmpty());
	}

	@Test
	public void seeingTheSelectionWithNothingChosenIsRefused() throws Exception {
		ConDeptSelActivity sel = openForMail();
		// With nothing ticked, asking to see the selection only shows a toast.
		sel.findViewById(R.id.con_dept_sel_selected).performClick();
		assertEquals("您还没有选择人员!", toast());
	}
}
