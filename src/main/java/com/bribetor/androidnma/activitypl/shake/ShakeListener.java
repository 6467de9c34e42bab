/*
 * Turns accelerometer readings into shake callbacks. start registers for events at game rate, each
 * event's acceleration magnitude is compared with gravity, and stop unregisters. The callback is
 * optional.
 */
package com.bribetor.androidnma.activitypl.shake;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * 摇一摇监听器: 由加速度传感器判断手机是否被摇动
 */
public class ShakeListener implements SensorEventListener {
	/* 合加速度超过重力加速度的此倍数即为摇动 */
	private static final double SHAKE_THRESHOLD_GRAVITY = 2.0;
	private SensorManager sensorManager;
	private OnShakeListener onShakeListener;

	public ShakeListener(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	/**
	 * 开始监听加速度传感器
	 */
	public void start() {
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (sensor != null) {
			// On a device without an accelerometer, start does nothing and no callback ever fires.
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	/**
	 * 停止监听
	 */
	public void stop() {
		sensorManager.unregisterListener(this);
	}

	public void setOnShakeListener(OnShakeListener listener) {
		onShakeListener = listener;
	}

	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0], y = event.values[1], z = event.values[2];
		// Example: a phone at rest reads about (0, 0, 9.81), which gives 1.0 g; a reading with
		// magnitude 25 gives about 2.55 g, above 2.0, so onShake fires. Every such event fires it,
		// so one shake can report several times.
		double gForce = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
		if (gForce > SHAKE_THRESHOLD_GRAVITY && onShakeListener != null) {
			onShakeListener.onShake();
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * 摇动回调
	 */
	public interface OnShakeListener {
		public void onShake();
	}
}
