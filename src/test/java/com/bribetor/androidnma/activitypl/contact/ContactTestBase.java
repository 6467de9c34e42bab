package com.bribetor.androidnma.activitypl.contact;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.bribetor.androidnma.activitypl.ContactActivity;
import com.bribetor.androidnma.activitypl.OfficeTest;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.service.ContactService;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Opens the contacts tab after login, runs the download it starts, and shows its inner tabs. */
public abstract class ContactTestBase extends OfficeTest {

	/** Logs in, opens ContactActivity as MainActivity's tab does and waits for the department tab to list the download. */
	protected ContactActivity openContacts() throws Exception {
		login("admin", "Admin@2024");
		ContactActivity contact = Robolectric.buildActivity(ContactActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ContactActivity.class)).setup().get();
		showTab(contact);
		runService();
		waitUntil(() -> shows(contact.getWindow().getDecorView(), "综合部 (4)"));
		return contact;
	}

	/** Shows ContactActivity's current tab as its TabHost does (Robolectric's TabHost only records the tab's intent). */
	protected static Activity showTab(ContactActivity contact) throws Exception {
		allowEmbeddedActivities();
		TabHost tabs = (TabHost) contact.findViewById(R.id.contact_swith_th);
		Intent intent = shadowOf(shadowOf(tabs).getCurrentTabSpec()).getContentAsIntent();
		ViewGroup content = (ViewGroup) contact.findViewById(android.R.id.tabcontent);
		content.removeAllViews();
		content.addView(contact.activityManager.startActivity(tabs.getCurrentTabTag(), intent).getDecorView());
		idle();
		return contact.activityManager.getCurrentActivity();
	}

	/** Runs the ContactService that the app started last (Robolectric starts no service by itself). */
	protected static void runService() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(ContactService.class.getName(), intent.getComponent().getClassName());
		Robolectric.buildService(ContactService.class, intent).create().startCommand(0, 1);
	}

	/** Lets a second pass, so that delayed posts (the sync poll) and layout run. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	protected static void waitUntil(BooleanSupplier condition) {
		waitFor(() -> {
			idle();
			return condition.getAsBoolean();
		});
	}

	/** The shown list row (or grid cell) under parent that displays the text. */
	protected static View row(ViewGroup parent, String text) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			if (shows(parent.getChildAt(i), text)) {
				return parent.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + text);
	}

}
