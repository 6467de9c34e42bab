package com.bribetor.androidnma.activitypl.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.bribetor.androidnma.activitypl.ContactActivity;
import com.bribetor.androidnma.activitypl.OfficeTest;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.service.ContactService;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ContactTest extends OfficeTest {

	/** Shows ContactActivity's current tab as its TabHost does (Robolectric's TabHost only records the tab's intent). */
	static Activity showTab(ContactActivity contact) throws Exception {
		// The framework's embedded-activity launch asks an sdk-sandbox flag that Robolectric cannot answer: off.
		Class<?> flags = Class.forName("com.android.sdksandbox.flags.FeatureFlags");
		Field f = Class.forName("com.android.sdksandbox.flags.Flags").getDeclaredField("FEATURE_FLAGS");
		f.setAccessible(true);
		f.set(null, Proxy.newProxyInstance(flags.getClassLoader(), new Class<?>[] { flags }, (o, m, a) -> false));
		TabHost tabs = (TabHost) contact.findViewById(R.id.contact_swith_th);
		Intent intent = shadowOf(shadowOf(tabs).getCurrentTabSpec()).getContentAsIntent();
		ViewGroup content = (ViewGroup) contact.findViewById(android.R.id.tabcontent);
		content.removeAllViews();
		content.addView(contact.activityManager.startActivity(tabs.getCurrentTabTag(), intent).getDecorView());
		return contact.activityManager.getCurrentActivity();
	}

	@Test
	public void experiment() throws Exception {
		login("admin", "Admin@2024");
		ContactActivity contact = Robolectric.buildActivity(ContactActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ContactActivity.class)).setup().get();
		Activity tab = showTab(contact);
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		System.out.println("SVC " + service + " " + service.getStringExtra("org_id") + " " + android.os.SystemClock.uptimeMillis());
		org.robolectric.android.controller.ServiceController<ContactService> sc = Robolectric.buildService(ContactService.class, service);
		System.out.println("BUILT " + android.os.SystemClock.uptimeMillis());
		sc.create();
		System.out.println("CREATED " + android.os.SystemClock.uptimeMillis());
		sc.startCommand(0, 1);
		System.out.println("AFTER " + new com.bribetor.androidnma.db.ContactDbHelper(tab).ifNeedSync("1001"));
		try {
		waitFor(() -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); return shows(contact.getWindow().getDecorView(), "综合部"); });
		} catch (AssertionError e) {
			android.widget.ListView lv = (android.widget.ListView) tab.findViewById(R.id.list);
			System.out.println("STATE " + new com.bribetor.androidnma.db.ContactDbHelper(tab).ifNeedSync("1001") + " adapter " + lv.getAdapter()
				+ " count " + (lv.getAdapter() == null ? -1 : lv.getAdapter().getCount()) + " children " + lv.getChildCount() + " shown " + lv.isShown()
				+ " h " + lv.getHeight() + " content " + ((ViewGroup) contact.findViewById(android.R.id.tabcontent)).getHeight());
			com.bribetor.androidnma.db.ContactDbHelper h = new com.bribetor.androidnma.db.ContactDbHelper(tab).open();
			System.out.println("ROOT " + h.queryDataByOrgId("1001", "", "-1", "x", 1).getCount() + " all " + h.queryPersonByKey("1001", "").getCount()
				+ " unit " + h.getOrgNameById("1001") + " org " + com.bribetor.util.Cache.ORG_ID);
			throw e;
		}
		System.out.println("TAB " + tab);
	}
}
