/*
 * Downloads one file behind a loading animation, then either opens it or reports where it was
 * saved. onCreate picks the URL (the "url" extra, or an address chosen by downloadType plus
 * fileId) and starts DownloadTask. DownloadTask streams the response into getSavePath()/fileName
 * and publishes bytes done against the content length. onPostExecute sets RESULT_OK or
 * RESULT_CANCELED and finishes in both cases.
 */
package com.bribetor.androidnma.activitypl.file;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.util.AndroidHelper;
import com.bribetor.util.Cache;
import com.bribetor.util.ConfigurationHelper;
import com.bribetor.util.Constants;
import com.bribetor.util.StringHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * @description 附件下载: 按 "url" 下载 (没有时按 downloadType 取下载地址加 "fileId": 2 正文, 4 文档, 其余附件),
 *              保存到 client.filePath 下, isOpen 时下载完成后打开
 */
public class FileDownloadActivity extends BaseActivity {
	private String fileName;
	private boolean isOpen;
	private TextView percentTextView;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.common_loading_dialog);
		percentTextView = (TextView) findViewById(R.id.common_loading_dialog_tv);
		((ImageView) findViewById(R.id.common_loading_dialog_iv)).startAnimation(AnimationUtils.loadAnimation(this, R.anim.loading));
		fileName = getIntent().getStringExtra("fileName");
		isOpen = getIntent().getBooleanExtra("isOpen", false);
		String url = getIntent().getStringExtra("url");
		if (StringHelper.isBlank(url)) {
			// String.valueOf on get() accepts the type whether it was put as an int or a String. A
			// missing type becomes "null" and falls through to the attachment address. For
			// example, downloadType 2 with fileId 7 gives DOC_CONTENT_DOWNLOAD_ADDRESS?fileId=7.
			String type = String.valueOf(getIntent().getExtras().get("downloadType"));
			url = ("2".equals(type) ? Cache.DOC_CONTENT_DOWNLOAD_ADDRESS : "4".equals(type) ? Cache.DOCUMENT_DOWNLOAD_ADDRESS
					: Cache.ATTACHMENT_DOWNLOAD_ADDRESS) + "?fileId=" + getIntent().getStringExtra("fileId");
		}
		new DownloadTask().execute(url);
	}

	/**
	 * 下载文件的保存目录 (SD卡下的 client.filePath)
	 */
	public static String getSavePath() {
		// The storage path has no trailing separator, so client.filePath supplies the one between
		// them. The result always ends in a separator.
		return Environment.getExternalStorageDirectory().getAbsolutePath()
				+ ConfigurationHelper.getPropertyByStr("client.filePath") + File.separator;
	}

	class DownloadTask extends AsyncTask<String, Integer, File> {

		@Override
		protected File doInBackground(String... params) {
			InputStream is = null;
			FileOutputStream fos = null;
			File file = null;
			try {
				URLConnection connection = new URL(params[0]).openConnection();
				// The same client.socketout value limits both connecting and each read.
				connection.setConnectTimeout(ConfigurationHelper.getPropertyByInt("client.socketout"));
				connection.setReadTimeout(ConfigurationHelper.getPropertyByInt("client.socketout"));
				is = connection.getInputStream();
				// getContentLength returns -1 when the server sends no length. The value is used
				// only for the progress text.
				int fileSize = connection.getContentLength();
				File dir = new File(getSavePath());
				dir.mkdirs();
				file = new File(dir, fileName);
				fos = new FileOutputStream(file);
				byte[] buff = new byte[1024];
				int downloadSize = 0;
				for (int n; (n = is.read(buff)) != -1;) {
					fos.write(buff, 0, n);
					downloadSize += n;
					// Progress is published after every chunk of up to 1024 bytes. A 3000-byte
					// file, for example, reports 1024, 2048 and then 3000 out of 3000.
					publishProgress(downloadSize, fileSize);
				}
				// fos is set to null only after a successful close, so the catch deletes the file
				// only when writing or closing failed.
				fos.close();
				fos = null;
				return file;
			} catch (Exception e) {
				e.printStackTrace();
				if (fos != null) {
					try {
						fos.close();
					} catch (Exception ignored) {
					}
					// This runs only once the output stream exists, so file is non-null here. A
					// failure before that point leaves nothing to delete.
					file.delete();
				}
				return null;
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (Exception ignored) {
					}
				}
			}
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			percentTextView.setText("正在下载文件,请稍候..." + StringHelper.getPercent(progress[0], progress[1], 0));
		}

		@Override
		protected void onPostExecute(File file) {
			if (file == null) {
				showToast(activity, "文件下载失败!", Constants.TOAST_TYPE.ALERT, 0);
				setResult(RESULT_CANCELED);
			} else {
				if (isOpen) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// The MIME type is taken from the file name, so the viewer the system offers
					// depends on the extension.
					intent.setDataAndType(Uri.fromFile(file), AndroidHelper.getMIMEType(file.getName()));
					startActivity(intent);
				} else {
					showToast(activity, "文件已下载到" + file.getAbsolutePath(), Constants.TOAST_TYPE.INFO, 1);
				}
				setResult(RESULT_OK);
			}
			// The viewer, when requested, is started before this screen closes.
			finish();
		}
	}
}
