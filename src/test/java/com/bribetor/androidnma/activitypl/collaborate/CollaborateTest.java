/*
 * Checks the collaborate screens that read rather than change: the template grid with its pending
 * counts, a template's lists with paging, the all-collaborates list with search, one record's view
 * with its attachment, flow and opinions, and the refusals for missing or non-form records. Most
 * tests log in through login(), open the grid with grid() and reach a list with list(), which
 * clicks a cell found by cell() and builds the screen that next() checks was started. The fixture
 * server's data is swapped by restarting it on another data file. Paging is shrunk through the
 * list.pagesize system property, which is cleared after each test that sets it.
 */
package com.bribetor.androidnma.activitypl.collaborate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.OfficeTest;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.activitypl.file.FileDownloadActivity;
import com.bribetor.androidnma.activitypl.file.FileUploadActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

import officeserver.OfficeServer;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The template grid (opened as the navigation will, a plain intent), the lists, reading one, its opinions. */
public class CollaborateTest extends OfficeTest {

	/**
	 * A null intent is replaced by a plain one for the screen's class, as the navigation would
	 * open it.
	 */
	private static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent == null ? new Intent(RuntimeEnvironment.getApplication(), screen) : intent)
				.setup().get();
	}

	/** Opens the screen started next (from the activity), checking which one it is. */
	private static <T extends Activity> T next(Activity from, Class<T> screen) {
		// Waits for the next started screen, fails if it is a different class, and builds it from
		// that same intent so the screen gets the extras its caller set.
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return open(screen, intent);
	}

	/** Logs in; the main screen that the login opened is taken off the started ones. */
	private static void login() {
		// The main screen's intent is taken off the started ones and not built.
		shadowOf(login("admin", "Admin@2024")).getNextStartedActivity();
	}

	private CollborateMainNewActivity grid() {
		login();
		CollborateMainNewActivity grid = open(CollborateMainNewActivity.class, null);
		// The grid loads its templates asynchronously; it counts as ready once a known template
		// name shows.
		waitFor(() -> shows(grid.findViewById(R.id.collborate_main_ll), "费用报销"));
		return grid;
	}

	/** The shown child of the group that shows the text (a grid cell, a list row). */
	private static View child(View group, String text) {
		// Only direct children are tested, each through shows, so the first child whose subtree
		// shows the text is returned, or null if none does.
		ViewGroup g = (ViewGroup) group;
		for (int i = 0; i < g.getChildCount(); i++) {
			if (shows(g.getChildAt(i), text)) {
				return g.getChildAt(i);
			}
		}
		return null;
	}

	private static View cell(Activity grid, String name) {
		// Finds the category block that contains the template name, then the cell inside that
		// block's grid.
		View type = child(grid.findViewById(R.id.collborate_main_ll), name);
		return child(type.findViewById(R.id.collborate_main_item_mygridview), name);
	}

	private static CollborateListActivity list(Activity grid, String template) {
		cell(grid, template).performClick();
		// Clicking a cell must start the list screen.
		return next(grid, CollborateListActivity.class);
	}

	private static View rows(Activity list) {
		return list.findViewById(android.R.id.list);
	}

	/** A drag upwards on the pull-to-refresh list: loads the next page. */
	private static void pullUp(View v) {
		// Down at y 200, move to y 20, up at y 20: a 180-pixel drag towards the top at the same x,
		// which the pull-to-refresh list takes as a request for the next page.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 200, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 20, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, 20, 0));
	}

	@Test
	public void gridShowsEachTemplateWithMyPendingCount() {
		CollborateMainNewActivity grid = grid();
		ViewGroup types = (ViewGroup) grid.findViewById(R.id.collborate_main_ll);
		assertEquals(2, types.getChildCount());
		assertTrue(shows(types.getChildAt(0), "行政审批") && shows(types.getChildAt(1), "财务审批"));
		assertEquals("2", ((TextView) cell(grid, "请假申请").findViewById(R.id.tv_tip)).getText().toString());
		assertEquals("1", ((TextView) cell(grid, "用车申请").findViewById(R.id.tv_tip)).getText().toString());
		assertEquals(View.GONE, cell(grid, "费用报销").findViewById(R.id.tv_tip).getVisibility());
	}

	@Test
	public void gridWithoutTemplatesSaysSo() throws Exception {
		// The running server is stopped and started again on a copy of its fixture data with empty
		// types and docs.
		server.stop();
		ObjectMapper json = new ObjectMapper();
		Map<String, Object> data = json.readValue(new File("stubs/java/officeserver/office-data.json"), Map.class);
		((Map<String, Object>) data.get("collaborate")).put("types", new ArrayList<Object>());
		((Map<String, Object>) data.get("collaborate")).put("docs", new ArrayList<Object>());
		File file = File.createTempFile("office-data", ".json");
		json.writeValue(file, data);
		// The property points the restarted server at the edited copy; it is cleared in finally so
		// that it does not stay set for later tests.
		System.setProperty("officeserver.data", file.getPath());
		try {
			server = OfficeServer.start();
		} finally {
			System.clearProperty("officeserver.data");
		}
		login("admin", "Admin@2024");
		CollborateMainNewActivity grid = open(CollborateMainNewActivity.class, null);
		// An empty grid is reported by a toast, checked only once a toast exists, and no category
		// block is added.
		waitFor(() -> ShadowToast.getLatestToast() != null && toast().equals("暂无审批分类!"));
		assertEquals(0, ((ViewGroup) grid.findViewById(R.id.collborate_main_ll)).getChildCount());
	}

	@Test
	public void pendingAndHandledListsOfATemplateWithPaging() {
		// With a page size of 1, each page holds one row, so the second pending request shows only
		// after pulling up, and the first one stays.
		System.setProperty("list.pagesize", "1");
		try {
			CollborateListActivity list = list(grid(), "请假申请");
			waitFor(() -> shows(rows(list), "陈静病假申请"));
			assertFalse(shows(rows(list), "张伟年假申请"));
			pullUp(list.findViewById(R.id.pull_to_refresh_listview));
			waitFor(() -> shows(rows(list), "张伟年假申请"));
			assertTrue(shows(rows(list), "陈静病假申请"));

			// The sent and finished buttons switch the list, and each shows only its own rows.
			list.findViewById(R.id.btn_sended).performClick();
			waitFor(() -> shows(rows(list), "李娜事假申请"));
			assertFalse(shows(rows(list), "陈静病假申请") || shows(rows(list), "刘洋调休申请"));
			list.findViewById(R.id.btn_end).performClick();
			waitFor(() -> shows(rows(list), "刘洋调休申请"));
			assertFalse(shows(rows(list), "李娜事假申请"));
		} finally {
			System.clearProperty("list.pagesize");
		}
	}

	@Test
	public void allCollaboratesWithSearch() {
		login();
		CollborateAllListActivity all = open(CollborateAllListActivity.class, null);
		waitFor(() -> shows(rows(all), "赴市局汇报用车"));
		assertTrue(shows(rows(all), "陈静病假申请") && shows(rows(all), "张伟年假申请"));
		assertTrue(shows(child(rows(all), "赴市局汇报用车"), "用车申请"));
		EditText search = (EditText) all.findViewById(R.id.common_search_et);
		search.setText("病假");
		// The search field gets focus, as it would while a user types, before the search button is
		// pressed; the results keep only titles matching the text.
		shadowOf(all).setCurrentFocus(search);
		all.findViewById(R.id.common_search_tv).performClick();
		waitFor(() -> shows(rows(all), "陈静病假申请"));
		assertFalse(shows(rows(all), "张伟年假申请") || shows(rows(all), "赴市局汇报用车"));
	}

	@Test
	public void readsACollaborateItsFlowAndOpinions() throws Exception {
		CollborateMainNewActivity grid = grid();
		// an attachment, uploaded as CollborateAddActivity does (objectId: the collaborate)
		Files.write(new File(Environment.getExternalStorageDirectory(), "请假说明.txt").toPath(), "事假两天".getBytes(StandardCharsets.UTF_8));
		// The attachment is uploaded for record 40003 through the upload screen's extras alone,
		// with no calling screen to return to.
		FileUploadActivity upload = open(FileUploadActivity.class, new Intent(RuntimeEnvironment.getApplication(), FileUploadActivity.class)
				.putExtra("operType", 3).putExtra("objectId", "40003").putExtra("uploadType", 1).putExtra("appCode", "1600"));
		ListView picker = (ListView) upload.findViewById(R.id.list);
		for (int i = 0; i < picker.getCount(); i++) {
			if (shows(picker.getAdapter().getView(i, null, picker), "请假说明.txt")) {
				picker.performItemClick(null, i, i);
			}
		}
		upload.findViewById(R.id.common_top_panel_right_btn).performClick();
		waitFor(upload::isFinishing);

		CollborateListActivity list = list(grid, "请假申请");
		list.findViewById(R.id.btn_sended).performClick();
		waitFor(() -> shows(rows(list), "李娜事假申请"));
		// A row in the sent list opens the read-only view, whose fields are built after loading.
		child(rows(list), "李娜事假申请").performClick();
		CollborateViewActivity view = next(list, CollborateViewActivity.class);
		ViewGroup fields = (ViewGroup) view.findViewById(R.id.layout_doc);
		waitFor(() -> fields.getChildCount() > 0);
		assertEquals("李娜事假申请", ((TextView) view.findViewById(R.id.tvtitle)).getText().toString());
		assertEquals("请假申请", ((TextView) view.findViewById(R.id.common_top_panel_middle_tv)).getText().toString());
		TextView reason = (TextView) fields.findViewWithTag("REASON");
		assertEquals("家中有事", reason.getText().toString());
		// Fields on the view are disabled.
		assertFalse(reason.isEnabled());
		assertEquals("2024-05-20", ((TextView) fields.findViewWithTag("START_DATE")).getText().toString());
		assertTrue(shows(fields, "事由") && shows(fields, "天数"));
		ViewGroup files = (ViewGroup) view.findViewById(R.id.layout_file_list);
		assertTrue(shows(files, "请假说明.txt"));
		// Tapping the file shows a dialog; choosing open starts the download screen, which
		// finishes after saving the file under its save path with the uploaded content.
		files.getChildAt(0).performClick();
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "打开");
		FileDownloadActivity download = next(view, FileDownloadActivity.class);
		waitFor(download::isFinishing);
		assertEquals("事假两天", new String(Files.readAllBytes(
				new File(FileDownloadActivity.getSavePath(), "请假说明.txt").toPath()), StandardCharsets.UTF_8));

		view.findViewById(R.id.btn_flows).performClick();
		CollborateFlowsActivity flows = next(view, CollborateFlowsActivity.class);
		// The flow screen lists three steps for this record.
		waitFor(() -> ((ViewGroup) flows.findViewById(R.id.layout_doc)).getChildCount() == 3);

		view.findViewById(R.id.btn_option).performClick();
		CollborateOptionActivity options = next(view, CollborateOptionActivity.class);
		ViewGroup signs = (ViewGroup) options.findViewById(R.id.layout_doc);
		// Opinions come in step order, each showing its step, person and text; with no hand sign,
		// the hand-sign icon is hidden.
		waitFor(() -> signs.getChildCount() == 2);
		View first = signs.getChildAt(0), second = signs.getChildAt(1);
		assertTrue(shows(first, "部门审核") && shows(first, "王建国") && shows(first, "同意"));
		assertTrue(shows(second, "领导审批") && shows(second, "刘洋") && shows(second, "工作已交接, 同意"));
		assertEquals(View.GONE, options.findViewById(R.id.ivhand_sign).getVisibility());
	}

	@Test
	public void noOpinionsYetSaysSoAndCloses() {
		login("admin", "Admin@2024");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CollborateOptionActivity.class);
		intent.putExtra("docId", "40002");
		intent.putExtra("docType", "00E");
		intent.putExtra("handWriteWeb", "");
		CollborateOptionActivity options = open(CollborateOptionActivity.class, intent);
		waitFor(options::isFinishing);
		assertEquals("暂无意见", toast());
	}

	@Test
	public void aCollaborateThatIsGoneIsNotShown() {
		login("admin", "Admin@2024");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CollborateViewActivity.class);
		intent.putExtra("taskId", "00000000000000000000000000042006");
		intent.putExtra("docId", "49999");
		intent.putExtra("docKind", "16001");
		intent.putExtra("docType", "00E");
		CollborateViewActivity view = open(CollborateViewActivity.class, intent);
		waitFor(view::isFinishing);
		assertEquals("记录不存在！", toast());
	}

	@Test
	public void aTemplateNotInFormFormatIsLeftToThePc() {
		CollborateListActivity list = list(grid(), "费用报销");
		waitFor(() -> list.findViewById(R.id.listview_nodata).getVisibility() == View.VISIBLE);
		list.findViewById(R.id.common_top_panel_right_btn).performClick();
		assertEquals("该审批不是表单格式,请从PC端新增", toast());
		list.findViewById(R.id.btn_sended).performClick();
		waitFor(() -> shows(rows(list), "三月差旅费报销"));
		child(rows(list), "三月差旅费报销").performClick();
		assertEquals("该审批不是表单格式,请从PC端查看", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(list).peekNextStartedActivity());
	}

	@Test
	public void aHandledOneReloadsTheAllListFromItsFirstPage() {
		System.setProperty("list.pagesize", "1");
		try {
			login();
			CollborateAllListActivity all = open(CollborateAllListActivity.class, null);
			waitFor(() -> shows(rows(all), "赴市局汇报用车"));
			pullUp(all.findViewById(R.id.pull_to_refresh_listview));
			waitFor(() -> shows(rows(all), "陈静病假申请"));
			all.onActivityResult(1, Activity.RESULT_OK, null);
			waitFor(() -> !shows(rows(all), "陈静病假申请"));
			assertTrue(shows(rows(all), "赴市局汇报用车"));
		} finally {
			System.clearProperty("list.pagesize");
		}
	}
}
