/*
 * Tests the flow screen: each step of a workflow with its handlers and state, and how the screen
 * handles a workflow id the server does not know. `open` logs in as admin and builds the same two
 * extras the view screen passes, the workflow id and document state "1". One test waits for the
 * step rows to load, then checks their names, states and each handler of a parallel step. The
 * other expects the server's error text as a toast and the screen to close.
 */
package com.bribetor.androidnma.activitypl.collaborate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;

import com.bribetor.androidnma.activitypl.OfficeTest;
import com.bribetor.androidnma.activitypl.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A collaborate's flow, opened with the intent CollborateViewActivity builds (its 流程 button). */
public class CollaborateFlowTest extends OfficeTest {

	private CollborateFlowsActivity open(String workflowId) {
		login("admin", "Admin@2024");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CollborateFlowsActivity.class);
		intent.putExtra("workflowId", workflowId);
		intent.putExtra("documentState", "1");
		return Robolectric.buildActivity(CollborateFlowsActivity.class, intent).setup().get();
	}

	@Test
	public void showsEachStepWithItsHandlersAndState() {
		CollborateFlowsActivity flows = open("41003");
		ViewGroup steps = (ViewGroup) flows.findViewById(R.id.layout_doc);
		// The three steps load asynchronously, so the checks wait for all three rows.
		waitFor(() -> steps.getChildCount() == 3);
		assertTrue(shows(steps.getChildAt(0), "申请") && shows(steps.getChildAt(0), "李娜"));
		assertTrue(shows(steps.getChildAt(1), "部门审核") && shows(steps.getChildAt(1), "办理完"));
		ViewGroup last = (ViewGroup) steps.getChildAt(2);
		assertTrue(shows(last, "领导审批") && shows(last, "办理中") && shows(last, "多人并行"));
		// A step's handlers sit in its own nested layout_doc, one row per person with that
		// person's own state.
		ViewGroup handlers = (ViewGroup) last.findViewById(R.id.layout_doc);
		assertEquals(2, handlers.getChildCount());
		assertTrue(shows(handlers.getChildAt(0), "刘洋") && shows(handlers.getChildAt(0), "已办理"));
		assertTrue(shows(handlers.getChildAt(1), "赵磊") && shows(handlers.getChildAt(1), "未办理"));
	}

	@Test
	public void unknownFlowShowsTheServersMessageAndCloses() {
		CollborateFlowsActivity flows = open("49999");
		waitFor(flows::isFinishing);
		// The toast uses a custom view, so its text is read from common_toast_tv.
		assertEquals("流程不存在", ((android.widget.TextView) ShadowToast.getLatestToast().getView()
				.findViewById(R.id.common_toast_tv)).getText().toString());
	}
}
