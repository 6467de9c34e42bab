package com.bribetor.androidnma.activitypl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.sys.FindPasswordActivity;
import com.bribetor.androidnma.activitypl.sys.UpdateInitPwdActivity;
import com.bribetor.androidnma.db.LoginInfoDBHelper;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends OfficeTest {

	/** Starts the launcher as a new user does: splash, guide, then the login form. */
	private LoginActivity start() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		login.findViewById(R.id.guide_slip).performClick();
		return login;
	}

	private void submit(LoginActivity login, String account, String password) {
		((EditText) login.findViewById(R.id.login_account_et)).setText(account);
		((EditText) login.findViewById(R.id.login_password_et)).setText(password);
		login.findViewById(R.id.login_login_btn).performClick();
	}

	@Test
	public void startsOnTheLoginScreen() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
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
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

		List<Map<String, String>> saved = new LoginInfoDBHelper(login, "logininfo.db", null, 1).queryAllUserName();
		assertEquals("admin", saved.get(0).get("user_name"));
		assertEquals("1", saved.get(0).get("auto_login"));

		// the next start logs in by itself with the saved account
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		assertEquals(2, server.records("login").size());
	}

	@Test
	public void wrongPasswordShowsTheServersMessageAndStays() {
		LoginActivity login = start();
		submit(login, "admin", "wrong-password");
		waitFor(() -> ShadowToast.getLatestToast() != null);
		TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.common_toast_tv);
		assertEquals("用户名或密码错误", toast.getText().toString());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertTrue(login.findViewById(R.id.login_login_btn).isEnabled());
	}

	@Test
	public void emptyAccountShowsTheAlertAndSendsNothing() {
		LoginActivity login = start();
		submit(login, " ", "Admin@2024");
		assertTrue(shows(login.findViewById(R.id.login_account_ll), "登录账号不能为空!"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(server.records("login").isEmpty());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void firstLoginChangesTheInitialPassword() {
		LoginActivity login = start();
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
		assertEquals("Liu@2025x", server.user("liuyang").get("PASSWORD"));

		shadowOf(login).receiveResult(change, Activity.RESULT_OK, null);
		assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "您已经成功修改了初始密码，请重新登录!"));
	}

	@Test
	public void forgottenPasswordScreenOpensFromTheLoginScreen() {
		LoginActivity login = start();
		click(login.findViewById(R.id.login_form_ll), "忘记密码");
		Intent find = shadowOf(login).getNextStartedActivity();
		assertEquals(FindPasswordActivity.class.getName(), find.getComponent().getClassName());
		FindPasswordActivity page = Robolectric.buildActivity(FindPasswordActivity.class, find).setup().get();
		assertTrue(shows(page.findViewById(R.id.common_top_panel_middle_tv), "找回密码"));
	}
}
