/*
 * Reads and writes a named private SharedPreferences file as string maps. getParams copies every
 * stored value into a new map as its string form. saveParams writes entries back as strings in a
 * single commit. A value stored as another type comes back as a string after a round trip.
 */
package com.bribetor.util;

import java.util.HashMap;
import java.util.Map;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 读写工具类，name 为配置文件名（如 NMA_SETTING）
 */
public class SharedPreferenceHelper {

	/**
	 * 读取配置文件中的全部参数，返回的 Map 可修改后交给 saveParams 保存
	 */
	public static Map<String, String> getParams(Context context, String name) {
		SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		Map<String, String> params = new HashMap<String, String>();
		for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
			// String.valueOf turns a stored non-string value, such as the boolean true, into
			// "true".
			params.put(entry.getKey(), String.valueOf(entry.getValue()));
		}
		return params;
	}

	/**
	 * 保存参数：逐个写入（字符串形式），不在 params 中的已有参数保持不变
	 */
	public static void saveParams(Context context, String name, Map<String, ?> params) {
		SharedPreferences.Editor editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
		for (Map.Entry<String, ?> entry : params.entrySet()) {
			Object value = entry.getValue();
			// Passing null to putString has the same effect as removing that key.
			editor.putString(entry.getKey(), value == null ? null : value.toString());
		}
		// commit writes synchronously and returns whether it succeeded; that result is not used
		// here.
		editor.commit();
	}

	/**
	 * 删除一个参数
	 */
	public static void removeParams(Context context, String name, String key) {
		context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().remove(key).commit();
	}
}
