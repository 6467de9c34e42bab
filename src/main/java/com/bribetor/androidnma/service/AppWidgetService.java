package com.bribetor.androidnma.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 桌面小部件的刷新服务: 公告、公文处理后启动, 以刷新小部件上的待办。
 * 小部件 ([system]) 尚未加入, 这里只有调用方需要的部分: 可被启动, 启动后即结束。
 */
public class AppWidgetService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		stopSelf(startId);
		return START_NOT_STICKY;
	}
}
