package com.bribetor.androidnma.activitypl.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TabHost;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.AppAdjustActivity;
import com.bribetor.androidnma.activitypl.ContactActivity;
import com.bribetor.androidnma.activitypl.DragGridViewActivity;
import com.bribetor.androidnma.activitypl.MainActivity;
import com.bribetor.androidnma.activitypl.MineActivity;
import com.bribetor.androidnma.activitypl.OfficeTest;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.activitypl.calendar.CalendarActivity;
import com.bribetor.androidnma.activitypl.contact.ConDeptSelActivity;
import com.bribetor.androidnma.activitypl.doc.DocListActivity;
import com.bribetor.androidnma.activitypl.docRead.DocReadListActivity;
import com.bribetor.androidnma.activitypl.docexin.DocExInListActivity;
import com.bribetor.androidnma.activitypl.mail.MailListActivity;
import com.bribetor.androidnma.activitypl.meeting.MeetingListActivity;
import com.bribetor.androidnma.activitypl.message.MesSendActivity;
import com.bribetor.androidnma.activitypl.mission.MissionListActivity;
import com.bribetor.androidnma.activitypl.notice.NoticeListActivity;
import com.bribetor.androidnma.activitypl.report.ReportListActivity;
import com.bribetor.androidnma.activitypl.shake.ShakeToSignActivity;
import com.bribetor.androidnma.activitypl.survey.SurveyListActivity;
import com.bribetor.androidnma.activitypl.vote.VoteListActivity;
import com.bribetor.androidnma.service.ContactService;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class MainTest extends OfficeTest {

	/** Logs in and opens the main screen with the intent LoginActivity starts. */
	private MainActivity openMain() {
		Intent intent = shadowOf(login("admin", "Admin@2024")).getNextStartedActivity();
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	private static GridView nav(MainActivity main) {
		shadowOf(Looper.getMainLooper()).idle();
		return (GridView) main.findViewById(R.id.dragGridView);
	}

	/** The names the navigation shows, in order. */
	private static List<String> names(GridView grid) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			names.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.txt_userAge)).getText().toString());
		}
		return names;
	}

	private static void clickItem(GridView grid, String name) {
		int i = names(grid).indexOf(name);
		grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
	}

	@Test
	public void theTabsSwitch() throws Exception {
		MainActivity main = openMain();
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		assertEquals("app", tabs.getCurrentTabTag());
		main.findViewById(R.id.main_tab_contact).performClick();
		assertEquals("contact", tabs.getCurrentTabTag());
		Intent contact = shadowOf(shadowOf(tabs).getCurrentTabSpec()).getContentAsIntent();
		assertEquals(ContactActivity.class.getName(), contact.getComponent().getClassName());
		main.findViewById(R.id.main_tab_mine).performClick();
		MineActivity mine = (MineActivity) showTab(main);
		assertEquals("王建国", ((TextView) mine.findViewById(R.id.mine_user_name_tv)).getText().toString());
		// what the tab starts through its parent answers the tab
		mine.findViewById(R.id.mine_user_infor_ll).performClick();
		IntentForResult person = shadowOf(main).getNextStartedActivityForResult();
		shadowOf(main).receiveResult(person.intent, Activity.RESULT_OK,
				new Intent().putExtra("mIsSignModify", true).putExtra("user_sign", "今天也要加油"));
		assertEquals("今天也要加油", ((TextView) mine.findViewById(R.id.mine_user_sign_tv)).getText().toString());
		main.findViewById(R.id.main_tab_app).performClick();
		assertEquals("app", tabs.getCurrentTabTag());
	}

	/** Starts the current tab's activity as the TabHost does (Robolectric's TabHost only records the tab's intent). */
	private static Activity showTab(MainActivity main) throws Exception {
		// Launching an embedded activity asks an sdk-sandbox flag that Robolectric cannot answer: off.
		Class<?> flags = Class.forName("com.android.sdksandbox.flags.FeatureFlags");
		Field f = Class.forName("com.android.sdksandbox.flags.Flags").getDeclaredField("FEATURE_FLAGS");
		f.setAccessible(true);
		f.set(null, Proxy.newProxyInstance(flags.getClassLoader(), new Class<?>[] { flags }, (o, m, a) -> false));
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		Intent intent = shadowOf(shadowOf(tabs).getCurrentTabSpec()).getContentAsIntent();
		main.getLocalActivityManager().startActivity(tabs.getCurrentTabTag(), intent);
		shadowOf(Looper.getMainLooper()).idle();
		Activity tab = main.getLocalActivityManager().getCurrentActivity();
		// Robolectric leaves an embedded activity without its parent
		shadowOf(tab).setParent(main);
		return tab;
	}

	@Test
	public void theUnitsContactsDownloadAtStartForTheSelectors() {
		openMain();
		Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(ContactService.class.getName(), sync.getComponent().getClassName());
		// a selector opened while it downloads waits for it
		ConDeptSelActivity sel = Robolectric.buildActivity(ConDeptSelActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ConDeptSelActivity.class)).setup().get();
		Robolectric.buildService(ContactService.class, sync).create().startCommand(0, 1);
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return shows(sel.findViewById(R.id.list), "综合部 (4)");
		});
	}

	@Test
	public void eachNavigationEntryOpensItsModule() {
		MainActivity main = openMain();
		Map<String, Class<?>> screens = new LinkedHashMap<String, Class<?>>();
		screens.put("邮件收发", MailListActivity.class);
		screens.put("通知公告", NoticeListActivity.class);
		screens.put("会议管理", MeetingListActivity.class);
		screens.put("收文管理", DocListActivity.class);
		screens.put("发文管理", DocListActivity.class);
		screens.put("阅文管理", DocReadListActivity.class);
		screens.put("外来文件", DocExInListActivity.class);
		screens.put("任务管理", MissionListActivity.class);
		screens.put("工作汇报", ReportListActivity.class);
		screens.put("手机短信", MesSendActivity.class);
		screens.put("考勤签到", ShakeToSignActivity.class);
		screens.put("投票调查", VoteListActivity.class);
		screens.put("民意调查", SurveyListActivity.class);
		screens.put("日程安排", CalendarActivity.class);
		GridView grid = nav(main);
		for (Map.Entry<String, Class<?>> e : screens.entrySet()) {
			clickItem(grid, e.getKey());
			Intent intent = shadowOf(main).getNextStartedActivity();
			assertEquals(e.getKey(), e.getValue().getName(), intent.getComponent().getClassName());
		}
		clickItem(grid, "发文管理");
		assertEquals("00U", shadowOf(main).getNextStartedActivity().getStringExtra("DOC_KIND"));
		// the calendar syncs with the server on the way in
		clickItem(grid, "日程安排");
		assertTrue(shadowOf(main).getNextStartedActivity().getBooleanExtra("BifFresh", false));
	}

	@Test
	public void theMenuIsRearrangedAndTheNavigationFollows() {
		MainActivity main = openMain();
		GridView grid = nav(main);
		List<String> before = names(grid);
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
		Intent arrange = shadowOf(main).getNextStartedActivity();
		assertEquals(DragGridViewActivity.class.getName(), arrange.getComponent().getClassName());
		DragGridViewActivity drag = Robolectric.buildActivity(DragGridViewActivity.class, arrange).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		GridView mine = (GridView) drag.findViewById(R.id.gridview);
		// long-press the first entry, drag it onto the third and let go
		touch(mine, MotionEvent.ACTION_DOWN, mine.getChildAt(0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(mine, MotionEvent.ACTION_MOVE, mine.getChildAt(2));
		touch(mine, MotionEvent.ACTION_UP, mine.getChildAt(2));
		drag.findViewById(R.id.nma_main_right_img).performClick();
		assertTrue(drag.isFinishing());
		shadowOf(main).receiveResult(arrange, shadowOf(drag).getResultCode(), null);

		List<String> after = new ArrayList<String>(before);
		after.add(2, after.remove(0));
		assertEquals(after, names(nav(main)));
		assertEquals(Arrays.asList("通知公告", "会议管理", "邮件收发"), names(nav(main)).subList(0, 3));
	}

	private static void touch(View grid, int action, View cell) {
		long now = SystemClock.uptimeMillis();
		grid.dispatchTouchEvent(MotionEvent.obtain(now, now, action, cell.getLeft() + cell.getWidth() / 2f,
				cell.getTop() + cell.getHeight() / 2f, 0));
	}

	@Test
	public void anAppHiddenInTheSettingsLeavesTheNavigation() {
		MainActivity main = openMain();
		assertTrue(names(nav(main)).contains("邮件收发"));
		main.findViewById(R.id.app_adds_btn).performClick();
		Intent settings = shadowOf(main).getNextStartedActivity();
		assertEquals(AppAdjustActivity.class.getName(), settings.getComponent().getClassName());
		AppAdjustActivity adjust = Robolectric.buildActivity(AppAdjustActivity.class, settings).setup().get();
		View row = (View) adjust.getWindow().getDecorView().findViewWithTag("1000;邮件收发;0");
		row.performClick();
		adjust.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(adjust).getResultCode());
		shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null);
		assertTrue(!names(nav(main)).contains("邮件收发"));
		assertTrue(names(nav(main)).contains("通知公告"));
	}
}
