/*
 * Robolectric tests of the shake-to-sign-in screen and its sign-in list, run against the office
 * server held in the inherited server field. Each test logs in. It then either feeds accelerometer
 * readings through the shadow sensor manager and advances the main looper past the screen's wait,
 * or builds the list screen from an intent the app started. The device's fix comes from the
 * nma.location system property, and a test that leaves it unset gets no fix. Results are checked
 * through toasts, dialogs, visible text and the records the server stored.
 */
package com.bribetor.androidnma.activitypl.shake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.bribetor.androidnma.activitypl.OfficeTest;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.client.ShakeClient;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import officeserver.OfficeServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

public class ShakeToSignTest extends OfficeTest {

	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * A shadow accelerometer. openShake registers it with the sensor manager, and move sends its
	 * readings to whatever listeners the screen registered.
	 */
	private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	/**
	 * Today's date as yyyy-MM-dd, the form the tests type into the search dialog and look for in
	 * the attendance list.
	 */
	private final String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

	@After
	public void clearFix() {
		// Removing the property after every test keeps one test's fix from leaking into the next,
		// where a test that expects no fix would otherwise sign in.
		System.clearProperty("nma.location");
	}

	/** Logs in and opens the screen as the office page does (type 2200), on a phone with an accelerometer. */
	private ShakeToSignActivity openShake() {
		login("admin", "Admin@2024");
		// The sensor is added before the activity is set up, so it already exists when the screen
		// looks for an accelerometer.
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
		Intent intent = new Intent().setClass(app, ShakeToSignActivity.class).putExtra("bIfFromHome", true);
		ShakeToSignActivity shake = Robolectric.buildActivity(ShakeToSignActivity.class, intent).setup().get();
		// the device reports this screen on top, where the application hands on the fix
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = shake.getComponentName();
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
		return shake;
	}

