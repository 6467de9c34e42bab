/*
 * onCreate registers the shared TelListener for call-state changes once per service instance.
 * onStartCommand handles only code -10: it reads the start-page URL from Cache and downloads the
 * image on a new thread, then stops the service. Any other code, or a null intent, does nothing
 * beyond keeping the listener registered.
 */
package com.bribetor.androidnma.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.bribetor.androidnma.notification.TelListener;
import com.bribetor.util.Cache;
import com.bribetor.util.FileHelper;
import com.bribetor.util.MD5Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * 后台服务: 创建时注册来电监听; 按 "code" 处理: -10 下载登录返回的启动页图片。
 */
public class NmaService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * 来电提醒: 来电号码在本地通讯录中时显示其姓名和部门 (TelListener)
	 */
	@Override
	public void onCreate() {
		// The listener is tied to the service's life: it stays registered as long as this instance
		// exists.
		super.onCreate();
		((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(TelListener.getInstance(this),
				PhoneStateListener.LISTEN_CALL_STATE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, or one without "code", gives 0 and is ignored.
		int code = intent == null ? 0 : intent.getIntExtra("code", 0);
		if (code == -10) {
			// The URL is read from Cache on the calling thread, so a later change to Cache does
			// not affect this download.
			final String url = Cache.LOGIN_START_PAGE_URL;
			new Thread() {
				@Override
				public void run() {
					downloadStartPage(url);
					// stopSelf() with no id stops the service even if newer starts are pending,
					// which also ends the call listening tied to this instance.
					stopSelf();
				}
			}.start();
		}
		return START_NOT_STICKY;
	}

	/**
	 * 启动页图片保存为 LOGIN_START_PAGE/md5(url).jpg, 登录页 readStartPage 按同名读取
	 */
	private void downloadStartPage(String url) {
		try {
			File dir = new File(FileHelper.LOGIN_START_PAGE);
			dir.mkdirs();
			// The name is the MD5 of the URL, so a new URL gets a new file and the same URL
			// overwrites its old file.
			File file = new File(dir, new MD5Utils().getMD5ofStr(url) + ".jpg");
			InputStream in = new URL(url).openStream();
			OutputStream out = null;
			try {
				out = new FileOutputStream(file);
				byte[] buf = new byte[4096];
				// Copies in chunks of 4096 bytes until read returns -1 at end of stream.
				for (int n; (n = in.read(buf)) != -1;) {
					out.write(buf, 0, n);
				}
				out.close();
			} catch (Exception ex) {
				if (out != null) {
					try {
						out.close();
					} catch (Exception ignored) {
					}
				}
				// A partly written file is deleted and the error rethrown, so no truncated image
				// is left under the name the login page reads.
				file.delete();
				throw ex;
			} finally {
				// The input stream is closed on success and on failure alike.
				in.close();
			}
		} catch (Exception e) {
			// Any error, including a failed mkdirs or URL open, is only printed; no file is left
			// behind and the service still stops.
			e.printStackTrace();
		}
	}
}
