/*
 * Robolectric tests of how the app handles push messages. Each test logs in and delivers a title,
 * a text and JSON custom content through the push service's deliver helper. It then checks the
 * notifications posted, the receipts the server records and the screens those notifications open.
 * Receipts are matched by message id and user id 10001. One message type with MSG_TITLE instead
 * clears the stored login and starts NmaService.
 */
package com.bribetor.androidnma.activitypl.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.bribetor.androidnma.activitypl.OfficeTest;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.activitypl.mail.MailViewActivity;
import com.bribetor.androidnma.activitypl.mine.SettingActivity;
import com.bribetor.androidnma.activitypl.survey.SurveyViewActivity;
import com.bribetor.androidnma.activitypl.vote.VoteViewActivity;
import com.bribetor.androidnma.client.MailClient;
import com.bribetor.androidnma.service.NmaService;
import com.tencent.android.tpush.service.XGPushService;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Push messages as the push service delivers them to XinGeReceiver.
 */
public class PushTest extends OfficeTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Every notification posted so far, as recorded by the shadow notification manager.
	 */
	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/**
	 * True once the server holds a receipt for this message from user 10001, the id the admin
	 * login has.
	 */
	private boolean receipt(String messageId) {
		return server.records("pushReceipt").stream()
				.anyMatch(r -> messageId.equals(r.get("messageId")) && "10001".equals(r.get("userId")));
	}

	@Test
	public void aPushShowsItsNotificationWhichOpensTheMailAndIsAcknowledged() throws Exception {
		// Logs in as another user to send a mail to user 10001, then logs back in as admin and
		// takes the id of the copy whose BOX is AN.
		login("zhangwei", "Zhang@2024");
		assertEquals(0, new MailClient().saveMail("", "", "10001", "", "3", "季度总结", "正文", "1", "301", "0", "", "1", "1")
				.getSuccess());
		login("admin", "Admin@2024");
		String mailId = server.records("mail").stream().filter(m -> "AN".equals(m.get("BOX"))).findFirst().get()
				.get("MAIL_ID").toString();
		// The %s is left open so each delivery gets its own message id, while the mail id is
		// already filled in.
		String custom = "{\"MSG_ID\":\"%s\",\"APP_CODE\":\"1000\",\"ID\":\"" + mailId + "\",\"OPEN\":\"true\"}";
		// pushes switched off in the settings: acknowledged, not shown
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, new Intent(app, SettingActivity.class)).setup().get();
		// The first click turns pushes off: the message is still acknowledged but posts no
		// notification. The second click turns pushes back on.
		settings.findViewById(R.id.mine_setting_push_set_cb).performClick();
		XGPushService.deliver(app, "新邮件", "张伟: 季度总结", String.format(custom, "m1"));
		waitFor(() -> receipt("m1"));
		assertTrue(notifications().isEmpty());
		settings.findViewById(R.id.mine_setting_push_set_cb).performClick();
		XGPushService.deliver(app, "新邮件", "张伟: 季度总结", String.format(custom, "m2"));
		waitFor(() -> receipt("m2"));
		Notification n = notifications().get(0);
		assertEquals("张伟: 季度总结", n.tickerText);
		// The notification's pending intent is replayed to build the mail screen, which must show
		// the subject.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		MailViewActivity mail = Robolectric.buildActivity(MailViewActivity.class, open).setup().get();
		waitFor(() -> shows(mail.getWindow().getDecorView(), "季度总结"));
	}

	/** Pushes the item of the app code and opens what its notification starts. */
	private <T extends Activity> T pushAndOpen(Class<T> screen, String code, String id, String title) {
		// The id serves as both the message id and the item id, with OPEN set.
		XGPushService.deliver(app, "新消息", title, "{\"MSG_ID\":\"" + id + "\",\"APP_CODE\":\"" + code + "\",\"ID\":\"" + id + "\",\"OPEN\":\"true\"}");
		waitFor(() -> receipt(id));
		// Picks the notification by ticker text, since an earlier push in the same test may also
		// be posted.
		Notification n = notifications().stream().filter(m -> title.equals(m.tickerText)).findAny().get();
		T opened = Robolectric.buildActivity(screen, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
		waitFor(() -> shows(opened.getWindow().getDecorView(), title));
		return opened;
	}

	@Test
	public void aVoteOrSurveyPushOpensIt() {
		login("admin", "Admin@2024");
		assertFalse(pushAndOpen(VoteViewActivity.class, "2300", "32001", "年会节目投票").isFinishing());
		assertFalse(pushAndOpen(SurveyViewActivity.class, "2400", "30001", "职工食堂满意度调查").isFinishing());
	}

	@Test
	public void aPushOfAKindWithoutAScreenIsStillShown() {
		login("admin", "Admin@2024");
		// App code 8300 and no OPEN key, yet after the receipt a notification with the title is
		// still posted.
		XGPushService.deliver(app, "新消息", "系统维护通知", "{\"MSG_ID\":\"s1\",\"APP_CODE\":\"8300\",\"ID\":\"s1\"}");
		waitFor(() -> receipt("s1"));
		assertEquals("系统维护通知", notifications().get(0).tickerText);
	}

	@Test
	public void aPushWithoutCustomContentIsPassedOver() {
		login("admin", "Admin@2024");
		// With null custom content, the check runs straight after deliver with no wait, and no
		// notification may exist.
		XGPushService.deliver(app, "新消息", "系统维护通知", null);
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void theClearDataMessageForgetsTheLogin() {
		login("admin", "Admin@2024");
		// This message carries MSG_TITLE and recordId instead of the usual keys. Every check runs
		// straight after deliver.
		XGPushService.deliver(app, "", "", "{\"MSG_TITLE\":\"117151\",\"recordId\":\"r9\"}");
		Map<String, ?> set = app.getSharedPreferences("NMA_SETTING", Context.MODE_PRIVATE).getAll();
		// sid and login_pwd in NMA_SETTING are set to empty strings, not removed.
		assertEquals("", set.get("sid"));
		assertEquals("", set.get("login_pwd"));
		// NmaService is started with code -9 and with the recordId passed on as nma_clear_data.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(NmaService.class.getName(), service.getComponent().getClassName());
		assertEquals(-9, service.getIntExtra("code", 0));
		assertEquals("r9", service.getStringExtra("nma_clear_data"));
	}
}
