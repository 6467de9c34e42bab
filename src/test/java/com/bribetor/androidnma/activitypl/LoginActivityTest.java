/*
 * Exercises the login screen end to end under Robolectric against the per-test office server
 * provided by OfficeTest. It covers the splash-and-guide entry, successful and failed logins,
 * saved accounts and auto-login, client update offers, the first-login password change, single
 * sign-on by user id, and the menu links. Each test drives the views by clicking them, then uses
 * waitFor to run the main looper until the expected activity start or toast appears. It then
 * checks both the screen and what the server recorded.
 */
package com.bribetor.androidnma.activitypl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.file.AppUpdateActivity;
import com.bribetor.androidnma.activitypl.sys.CustomServiceOnlineActivity;
import com.bribetor.androidnma.activitypl.sys.FindPasswordActivity;
import com.bribetor.androidnma.activitypl.sys.UpdateInitPwdActivity;
import com.bribetor.androidnma.db.LoginInfoDBHelper;
import com.bribetor.util.SharedPreferenceHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Extending OfficeTest gives each test a fresh server, with the app's AsyncTasks running inline at
 * execute().
 */
public class LoginActivityTest extends OfficeTest {

	/** Starts the launcher as a new user does: splash, guide, then the login form. */
	private LoginActivity start() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The two-second idle lets the splash delay pass so the guide is shown; clicking the
		// guide's slip then reveals the form.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		login.findViewById(R.id.guide_slip).performClick();
		return login;
	}

	/**
	 * The login request runs through the app's background task, so callers wait for its outcome
	 * with waitFor.
	 */
	private void submit(LoginActivity login, String account, String password) {
		((EditText) login.findViewById(R.id.login_account_et)).setText(account);
		((EditText) login.findViewById(R.id.login_password_et)).setText(password);
		login.findViewById(R.id.login_login_btn).performClick();
	}

	@Test
	public void startsOnTheLoginScreen() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// After the splash delay the guide is visible, and a single click on its slip shows the
		// form and the login button.
		assertEquals(View.VISIBLE, login.findViewById(R.id.sys_guide).getVisibility());
		login.findViewById(R.id.guide_slip).performClick();
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_form_ll).getVisibility());
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_login_btn).getVisibility());
	}

	@Test
	public void loginReachesMainAndSavesTheAccountForAutoLogin() {
		LoginActivity login = start();
		((CheckBox) login.findViewById(R.id.login_auto_login_cb)).performClick();
		submit(login, "admin", "Admin@2024");
		// peek leaves the intent queued, so the following getNextStartedActivity can still read
		// it.
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

		// Reads the local account database directly to check the stored name, the auto-login flag
		// and the password.
		List<Map<String, String>> saved = new LoginInfoDBHelper(login, "logininfo.db", null, 1).queryAllUserName();
		assertEquals("admin", saved.get(0).get("user_name"));
		assertEquals("1", saved.get(0).get("auto_login"));
		assertEquals("Admin@2024", saved.get(0).get("user_pwd"));

		// the next start logs in by itself with the saved account
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// A fresh launch with no clicks must reach MainActivity on its own.
		waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		// Two login records show that the second launch actually contacted the server and did not
		// skip the login.
		assertEquals(2, server.records("login").size());
	}

	@Test
	public void aLoginWithoutRememberingThePasswordKeepsNoneInTheSettings() {
		LoginActivity login = start();
		submit(login, "admin", "Admin@2024");
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		// Without the remember-password box ticked, the settings file must hold no login_pwd entry
		// after a successful login.
		assertNull(SharedPreferenceHelper.getParams(login, "NMA_SETTING").get("login_pwd"));
	}

	@Test
	public void aPublishedClientIsOfferedAtLoginAndDownloaded() throws Exception {
		byte[] apk = "APK 1.1".getBytes(StandardCharsets.UTF_8);
		// Publishing version 1.1 with its notes and bytes makes the server offer an update at the
		// next login.
		server.publishClient("1.1", "修复若干问题", apk);
		// The storage state is set before start(), so the app sees it as mounted from launch.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		LoginActivity login = start();
		submit(login, "admin", "Admin@2024");
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		Intent offer = shadowOf(login).getNextStartedActivity();
		// With an update published, the first activity started after login is the update screen
		// and not MainActivity.
		assertEquals(AppUpdateActivity.class.getName(), offer.getComponent().getClassName());
		// The offer intent is replayed into a real AppUpdateActivity, because Robolectric only
		// records started intents and does not launch them.
		AppUpdateActivity update = Robolectric.buildActivity(AppUpdateActivity.class, offer).setup().get();
		assertTrue(shows(update.findViewById(R.id.common_top_panel_middle_tv), "发现新版本[1.1]"));
		assertTrue(shows(update.findViewById(R.id.file_app_update_content_tv), "修复若干问题"));
		update.findViewById(R.id.file_app_update_ok_btn).performClick();
		waitFor(update::isFinishing);
		assertEquals(1001, shadowOf(update).getResultCode());
		File saved = new File(shadowOf(update).getResultIntent().getStringExtra("order"));
		assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
		// The result code 1001 and the "order" extra carry the downloaded file's path back. The
		// file's bytes must equal the published APK, and the next started activity must open that
		// file's Uri.
		assertEquals(Uri.fromFile(saved), shadowOf(update).getNextStartedActivity().getData());
	}

	@Test
	public void wrongPasswordShowsTheServersMessageAndStays() {
		LoginActivity login = start();
		submit(login, "admin", "wrong-password");
		waitFor(() -> ShadowToast.getLatestToast() != null);
		// A rejected password shows the server's message in the app's custom toast view, starts no
		// activity and leaves the login button enabled.
		TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.common_toast_tv);
		assertEquals("用户名或密码错误", toast.getText().toString());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertTrue(login.findViewById(R.id.login_login_btn).isEnabled());
	}

	@Test
	public void emptyAccountShowsTheAlertAndSendsNothing() {
		LoginActivity login = start();
		// A single space counts as an empty account, and the alert appears in the account row at
		// once.
		submit(login, " ", "Admin@2024");
		assertTrue(shows(login.findViewById(R.id.login_account_ll), "登录账号不能为空!"));
		// Idling for a second gives any stray background request time to reach the server records
		// before the test asserts that none was made.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(server.records("login").isEmpty());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void firstLoginChangesTheInitialPassword() {
		LoginActivity login = start();
		// This account still has its initial password, so login routes to the change-password
		// screen instead of MainActivity.
		submit(login, "liuyang", "123456");
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		Intent change = shadowOf(login).getNextStartedActivity();
		assertEquals(UpdateInitPwdActivity.class.getName(), change.getComponent().getClassName());

		UpdateInitPwdActivity update = Robolectric.buildActivity(UpdateInitPwdActivity.class, change).setup().get();
		((EditText) update.findViewById(R.id.step3_pw_et)).setText("Liu@2025x");
		((EditText) update.findViewById(R.id.step3_pw_confirm_et)).setText("Liu@2025x");
		update.findViewById(R.id.submit_btn).performClick();
		waitFor(update::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(update).getResultCode());
		// The password stored on the server confirms that the change was actually sent and not
		// only accepted on the device.
		assertEquals("Liu@2025x", server.user("liuyang").get("PASSWORD"));

		// Feeding RESULT_OK back to the login activity brings up the dialog asking the user to log
		// in again.
		shadowOf(login).receiveResult(change, Activity.RESULT_OK, null);
		assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "您已经成功修改了初始密码，请重新登录!"));
	}

	@Test
	public void singleSignOnByUserIdReachesMainWithoutAPassword() {
		// The sid extra alone triggers single sign-on, with no guide or form interaction and no
		// password, and MainActivity still opens.
		Intent sso = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("sid", "10001");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, sso).setup().get();
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void forgottenPasswordScreenOpensFromTheLoginScreen() {
		LoginActivity login = start();
		// click matches the whole text of a visible TextView, so the link label must match
		// exactly.
		click(login.findViewById(R.id.login_form_ll), "忘记密码?");
		Intent find = shadowOf(login).getNextStartedActivity();
		assertEquals(FindPasswordActivity.class.getName(), find.getComponent().getClassName());
		FindPasswordActivity page = Robolectric.buildActivity(FindPasswordActivity.class, find).setup().get();
		assertTrue(shows(page.findViewById(R.id.common_top_panel_middle_tv), "找回密码"));
	}

	@Test
	public void unreachableServerShowsLoginFailed() {
		LoginActivity login = start();
		// The server address is pointed at a closed local port before submitting, so the login
		// request cannot connect and the generic failure toast appears.
		System.setProperty("server.url", "http://127.0.0.1:1/ioop-bcs-web");
		submit(login, "admin", "Admin@2024");
		waitFor(() -> ShadowToast.getLatestToast() != null);
		TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.common_toast_tv);
		assertEquals("登录失败!", toast.getText().toString());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void savedAccountsArePickedAndDeletedFromTheList() {
		LoginActivity login = start();
		((CheckBox) login.findViewById(R.id.login_rember_pwd_cb)).setChecked(true);
		submit(login, "admin", "Admin@2024");
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("admin", ((EditText) again.findViewById(R.id.login_account_et)).getText().toString());
		assertEquals("Admin@2024", ((EditText) again.findViewById(R.id.login_password_et)).getText().toString());
		// The more-names button opens a popup whose content view is the saved-account ListView;
		// row 0 is built straight from its adapter.
		again.findViewById(R.id.login_more_name_btn).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list = (ListView) popup.getContentView();
		View row = list.getAdapter().getView(0, null, list);
		assertTrue(shows(row, "admin"));
		row.findViewById(R.id.login_list_item_del).performClick();
		// Deleting asks for confirmation in a dialog, and the account leaves the database only
		// after 删除 is pressed.
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "删除");
		assertTrue(new LoginInfoDBHelper(login, "logininfo.db", null, 1).queryAllUserName().isEmpty());
	}

	@Test
	public void serviceMenuOpensCustomerService() {
		LoginActivity login = start();
		// The customer-service link opens a popup menu, and the first item of its list starts
		// CustomServiceOnlineActivity.
		click(login.findViewById(R.id.login_form_ll), "联系客服");
		ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(android.R.id.list);
		// performItemClick fires the list's item listener as a tap would, using a row view built
		// by the adapter.
		menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
		Intent service = shadowOf(login).getNextStartedActivity();
		assertEquals(CustomServiceOnlineActivity.class.getName(), service.getComponent().getClassName());
		Activity page = Robolectric.buildActivity(CustomServiceOnlineActivity.class, service).setup().get();
		assertTrue(shows(page.findViewById(R.id.common_top_panel_middle_tv), "在线服务"));
	}

	@Test
	public void mismatchedNewPasswordsAreRefusedBeforeSending() {
		// The change screen is started directly with the extras the login screen would pass, so no
		// login is needed.
		Intent change = new Intent(RuntimeEnvironment.getApplication(), UpdateInitPwdActivity.class)
				.putExtra("loginName", "liuyang").putExtra("oldPW", "123456").putExtra("userId", "10003");
		UpdateInitPwdActivity update = Robolectric.buildActivity(UpdateInitPwdActivity.class, change).setup().get();
		((EditText) update.findViewById(R.id.step3_pw_et)).setText("Liu@2025x");
		((EditText) update.findViewById(R.id.step3_pw_confirm_et)).setText("Liu@2025y");
		update.findViewById(R.id.submit_btn).performClick();
		// Mismatched entries show the alert under the confirm field. After idling, the server must
		// still hold the old password and the screen must stay open.
		assertTrue(shows(update.findViewById(R.id.step3_pw_confirm_fl), "两次密码输入不一致!"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("123456", server.user("liuyang").get("PASSWORD"));
		assertTrue(!update.isFinishing());
	}
}
