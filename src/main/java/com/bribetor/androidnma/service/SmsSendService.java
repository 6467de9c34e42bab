/*
 * For each start, the message in "msg" is split into SMS parts and sent to every number in
 * "phones", split on commas. The start then stops itself at once; delivery is not tracked because
 * no sent or delivery intents are passed.
 */
package com.bribetor.androidnma.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.SmsManager;

/**
 * 本机短信发送服务 (com.bribetor.androidnma.SEND_SMS_SERVICE): 用本机把 "msg" 发给 "phones" (逗号分隔) 的每个号码,
 * 费用从本机话费中扣除。
 */
public class SmsSendService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Without a "phones" extra nothing is sent, but the start is still stopped.
		if (intent != null && intent.getStringExtra("phones") != null) {
			SmsManager sms = SmsManager.getDefault();
			String msg = intent.getStringExtra("msg");
			// "111,222" gives two sends of the same parts; numbers are not trimmed, so spaces stay
			// in them.
			for (String phone : intent.getStringExtra("phones").split(",")) {
				sms.sendMultipartTextMessage(phone, null, sms.divideMessage(msg), null, null);
			}
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}
}
