package com.bribetor.androidnma.activitypl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: starts the stand-in server, launches the manifest's launcher
 * activity under Robolectric and prints what the screen shows, as a new user sees it, then logs in
 * and prints the main screen.
 * Run: mvn -q test -Dtest=StartApp
 */
public class StartApp extends OfficeTest {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
		System.out.println("office server: " + server.url());
		System.out.println("== " + launcher.getSimpleName() + " (start)");
		print(screen.getWindow().getDecorView(), "");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		System.out.println("== " + launcher.getSimpleName() + " (after the splash: the first-start guide)");
		print(screen.getWindow().getDecorView(), "");
		screen.findViewById(R.id.guide_slip).performClick();
		System.out.println("== " + launcher.getSimpleName() + " (after the guide)");
		print(screen.getWindow().getDecorView(), "");
		// then log in as admin: the main screen, its home tab listing the to-dos
		((EditText) screen.findViewById(R.id.login_account_et)).setText("admin");
		((EditText) screen.findViewById(R.id.login_password_et)).setText("Admin@2024");
		screen.findViewById(R.id.login_login_btn).performClick();
		waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
		Activity home = showTab(main);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		System.out.println("== " + main.getClass().getSimpleName() + " (after logging in as admin: the home tab)");
		print(home.getWindow().getDecorView(), "");
		print(main.findViewById(R.id.main_tab_group), "");
	}

	/** Prints each shown control with its text, hint or description. */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String label = view instanceof TextView ? ((TextView) view).getText().toString() : "";
		if (view instanceof EditText && label.isEmpty() && ((EditText) view).getHint() != null) {
			label = "(" + ((EditText) view).getHint() + ")";
		}
		if (label.isEmpty() && view.getContentDescription() != null) {
			label = "[" + view.getContentDescription() + "]";
		}
		if (!(view instanceof ViewGroup) || !label.isEmpty()) {
			System.out.println(indent + view.getClass().getSimpleName() + " " + label);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
