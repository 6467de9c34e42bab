/*
 * Drives the app's system-level behaviour through Robolectric shadows: connectivity changes while
 * a screen is on top of a task, the error report screen, the incoming-call overlay, the
 * home-screen widget and the launcher badge. Most tests log in through the inherited login helper
 * and then feed the app intents, services and phone states by hand, because Robolectric neither
 * runs started services nor delivers widget clicks on its own. Started services and activities are
 * taken off the application's shadow queues in the order the app started them, so each test pops
 * them in that same order. waitFor polls until background work has reached the views or the
 * records.
 */
package com.bribetor.androidnma.activitypl.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.LoginActivity;
import com.bribetor.androidnma.activitypl.MainActivity;
import com.bribetor.androidnma.activitypl.NmaErrorActivity;
import com.bribetor.androidnma.activitypl.OfficeTest;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.activitypl.WidgetInterActivity;
import com.bribetor.androidnma.activitypl.doc.DocDealActivity;
import com.bribetor.androidnma.activitypl.mail.MailViewActivity;
import com.bribetor.androidnma.activitypl.notice.NoticeViewActivity;
import com.bribetor.androidnma.activitypl.mine.SettingActivity;
import com.bribetor.androidnma.client.MailClient;
import com.bribetor.androidnma.client.NoticeClient;
import com.bribetor.androidnma.db.ContactDbHelper;
import com.bribetor.androidnma.service.AppWidgetService;
import com.bribetor.androidnma.service.ContactService;
import com.bribetor.androidnma.service.NmaService;
import com.bribetor.androidnma.service.WidgetShortcutProvider;
import com.bribetor.components.CallingTipView;
import com.bribetor.util.Cache;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

/** Network notice, caller tip, home-screen widget and badge. */
public class SystemTest extends OfficeTest {

	/**
	 * The Robolectric application that every shadow lookup and broadcast here goes through;
	 * whatever the app broadcasts or starts is recorded on its shadow.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Actions of the intents broadcast on the application so far, in send order; the list grows
	 * through a test, so a contains check also sees earlier broadcasts.
	 */
	private List<String> broadcasts() {
		return shadowOf(app).getBroadcastIntents().stream().map(Intent::getAction).collect(Collectors.toList());
	}

	/** The app's screen is on top of a task, as the device reports it. */
	private void running(LoginActivity screen) {
		// A one-task list whose top activity is the given screen. The network notice is only
		// expected while this list names the app's screen; noNoticeWhileTheAppIsNotRunning leaves
		// the list unset and expects nothing.
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = screen.getComponentName();
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
	}

