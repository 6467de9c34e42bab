package com.bribetor.androidnma.activitypl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import officeserver.OfficeServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Base of the app's tests: a fresh stand-in office server per test, and waits for the app's
 * background tasks.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class OfficeTest {

	protected OfficeServer server;

	@Before
	public void startServer() {
		// the app's AsyncTasks run at execute(), one at a time, as on a quiet device: a list that a task
		// fills in its background half is never drawn halfway
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		server = OfficeServer.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Logs in through the launcher as a user does (splash, guide, form); the app then holds the session. */
	protected static LoginActivity login(String account, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		login.findViewById(R.id.guide_slip).performClick();
		((EditText) login.findViewById(R.id.login_account_et)).setText(account);
		((EditText) login.findViewById(R.id.login_password_et)).setText(password);
		login.findViewById(R.id.login_login_btn).performClick();
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		return login;
	}

	/** Launching an embedded (tab) activity asks an sdk-sandbox flag that Robolectric cannot answer: off. */
	protected static void allowEmbeddedActivities() throws Exception {
		Class<?> flags = Class.forName("com.android.sdksandbox.flags.FeatureFlags");
		Field f = Class.forName("com.android.sdksandbox.flags.Flags").getDeclaredField("FEATURE_FLAGS");
		f.setAccessible(true);
		f.set(null, Proxy.newProxyInstance(flags.getClassLoader(), new Class<?>[] { flags }, (o, m, a) -> false));
	}

	/** Starts the current tab's activity as the TabHost does (Robolectric's TabHost only records the tab's intent). */
	protected static Activity showTab(MainActivity main) throws Exception {
		allowEmbeddedActivities();
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		Intent intent = shadowOf(shadowOf(tabs).getCurrentTabSpec()).getContentAsIntent();
		ViewGroup content = (ViewGroup) main.findViewById(android.R.id.tabcontent);
		content.addView(main.getLocalActivityManager().startActivity(tabs.getCurrentTabTag(), intent).getDecorView());
		shadowOf(Looper.getMainLooper()).idle();
		Activity tab = main.getLocalActivityManager().getCurrentActivity();
		// Robolectric leaves an embedded activity without its parent
		shadowOf(tab).setParent(main);
		return tab;
	}

	/** Runs the main looper until the condition holds (background tasks post their results to it). */
	protected static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}

	/** The text of the app's latest toast (BaseActivity.showToast), or null when none was shown. */
	protected static String toast() {
		return ShadowToast.getLatestToast() == null ? null
				: ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.common_toast_tv)).getText().toString();
	}

	/** Clicks the shown view under root whose text is the given one. */
	protected static void click(View root, String text) {
		find(root, text, true).performClick();
	}

	/** Whether a shown view under root displays the text. */
	protected static boolean shows(View root, String text) {
		return find(root, text, false) != null;
	}

	private static View find(View root, String text, boolean whole) {
		if (root.getVisibility() != View.VISIBLE) {
			return null;
		}
		String shown = root instanceof TextView ? ((TextView) root).getText().toString() : null;
		if (shown != null && (whole ? shown.equals(text) : shown.contains(text))) {
			return root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), text, whole);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
