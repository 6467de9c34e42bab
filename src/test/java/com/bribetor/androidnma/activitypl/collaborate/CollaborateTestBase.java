package com.bribetor.androidnma.activitypl.collaborate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.bribetor.androidnma.activitypl.OfficeTest;
import com.bribetor.androidnma.activitypl.R;

import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;

/** The steps that starting and handling a collaborate share: opening the screens it starts, picking people. */
public abstract class CollaborateTestBase extends OfficeTest {

	protected static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The intent of the screen started next, checking which one it is. */
	protected static Intent started(Activity from, Class<?> screen) {
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Hands a finished screen's result back to the one that started it. */
	protected static void back(Activity to, Intent started, Activity from) {
		shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	/** Opens the person picker from a step row and checks the named people. */
	protected static void pick(Activity from, View row, String... names) {
		row.findViewById(R.id.btn_sel).performClick();
		Intent started = started(from, CollborateSelectUserActivity.class);
		CollborateSelectUserActivity picker = open(CollborateSelectUserActivity.class, started);
		ListView people = (ListView) picker.findViewById(R.id.list);
		for (String name : names) {
			for (int i = 0; i < people.getCount(); i++) {
				View person = people.getAdapter().getView(i, null, people);
				if (shows(person, name)) {
					person.findViewById(R.id.cb_state).performClick();
				}
			}
		}
		picker.findViewById(R.id.common_top_panel_right_btn).performClick();
		back(from, started, picker);
	}

	@SuppressWarnings("unchecked")
	protected static List<Map<String, Object>> list(Map<String, Object> c, String key) {
		return (List<Map<String, Object>>) c.get(key);
	}
}
