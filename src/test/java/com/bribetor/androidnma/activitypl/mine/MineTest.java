/*
 * Exercises the Mine tab and the screens reached from it, checking both what each screen shows and
 * the changes recorded through server.user and server.records. openTab logs in and builds the tab
 * with a plain parent activity, because the tab starts some screens through its parent (the
 * personal page is read from the parent's queue) and others itself. open clicks a tab row, checks
 * which screen the tab started and builds that screen from the same intent; openAbout chains
 * settings to about. Results from started screens are handed back by hand, as with
 * onTabActivityResult, because nothing routes them automatically in these tests.
 */
package com.bribetor.androidnma.activitypl.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Process;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.LoginActivity;
import com.bribetor.androidnma.activitypl.MineActivity;
import com.bribetor.androidnma.activitypl.OfficeTest;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.activitypl.file.AppUpdateActivity;
import com.bribetor.androidnma.activitypl.sys.CustomServiceOnlineActivity;
import com.bribetor.util.Cache;
import com.bribetor.util.FileHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

public class MineTest extends OfficeTest {

	/**
	 * Application context used to build intents and read the settings preferences.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	/** Logs in and opens the Mine tab as MainActivity hosts it: the tab's parent starts what answers the tab. */
	private MineActivity openTab() {
		login("admin", "Admin@2024");
		MineActivity mine = Robolectric.buildActivity(MineActivity.class).setup().get();
		// setParent makes getParent return this activity, so screens the tab starts through its
		// parent land in a shadow the test can read.
		shadowOf(mine).setParent(Robolectric.buildActivity(Activity.class).setup().get());
		return mine;
	}

