/*
 * On each widget update the provider only starts AppWidgetService, which fetches the to-do list
 * and redraws every instance itself, so the appWidgetIds argument is unused.
 */
package com.bribetor.androidnma.service;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * 桌面小部件 (xml/widget_shortcut_provider): 更新时由 AppWidgetService 取待办并显示
 */
public class WidgetShortcutProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		context.startService(new Intent(context, AppWidgetService.class));
	}
}
