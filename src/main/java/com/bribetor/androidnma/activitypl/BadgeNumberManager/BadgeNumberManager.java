/*
 * Pushes an unread count to the home-screen icon badge. It picks one launcher-specific channel by
 * comparing Build.MANUFACTURER with the MobileBrand constants: a content-provider call for some
 * brands, a broadcast for others. Each branch names the app by its package and, where the channel
 * takes it, by its launch activity. A brand that matches no branch gets no call at all.
 */
package com.bribetor.androidnma.activitypl.BadgeNumberManager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

/**
 * 桌面图标角标: 按手机品牌 (MobileBrand) 用该品牌桌面的方式显示未读数, 0 为清除。
 * 小米的角标随通知显示; 酷派、乐视、魅族的桌面没有角标接口, 不设。
 */
public class BadgeNumberManager {

	/**
	 * The number is passed on unchanged, and the catch below only logs failures, so a caller never
	 * sees an exception from any branch.
	 */
	public static void setBadgeNumber(Context context, int number) {
		String brand = Build.MANUFACTURER;
		// The launch component is resolved once, before the branches: most branches need its class
		// name, and the ZTE branch needs its flattened form.
		ComponentName launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent();
		try {
			// Manufacturer names are compared ignoring case, in the order written; the first
			// matching branch is the only one that runs.
			if (brand.equalsIgnoreCase(MobileBrand.HUAWEI)) {
				Bundle extra = new Bundle();
				extra.putString("package", context.getPackageName());
				extra.putString("class", launcher.getClassName());
				extra.putInt("badgenumber", number);
				context.getContentResolver().call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"), "change_badge", null, extra);
			} else if (brand.equalsIgnoreCase(MobileBrand.SAMSUNG) || brand.equalsIgnoreCase(MobileBrand.LG)) {
				Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
				intent.putExtra("badge_count", number);
				intent.putExtra("badge_count_package_name", context.getPackageName());
				intent.putExtra("badge_count_class_name", launcher.getClassName());
				context.sendBroadcast(intent);
			} else if (brand.equalsIgnoreCase(MobileBrand.SONY)) {
				Intent intent = new Intent("com.sonyericsson.home.action.UPDATE_BADGE");
				intent.putExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME", launcher.getClassName());
				// Sony takes a show flag as well as the text, so a count of 0 sends false and "0",
				// while 5 sends true and "5".
				intent.putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", number > 0);
				intent.putExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE", String.valueOf(number));
				intent.putExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME", context.getPackageName());
				context.sendBroadcast(intent);
			} else if (brand.equalsIgnoreCase(MobileBrand.VIVO)) {
				Intent intent = new Intent("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM");
				intent.putExtra("packageName", context.getPackageName());
				intent.putExtra("className", launcher.getClassName());
				intent.putExtra("notificationNum", number);
				context.sendBroadcast(intent);
			} else if (brand.equalsIgnoreCase(MobileBrand.OPPO) || brand.equalsIgnoreCase(MobileBrand.LENOVO)) {
				// Unlike the Huawei call, this bundle carries no package or class name, only the
				// count.
				Bundle extra = new Bundle();
				extra.putInt("app_badge_count", number);
				context.getContentResolver().call(Uri.parse("content://com.android.badge/badge"), "setAppBadgeCount", null, extra);
			} else if (brand.equalsIgnoreCase(MobileBrand.ZTE)) {
				Bundle extra = new Bundle();
				extra.putInt("app_badge_count", number);
				// ComponentName.flattenToString() gives the package and class joined by a slash,
				// as one string.
				extra.putString("app_badge_component_name", launcher.flattenToString());
				context.getContentResolver().call(Uri.parse("content://com.android.launcher3.cornermark.unreadbadge"), "setAppUnreadCount", null, extra);
			}
		} catch (Exception e) {
			// 桌面不支持 (没有该接口) 时不显示角标
			e.printStackTrace();
		}
	}
}