	/** Logs in, clicks the tab's row and opens what it starts. */
	private <T extends Activity> T open(int row, Class<T> screen) {
		MineActivity mine = openTab();
		mine.findViewById(row).performClick();
		Intent next = shadowOf(mine).getNextStartedActivity();
		// Fails early if the row started a different screen than the caller expected.
		assertEquals(screen.getName(), next.getComponent().getClassName());
		// Building from the started intent keeps any extras the tab put on it.
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	/** The about page, reached from the settings. */
	private SettingAboutActivity openAbout() {
		SettingActivity settings = open(R.id.mine_setting_ll, SettingActivity.class);
		settings.findViewById(R.id.mine_setting_about_ll).performClick();
		return Robolectric.buildActivity(SettingAboutActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void theTabShowsTheUserWithThePhotoKeptOnThePhone() throws Exception {
		// The photo is saved under the header path, named by the logged-in user's id, before the
		// tab opens, so the tab can find it when it loads.
		new File(FileHelper.HEADER_PATH).mkdirs();
		FileOutputStream out = new FileOutputStream(FileHelper.HEADER_PATH + "10001.png");
		// An 8-pixel-wide bitmap gives the icon's background a width the assertion below can tie
		// to this file.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		MineActivity mine = openTab();
		assertEquals("王建国", text(mine, R.id.mine_user_name_tv));
		assertEquals("办公室,综合部", text(mine, R.id.mine_user_dept_tv));
		assertEquals("认真做好每一件事", text(mine, R.id.mine_user_sign_tv));
		assertEquals(8, ((BitmapDrawable) mine.findViewById(R.id.mine_user_icon_iv).getBackground()).getBitmap().getWidth());
	}

	@Test
	public void thePersonalPageShowsTheProfileAndChangesTheSignature() {
		MineActivity mine = openTab();
		mine.findViewById(R.id.mine_user_infor_ll).performClick();
		// The personal page is started through the parent with request code 1001, which is why its
		// result is later handed to the tab by hand.
		IntentForResult person = shadowOf(mine.getParent()).getNextStartedActivityForResult();
		assertEquals(1001, person.requestCode);
		PersonInfoActivity page = Robolectric.buildActivity(PersonInfoActivity.class, person.intent).setup().get();
		assertEquals("王建国", text(page, R.id.mine_person_infor_user_name_tv));
		assertEquals("13905140001", text(page, R.id.mine_person_infor_phone_tv));
		assertEquals("025-84561001", text(page, R.id.mine_person_infor_office_phone_tv));
		assertEquals("办公室,综合部", text(page, R.id.mine_person_infor_dept_tv));
		assertEquals("认真做好每一件事", text(page, R.id.mine_person_infor_sign_et));

		page.findViewById(R.id.mine_person_infor_sign_ll).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.mine_person_infor_modify_sign_et)).setText("今天也要加油");
		dialog.findViewById(R.id.mine_person_infor_modify_submit).performClick();
		// The signature goes to the server, so the test waits for the success toast before
		// checking the stored value.
		waitFor(() -> "个性签名修改成功!".equals(toast()));
		assertEquals("今天也要加油", server.user("admin").get("SIGNATURE"));
		assertEquals("今天也要加油", text(page, R.id.mine_person_infor_sign_et));
		// MainActivity hands the result on to the tab
		mine.onTabActivityResult(person.requestCode, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		assertEquals("今天也要加油", text(mine, R.id.mine_user_sign_tv));
	}

	@Test
	public void switchingUserGoesBackToTheLoginScreen() {
		MineActivity mine = openTab();
		mine.findViewById(R.id.mine_switch_user_ll).performClick();
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
		Intent next = shadowOf(mine).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("ifSwitch", false));
		assertEquals("", Cache.SID);
		assertTrue(mine.isFinishing());
	}

	@Test
	public void thePasswordIsChanged() {
		ChangePasswordActivity page = open(R.id.mine_change_password_ll, ChangePasswordActivity.class);
		type(page, R.id.mine_change_pwd_original_pwd_et, "Admin@2024");
		type(page, R.id.mine_change_pwd_new_pwd_et, "Wang#2025x");
		type(page, R.id.mine_change_pwd_confirm_pwd_et, "Wang#2025x");
		page.findViewById(R.id.mine_change_pwd_submit_btn).performClick();
		waitFor(page::isFinishing);
		assertEquals("密码修改成功!", toast());
		// The server now holds the new password, which the version check below needs in order to
		// log in.
		assertEquals("Wang#2025x", server.user("admin").get("PASSWORD"));
		// the same session's version check logs in with the new password
		SettingAboutActivity about = Robolectric.buildActivity(SettingAboutActivity.class).setup().get();
		about.findViewById(R.id.mine_about_version_update_ll).performClick();
		// The up-to-date toast only appears if that check gets through, which shows the new
		// password works for the rest of the session.
		waitFor(() -> "已经是最新版本!".equals(toast()));
	}

	@Test
	public void aWrongOldPasswordOrAWeakNewOneIsRefused() {
		ChangePasswordActivity page = open(R.id.mine_change_password_ll, ChangePasswordActivity.class);
		type(page, R.id.mine_change_pwd_original_pwd_et, "Admin@2024");
		type(page, R.id.mine_change_pwd_new_pwd_et, "12345678");
		type(page, R.id.mine_change_pwd_confirm_pwd_et, "12345678");
		page.findViewById(R.id.mine_change_pwd_submit_btn).performClick();
		// A new password of digits only breaks the format rule, which is reported on the
		// new-password field's frame.
		assertTrue(shows(page.findViewById(R.id.mine_change_pwd_new_pwd_fl), "密码格式不正确"));

		type(page, R.id.mine_change_pwd_original_pwd_et, "Admin@2023");
		type(page, R.id.mine_change_pwd_new_pwd_et, "Wang#2025x");
		type(page, R.id.mine_change_pwd_confirm_pwd_et, "Wang#2025x");
		page.findViewById(R.id.mine_change_pwd_submit_btn).performClick();
		// The wrong original password is caught by the server, so its toast is waited for. The
		// page then empties the original field and stays open, and the stored password is
		// untouched.
		waitFor(() -> "原密码错误".equals(toast()));
		assertEquals("", text(page, R.id.mine_change_pwd_original_pwd_et));
		assertFalse(page.isFinishing());
		assertEquals("Admin@2024", server.user("admin").get("PASSWORD"));
	}

	@Test
	public void feedbackIsSent() {
		FeedbackActivity page = open(R.id.mine_feedback_ll, FeedbackActivity.class);
		type(page, R.id.mine_feedback_title_et, "通讯录");
		type(page, R.id.mine_feedback_content_et, "希望能按部门搜索");
		page.findViewById(R.id.mine_feedback_submit_btn).performClick();
		waitFor(page::isFinishing);
		assertEquals("意见反馈成功!", toast());
		Map<String, Object> sent = server.records("feedback").get(0);
		assertEquals("通讯录", sent.get("ADVICE_TITLE"));
		assertEquals("希望能按部门搜索", sent.get("ADVICE_CONTENT"));
		// USER_ID comes from the logged-in user, not from anything typed on the form.
		assertEquals("10001", sent.get("USER_ID"));
	}

	@Test
	public void feedbackWithoutATitleOrWithAngleBracketsIsNotSent() {
		FeedbackActivity page = open(R.id.mine_feedback_ll, FeedbackActivity.class);
		type(page, R.id.mine_feedback_content_et, "内容");
		page.findViewById(R.id.mine_feedback_submit_btn).performClick();
		// A missing title is reported on the title's frame.
		assertTrue(shows(page.findViewById(R.id.mine_feedback_title_fl), "请您输入反馈标题!"));

		type(page, R.id.mine_feedback_title_et, "标题");
		type(page, R.id.mine_feedback_content_et, "<b>内容</b>");
		page.findViewById(R.id.mine_feedback_submit_btn).performClick();
		// Angle brackets in the content are refused as illegal characters on the content's frame.
		assertTrue(shows(page.findViewById(R.id.mine_feedback_content_fl), "请不要输入非法字符!"));
		// Idling the main looper for a second gives any delayed send time to run, so the empty
		// record list really shows nothing was posted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(server.records("feedback").isEmpty());
	}

	@Test
	public void settingsSwitchTheMessageSettingsAndExit() {
		SettingActivity settings = open(R.id.mine_setting_ll, SettingActivity.class);
		CheckBox push = (CheckBox) settings.findViewById(R.id.mine_setting_push_set_cb);
		assertTrue(push.isChecked());
		push.performClick();
		// Unchecking push saves "0" under PUSH_SET in the NMA_SETTING preferences.
		assertEquals("0", app.getSharedPreferences("NMA_SETTING", Context.MODE_PRIVATE).getString("PUSH_SET", null));
		// A fresh settings screen reads the saved preference, so its push box comes up unchecked
		// while the other box stays checked.
		SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertFalse(((CheckBox) again.findViewById(R.id.mine_setting_push_set_cb)).isChecked());
		assertTrue(((CheckBox) again.findViewById(R.id.mine_setting_incoming_shells_cb)).isChecked());

		again.findViewById(R.id.mine_exit_btn).performClick();
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
		// Exit finishes the earlier settings screen as well as the one clicked, and kills the
		// process; ShadowProcess only records the kill, so the test run goes on.
		assertTrue(settings.isFinishing());
		assertTrue(again.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void aboutShowsTheVersionAndChecksForAnUpdate() {
		SettingAboutActivity page = openAbout();
		assertEquals("1.0", text(page, R.id.mine_app_version_tv));
		page.findViewById(R.id.mine_about_version_update_ll).performClick();
		waitFor(() -> "已经是最新版本!".equals(toast()));
		// The check logs in again, which brings the login record count to 2.
		assertEquals(2, server.records("login").size());

		// Publishing 1.1, which differs from the app's 1.0, makes the next check start the update
		// screen with that version in updVer.
		server.publishClient("1.1", "修复若干问题", new byte[] { 1 });
		page.findViewById(R.id.mine_about_version_update_ll).performClick();
		// peek leaves the intent queued, so the next line can still take it and read its extra.
		waitFor(() -> AppUpdateActivity.class.getName().equals(shadowOf(page).peekNextStartedActivity().getComponent().getClassName()));
		assertEquals("1.1", shadowOf(page).getNextStartedActivity().getStringExtra("updVer"));
	}

	/** The page that the server answers at the address a WebView loaded. */
	private static String loaded(WebView web) throws Exception {
		// Fetches the URL the WebView last loaded and decodes the body as UTF-8, so the test
		// checks what the server serves rather than the view's rendering.
		return new String(new URL(shadowOf(web).getLastLoadedUrl()).openStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void theHelpPageOpensFromAbout() throws Exception {
		SettingAboutActivity about = openAbout();
		about.findViewById(R.id.mine_about_help_and_feedback_ll).performClick();
		Intent help = shadowOf(about).getNextStartedActivity();
		HelpActivity page = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
		assertEquals("帮助", text(page, R.id.common_top_panel_middle_tv));
		assertTrue(loaded((WebView) page.findViewById(R.id.wvhelp)).contains("移动办公使用帮助"));
		// onKeyDown is called directly with a back key-down event, and it finishes the page.
		page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(page.isFinishing());
	}

	@Test
	public void myActivitiesShowNoneWhenTheLoginOffersNone() {
		login("admin", "Admin@2024");
		// as MineActivity.gotoActivity builds it
		Intent intent = new Intent().setClass(app, MineDoingActivity.class);
		MineDoingActivity page = Robolectric.buildActivity(MineDoingActivity.class, intent).setup().get();
		// With no activities in the login answer, the empty-state layout is visible.
		assertEquals(View.VISIBLE, page.findViewById(R.id.no_Doing_ll).getVisibility());
		page.findViewById(R.id.common_top_panel_left_btn).performClick();
		assertTrue(page.isFinishing());
		// Leaving through the top-left button sets RESULT_OK before finishing.
		assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
	}

	@Test
	public void theCloudBackupBacksTheContactsUpAndRestoresThem() {
		// Registering under the contacts authority sends the backup screen's contact queries to
		// PhoneContacts.
		PhoneContacts phone = Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
		phone.add("周敏", "13912345678");
		phone.add("吴刚", "13887654321");
		CloudBackupActivity page = open(R.id.mine_cloud_backup_ll, CloudBackupActivity.class);
		// The local count fills in after setup, hence the wait before reading it.
		waitFor(() -> text(page, R.id.mine_cloud_backup_lacal_num_tv).equals("本地联系人：2"));
		assertEquals("云端联系人：0", text(page, R.id.mine_cloud_backup_cloud_num_tv));

		page.findViewById(R.id.mine_cloud_backup_up_ll).performClick();
		waitFor(() -> "备份成功!".equals(toast()));
		assertEquals("云端联系人：2", text(page, R.id.mine_cloud_backup_cloud_num_tv));
		// The backup is kept as one record whose CONTACT_LIST holds both contacts.
		List<?> kept = (List<?>) server.records("contactBackup").get(0).get("CONTACT_LIST");
		assertEquals(2, kept.size());

		// Clearing the rows and re-adding one contact leaves one local contact; restoring from the
		// two-contact backup then brings the local count back to 2.
		phone.rows.clear();
		phone.add("周敏", "13912345678");
		page.findViewById(R.id.mine_cloud_backup_down_ll).performClick();
		waitFor(() -> "恢复成功!".equals(toast()));
		assertEquals("本地联系人：2", text(page, R.id.mine_cloud_backup_lacal_num_tv));
	}

	@Test
	public void theOnlineServiceOffersTheCallAndTheWebPage() throws Exception {
		login("admin", "Admin@2024");
		Activity service = Robolectric.buildActivity(CustomServiceOnlineActivity.class,
				new Intent().setClass(app, CustomServiceOnlineActivity.class)).setup().get();
		service.findViewById(R.id.mine_service_online_support_phone_ll).performClick();
		// The call only starts once the dialog is confirmed; it is sent as ACTION_CALL with a tel:
		// URI.
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
		Intent call = shadowOf(service).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:4000000000", call.getDataString());

		service.findViewById(R.id.mine_service_online_support_person_ll).performClick();
		Intent web = shadowOf(service).getNextStartedActivity();
		// The web page screen uses the same wvhelp WebView id as the help page, so loaded works on
		// both.
		Activity page = Robolectric.buildActivity(ServiceOnlineWebviewActivity.class, web).setup().get();
		assertEquals("在线客服", text(page, R.id.common_top_panel_middle_tv));
		assertTrue(loaded((WebView) page.findViewById(R.id.wvhelp)).contains("客服电话: 400-000-0000"));
	}
}