	/**
	 * Sets the active network (null for none) and then broadcasts the connectivity change so the
	 * app's receiver reacts. Idling the main looper makes the receiver run before the caller
	 * asserts.
	 */
	private void network(NetworkInfo info) {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/**
	 * Going offline should raise the custom toast, whose text sits in common_toast_tv of its own
	 * view rather than in the plain toast text, plus a NETWORK_UNAVAILABLE broadcast. A connected
	 * Wi-Fi network then yields NETWORK_CONNECTED.
	 */
	@Test
	public void losingAndRegainingTheNetworkTellsTheUser() {
		running(login("admin", "Admin@2024"));
		network(null);
		assertEquals("网络连接已断开", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.common_toast_tv)).getText());
		assertTrue(broadcasts().contains("com.bribetor.nma.action.NETWORK_UNAVAILABLE"));
		// The arguments are detailed state CONNECTED, type Wi-Fi, subtype 0, available true and
		// state CONNECTED, so this network reads as connected.
		network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED));
		assertTrue(broadcasts().contains("com.bribetor.nma.action.NETWORK_CONNECTED"));
	}

	/**
	 * Same login but without running(), so the task list stays empty and the disconnect must
	 * produce neither toast nor broadcast. The toast is reset first so that nothing shown during
	 * login counts.
	 */
	@Test
	public void noNoticeWhileTheAppIsNotRunning() {
		login("admin", "Admin@2024");
		ShadowToast.reset();
		network(null);
		assertNull(ShadowToast.getLatestToast());
		assertFalse(broadcasts().contains("com.bribetor.nma.action.NETWORK_UNAVAILABLE"));
	}

	/**
	 * The error screen, with reporting ticked and a user remark, must finish without any toast
	 * when the report cannot reach the server. Waiting for isFinishing gives the background send
	 * time to fail first.
	 */
	@Test
	public void anErrorReportThatCannotBeSentClaimsNoSuccess() {
		NmaErrorActivity error = Robolectric.buildActivity(NmaErrorActivity.class,
				new Intent(app, NmaErrorActivity.class).putExtra("msg", "java.lang.NullPointerException")).setup().get();
		((CheckBox) error.findViewById(R.id.ckb_report)).setChecked(true);
		((EditText) error.findViewById(R.id.et_user_idea)).setText("打开邮件时退出");
		// Points server.url at port 1 on the loopback address, where the send is expected to fail.
		System.setProperty("server.url", "http://127.0.0.1:1/ioop-bcs-web");
		error.findViewById(R.id.btn_report).performClick();
		waitFor(error::isFinishing);
		assertNull(ShadowToast.getLatestToast());
	}

	/** The views shown over other apps, as TelListener adds them. */
	private List<View> overlays() {
		// Keeps only the CallingTipView instances among the views added to the window manager's
		// shadow; an empty result means no caller tip is on screen.
		return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews().stream()
				.filter(v -> v instanceof CallingTipView).collect(Collectors.toList());
	}

	/**
	 * Wires things up in the app's own order: login, main screen, contact sync, background
	 * service, and only then the call states. An unknown number shows no tip. A colleague's number
	 * shows name and department until the call goes off-hook. Once the setting is toggled, a later
	 * ring shows nothing.
	 */
	@Test
	public void aCallFromAColleagueShowsNameAndDepartment() {
		// login returns the login screen, and its next started activity is the main screen's
		// intent; setting that screen up makes it start its services.
		Intent main = shadowOf(login("admin", "Admin@2024")).getNextStartedActivity();
		Robolectric.buildActivity(MainActivity.class, main).setup();
		// the services that the main screen starts: the unit's contacts, then the background service
		Intent contacts = shadowOf(app).getNextStartedService();
		// startCommand with flags 0 and start id 1 runs the contact sync. The wait polls the local
		// contact database until the colleague's number resolves to staff, so the tip has data to
		// show.
		Robolectric.buildService(ContactService.class, contacts).create().startCommand(0, 1);
		waitFor(() -> !new ContactDbHelper(app).open().getUnitDeptStaff("13805140002").isEmpty());
		// Taken after ContactService, matching the order the main screen starts them. Only
		// create() is run before the calls below, so whatever reacts to the phone state must be
		// set up there.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(NmaService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(NmaService.class, service).create();
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// An unknown number rings first, and no tip may appear.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "13900009999");
		assertTrue(overlays().isEmpty());
		// Back to idle between the two callers, as a phone would be.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "13805140002");
		View tip = overlays().get(0);
		assertTrue(shows(tip, "张伟"));
		assertTrue(shows(tip, "综合部"));
		// Answering (off-hook) must remove the tip again.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null);
		assertTrue(overlays().isEmpty());
		// the caller tip switched off in the settings
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, new Intent(app, SettingActivity.class)).setup().get();
		// One click toggles the caller tip setting. The idle-then-ringing pair below repeats the
		// colleague's call, which must now add no overlay.
		settings.findViewById(R.id.mine_setting_incoming_shells_cb).performClick();
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "13805140002");
		assertTrue(overlays().isEmpty());
	}

	/** Logs in with the password remembered: the widget opens an item itself only then (else the main screen). */
	private void loginRememberingThePassword(String account, String password) {
		// A fresh login screen. Running the main looper's tasks due within two seconds lets its
		// start-up delay pass so that guide_slip can be clicked.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		login.findViewById(R.id.guide_slip).performClick();
		((EditText) login.findViewById(R.id.login_account_et)).setText(account);
		((EditText) login.findViewById(R.id.login_password_et)).setText(password);
		((CheckBox) login.findViewById(R.id.login_rember_pwd_cb)).setChecked(true);
		login.findViewById(R.id.login_login_btn).performClick();
		// Waits until the login screen has started its next activity, which means the login went
		// through. The intent is only peeked, so it stays on the queue.
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
	}

	/** Zhang Wei mails admin, who then adds the widget to the home screen and logs in. */
	private View widgetWithAMail() throws Exception {
		// Logs in as the sender so that the mail is saved under that account through the app's own
		// client; the test expects getSuccess to be 0.
		login("zhangwei", "Zhang@2024");
		assertEquals(0, new MailClient().saveMail("", "", "10001", "", "3", "季度总结", "正文", "1", "301", "0", "", "1", "1")
				.getSuccess());
		loginRememberingThePassword("admin", "Admin@2024");
		AppWidgetManager widgets = AppWidgetManager.getInstance(app);
		// createWidget runs the provider, which starts AppWidgetService. That intent is the next
		// started service, and it is checked to be that service before being run by hand.
		int id = shadowOf(widgets).createWidget(WidgetShortcutProvider.class, R.layout.app_widget_shortcut);
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(new ComponentName(app, AppWidgetService.class), start.getComponent());
		Robolectric.buildService(AppWidgetService.class, start).create().startCommand(0, 1);
		// The widget's inflated view. The service fills it in the background, so the wait polls
		// until the mail's title appears.
		View view = shadowOf(widgets).getViewFor(id);
		waitFor(() -> shows(view, "季度总结"));
		return view;
	}

	/** Taps a widget row: the launcher sends its intent, which opens WidgetInterActivity; the screen it opens. */
	private Intent tap(View widget, int id) {
		widget.findViewById(id).performClick();
		// The row's intent must target WidgetInterActivity. Creating that activity starts the real
		// target, which then becomes the next started activity on the application and is returned.
		Intent inter = shadowOf(app).getNextStartedActivity();
		assertEquals(WidgetInterActivity.class.getName(), inter.getComponent().getClassName());
		// it finishes in onCreate, so the system takes it no further
		Robolectric.buildActivity(WidgetInterActivity.class, inter).create();
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * The header counts the to-do items: 1 mail plus 3 seeded documents gives 4. Row 1 is the mail
	 * from the colleague, and row 2 is the newest document. Tapping row 1 opens the mail, whose
	 * body is waited for. Tapping row 2 yields a document intent whose extras carry the seeded
	 * ids.
	 */
	@Test
	public void theWidgetShowsTheToDoItIsGivenAndOpensIt() throws Exception {
		View view = widgetWithAMail();
		// the mail, then the documents awaiting admin (seeded), newest first
		assertTrue(shows(view, "待办 (4)"));
		assertEquals("邮件", ((TextView) view.findViewById(R.id.widget_model_1)).getText().toString());
		assertEquals("张伟", ((TextView) view.findViewById(R.id.widget_user_1)).getText().toString());
		assertEquals("收文", ((TextView) view.findViewById(R.id.widget_model_2)).getText().toString());
		assertEquals("关于做好防汛工作的通知", ((TextView) view.findViewById(R.id.widget_title_2)).getText().toString());
		Intent mail = tap(view, R.id.widget_title_1);
		// Built from the intent the in-between screen started. Waiting for the body text shows
		// that the mail really loaded.
		MailViewActivity page = Robolectric.buildActivity(MailViewActivity.class, mail).setup().get();
		waitFor(() -> shows(page.getWindow().getDecorView(), "正文"));
		Intent doc = tap(view, R.id.widget_title_2);
		assertEquals(DocDealActivity.class.getName(), doc.getComponent().getClassName());
		// The three extras must match the seeded document exactly as the widget row passes them
		// on.
		assertEquals("50001", doc.getStringExtra("docId"));
		assertEquals("00000000000000000000000000052002", doc.getStringExtra("taskId"));
		assertEquals("00I", doc.getStringExtra("docKind"));
	}

	/**
	 * A notice published before the widget is made raises the count to 5 (mail, notice and three
	 * documents) and takes row 2, ahead of the documents. Opening the notice marks it read and
	 * makes the screen start AppWidgetService again. That run drops the count back to 4, and the
	 * notice leaves the widget.
	 */
	@Test
	public void theWidgetListsAnUnreadNoticeUntilItIsRead() throws Exception {
		login("zhangwei", "Zhang@2024");
		// Published as the colleague, who is logged in at that moment; widgetWithAMail then logs
		// in again on its own.
		assertEquals(0, new NoticeClient().noticeAdd("", "国庆放假通知", "1101", "2", "", "", "00B", "", "<p>放假七天</p>", "", "0")
				.getSuccess());
		View view = widgetWithAMail();
		assertTrue(shows(view, "待办 (5)"));
		assertEquals("公告", ((TextView) view.findViewById(R.id.widget_model_2)).getText().toString());
		assertEquals("国庆放假通知", ((TextView) view.findViewById(R.id.widget_title_2)).getText().toString());
		Intent notice = tap(view, R.id.widget_title_2);
		assertEquals(NoticeViewActivity.class.getName(), notice.getComponent().getClassName());
		Robolectric.buildActivity(NoticeViewActivity.class, notice).setup();
		// the notice read, the screen runs the widget's service again
		waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		// Start id 2 because this is the service's second start in this test.
		Robolectric.buildService(AppWidgetService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 2);
		waitFor(() -> shows(view, "待办 (4)"));
		assertFalse(shows(view, "国庆放假通知"));
	}

	@Test
	public void theWidgetShowsNothingWithoutALogin() {
		AppWidgetManager widgets = AppWidgetManager.getInstance(app);
		int id = shadowOf(widgets).createWidget(WidgetShortcutProvider.class, R.layout.app_widget_shortcut);
		// The provider's start of the service is the only service started so far in this test, so
		// it is the next one on the queue.
		Robolectric.buildService(AppWidgetService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		View view = shadowOf(widgets).getViewFor(id);
		waitFor(() -> shows(view, "待办 (0)"));
		// the logo opens the app, which asks for a login first
		assertEquals(LoginActivity.class.getName(), tap(view, R.id.widget_logo).getComponent().getClassName());
	}

	/**
	 * The badge broadcast follows Build.MANUFACTURER. With one maker set, the count goes out as
	 * BADGE_COUNT_UPDATE with count and class-name extras. After switching maker, a rerun of the
	 * service must send the other maker's own action instead.
	 */
	@Test
	public void theToDoCountGoesToTheBadgeAsTheBrandWants() throws Exception {
		// Set before the widget is made, because the service's first run already sends the badge.
		ShadowBuild.setManufacturer("samsung");
		widgetWithAMail();
		Intent badge = shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> "android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())).findFirst().get();
		// A default of -1 makes a missing extra fail the check. The expected 4 is the same to-do
		// count the widget header shows.
		assertEquals(4, badge.getIntExtra("badge_count", -1));
		assertEquals(LoginActivity.class.getName(), badge.getStringExtra("badge_count_class_name"));
		// a notice read: the service runs again as NoticeViewActivity starts it
		ShadowBuild.setManufacturer("vivo");
		// Started directly with a plain intent and start id 2. The wait then polls the broadcasts
		// for the second maker's action.
		Robolectric.buildService(AppWidgetService.class, new Intent(app, AppWidgetService.class)).create().startCommand(0, 2);
		waitFor(() -> broadcasts().contains("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM"));
	}
}