	/** The accelerometer reads x (m/s²) across the phone with gravity on z; the screen waits 1.4 s before locating. */
	private void move(float x) {
		// Sends one reading to every registered listener, then advances the main looper 1500 ms,
		// just past the 1.4 s wait, so the delayed locate step has run by the time move returns.
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(accelerometer, new float[] { x, 0, 9.8f }).build());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
	}

	/** Logs in, signs in at a place through the app's client and opens the list as the shake screen does. */
	private ShakeToSignListActivity openList() throws Exception {
		login("admin", "Admin@2024");
		// Stores a sign-in at the place directly through the client, so the list has one record
		// for today without going through the shake screen.
		new ShakeClient().saveLocation("32.05,118.78", "");
		Intent intent = new Intent().setClass(app, ShakeToSignListActivity.class).putExtra("isDisplayLoadding", true);
		ShakeToSignListActivity list = Robolectric.buildActivity(ShakeToSignListActivity.class, intent).setup().get();
		// The list loads asynchronously, so this waits until the day view shows the stored place.
		waitFor(() -> shows(list.findViewById(R.id.shake_sub_linerLayout), "32.05,118.78"));
		return list;
	}

	private static void search(String date) {
		// Assumes the search dialog opened by the top-right button is the latest dialog, then
		// fills in its date field and presses its search button.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.shake_to_sign_search_date)).setText(date);
		dialog.findViewById(R.id.shake_to_sign_search).performClick();
	}

	@Test
	public void aShakeSignsInWithThePlaceAndTheListHoldsIt() {
		System.setProperty("nma.location", "32.05,118.78");
		ShakeToSignActivity shake = openShake();
		move(0.5f); // held still: no shake
		// A reading of 0.5 across the phone does not count as a shake, so no sign-in record exists
		// yet.
		assertTrue(server.records("sign").isEmpty());

		// A reading of 30 counts as a shake, and the screen then locates the device and saves the
		// sign-in.
		move(30f);
		waitFor(() -> "签到成功".equals(toast()));
		// The first stored sign-in carries the fix set in nma.location and user id 10001 from the
		// admin login.
		Map<String, Object> sign = server.records("sign").get(0);
		assertEquals("32.05,118.78", sign.get("COORDINATE"));
		assertEquals("10001", sign.get("USER_ID"));

		// The right-hand top button starts the list, and the started intent is replayed to build
		// that list the way the app would.
		shake.findViewById(R.id.common_top_panel_right_btn).performClick();
		Intent open = shadowOf(shake).getNextStartedActivity();
		ShakeToSignListActivity list = Robolectric.buildActivity(ShakeToSignListActivity.class, open).setup().get();
		waitFor(() -> shows(list.findViewById(R.id.shake_sub_linerLayout), "32.05,118.78"));
		// substring(10) drops the ten-character yyyy-MM-dd date from INFO_TIME, so the list must
		// show the rest of the timestamp, including its leading space.
		assertTrue(shows(list.findViewById(R.id.shake_sub_linerLayout), ((String) sign.get("INFO_TIME")).substring(10)));
	}

	@Test
	public void outsideTheAreaTheAppAsksAndThePlaceIsKeptAsOutside() {
		// A fix at a different place falls outside the sign-in area, so the screen asks before it
		// saves anything.
		System.setProperty("nma.location", "32.10,118.90");
		openShake();
		move(30f);
		waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "您当前不在签到区域,是否提交当前位置信息?"));
		// Nothing is stored while the question is still open.
		assertTrue(server.records("sign").isEmpty());
		// Confirming submits the place anyway, and the record is stored with TYPE "1".
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
		waitFor(() -> "已提交当前位置信息".equals(toast()));
		assertEquals("1", server.records("sign").get(0).get("TYPE"));
	}

	@Test
	public void aFailedFixOrNoNetworkSignsNothing() {
		ShakeToSignActivity shake = openShake();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The connected network info is kept so it can be restored later. Setting it to null makes
		// the device report no network, and the refusal toast is checked straight after move.
		NetworkInfo connected = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		move(30f);
		assertEquals("网络已断开,请连网后签到!", toast());

		shadowOf(cm).setActiveNetworkInfo(connected);
		move(30f); // nma.location unset: the device gets no fix
		waitFor(() -> "定位失败，请重试!".equals(toast()));
		// One more second of looper time makes sure no late save follows the failed fix.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(server.records("sign").isEmpty());
	}

	@Test
	public void aFailedFixClosesTheWaitingDialog() {
		openShake();
		move(30f); // nma.location unset: the device gets no fix
		waitFor(() -> "定位失败，请重试!".equals(toast()));
		// Idling runs the pending work that dismisses the waiting dialog after the failure toast.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void backDuringTheShakeNeitherLocatesNorOpensADialog() {
		ShakeToSignActivity shake = openShake();
		// Counts the dialogs already shown, so only dialogs opened from here on affect the final
		// check.
		int dialogs = ShadowDialog.getShownDialogs().size();
		// The shake is sent without idling, and back is pressed before the delayed locate step can
		// run. After the wait, the dialog count must be unchanged.
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(accelerometer, new float[] { 30f, 0, 9.8f }).build());
		shake.onBackPressed();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void aFailedSaveLetsTheNextShakeSignIn() {
		System.setProperty("nma.location", "32.05,118.78");
		openShake();
		// The address is read before the server stops and is pinned in server.url, so the first
		// save goes to an address where nothing answers.
		String url = server.url();
		server.stop();
		System.setProperty("server.url", url); // the app still posts there: no answer
		move(30f);
		waitFor(() -> "提交签到数据失败!".equals(toast()));

		// A fresh server replaces the field. The next shake must still sign in, so a failed save
		// must not block later shakes, and the new server holds exactly that one record.
		server = OfficeServer.start();
		move(30f);
		waitFor(() -> "签到成功".equals(toast()));
		assertEquals(1, server.records("sign").size());
	}

	@Test
	public void theSignInListSearchesByDay() throws Exception {
		ShakeToSignListActivity list = openList();
		// The same day view is reused for both searches, since each search reloads it in place.
		View day = list.findViewById(R.id.shake_sub_linerLayout);
		list.findViewById(R.id.common_top_panel_right_btn).performClick();
		// A past day with no sign-ins shows the no-data view, and the place disappears from the
		// day view.
		search("2020-01-06");
		waitFor(() -> list.findViewById(R.id.shake_nodata).getVisibility() == View.VISIBLE);
		assertFalse(shows(day, "32.05,118.78"));

		// Searching for today brings the stored sign-in back into the same view.
		list.findViewById(R.id.common_top_panel_right_btn).performClick();
		search(today);
		waitFor(() -> shows(day, "32.05,118.78"));
	}

	@Test
	public void searchRefusesADayOrMonthAfterToday() throws Exception {
		ShakeToSignListActivity list = openList();
		list.findViewById(R.id.common_top_panel_right_btn).performClick();
		// A future day is refused with a toast, which is checked straight after the click with no
		// wait.
		search("2999-01-01");
		assertEquals("开始日期不能大于当前日期!", toast());
		ShadowDialog.getLatestDialog().dismiss();

		// The second top button switches to the month view, shake_list_middle, where the search
		// takes a year and month such as 2999-01.
		list.findViewById(R.id.common_top_two_panel_right_btn).performClick();
		waitFor(() -> list.findViewById(R.id.shake_list_middle).getVisibility() == View.VISIBLE);
		list.findViewById(R.id.common_top_panel_right_btn).performClick();
		search("2999-01");
		assertEquals("开始日期不能大于当前月份!", toast());
	}

	@Test
	public void theAttendanceListShowsEachDayAndOpensItsSignIns() throws Exception {
		ShakeToSignListActivity list = openList();
		// Characters 11 to 16 of INFO_TIME give HH:mm. A time before 12:00 expects the first label
		// and any later time the second, so for example 09:15 picks the first label.
		String time = ((String) server.records("sign").get(0).get("INFO_TIME")).substring(11, 16);
		String slot = (time.compareTo("12:00") < 0 ? "上午签到：" : "下午签到：") + time;

		list.findViewById(R.id.common_top_two_panel_right_btn).performClick();
		ListView days = (ListView) list.findViewById(android.R.id.list);
		waitFor(() -> days.getAdapter() != null && days.getAdapter().getCount() == 3);
		// populateItems lays out the adapter's rows as children, so shows can search their text.
		shadowOf(days).populateItems();
		assertTrue(shows(days, today));
		assertTrue(shows(days, slot));

		// Clicking row 1 opens that day's sign-ins in shake_fl, which must show the stored place.
		shadowOf(days).performItemClick(1);
		waitFor(() -> list.findViewById(R.id.shake_fl).getVisibility() == View.VISIBLE
				&& shows(list.findViewById(R.id.shake_sub_linerLayout), "32.05,118.78"));
		// Back from the day's sign-ins returns to the month list instead of closing the screen.
		list.onBackPressed();
		waitFor(() -> list.findViewById(R.id.shake_list_middle).getVisibility() == View.VISIBLE);
		assertFalse(list.isFinishing());
	}
}
