/*
 * Gets one local file and uploads it as a multipart POST, returning the server's file record. The
 * file can come from the camera, from the gallery, or from a built-in browser that lists the
 * current folder filtered by the search text. Every route ends in upload, which checks that the
 * file exists and is within the size limit before starting UploadTask. UploadTask sends the file
 * with session and target fields and drives the progress bar from the bytes sent. On success it
 * returns objectId and a FileInfo; on failure it re-enables the upload button.
 */
package com.bribetor.androidnma.activitypl.file;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.activitypl.attach.FileFilter;
import com.bribetor.androidnma.domain.FileInfo;
import com.bribetor.components.multiPic.CustomMultipartEntity;
import com.bribetor.components.multiPic.utils.Utility;
import com.bribetor.util.AndroidHelper;
import com.bribetor.util.Cache;
import com.bribetor.util.Constants;
import com.bribetor.util.StringHelper;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * @description 附件上传: operType 1 拍照, 2 相册, 3 浏览本地文件 (按名称过滤) 选择后上传。
 *              uploadType 3 上传到文档管理 (parent、groupId), 其余上传为 objectId 的附件 (appCode)。
 *              成功后返回 objectId 和 fileInfo
 */
@SuppressWarnings({ "deprecation", "unchecked" })
public class FileUploadActivity extends BaseActivity {
	// These serve both as operType values and as request codes, so onActivityResult can tell
	// camera from gallery by requestCode.
	private static final int REQUEST_CAMERA = 1, REQUEST_ALBUM = 2;
	private File currentDir;
	// Set only by tapping a file in the browser list. The upload button sends it, and while it is
	// null the button shows the select-a-file prompt.
	private File selectedFile;
	// The file the camera writes into, kept so the REQUEST_CAMERA result can upload it.
	private File photoFile;
	private List<File> files = new ArrayList<File>();
	private ArrayAdapter<File> adapter;
	private TextView pathTextView;
	private EditText searchEditText;
	private ProgressBar progressBar;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_upoload);
		initCommonTopBar(getString(R.string.file_browser));
		commonTopOptBtn.setText(R.string.file_upload);
		pathTextView = (TextView) findViewById(R.id.file_brower_path_tv);
		searchEditText = (EditText) findViewById(R.id.common_search_et);
		progressBar = (ProgressBar) findViewById(R.id.file_upload_pb);
		listView = (ListView) findViewById(R.id.list);
		adapter = new ArrayAdapter<File>(this, R.layout.file_browser, files) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = getLayoutInflater().inflate(R.layout.file_browser, null);
				// The icon key is "folder" or the text after the last dot. For a name with no dot,
				// lastIndexOf gives -1, so the whole name is used.
				File f = files.get(position);
				((ImageView) view.findViewById(R.id.iv_icon)).setBackgroundResource(AndroidHelper
						.getTypePicDocument(f.isDirectory() ? "folder" : f.getName().substring(f.getName().lastIndexOf('.') + 1)));
				((TextView) view.findViewById(R.id.tv_title)).setText(f.getName());
				return view;
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File f = files.get(position);
				if (f.isDirectory()) {
					showDir(f);
				} else {
					selectedFile = f;
					pathTextView.setText(f.getAbsolutePath());
				}
			}
		});
		findViewById(R.id.file_brower_back_parent_rl).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getParentFile is null only at the file system root, where the click does
				// nothing.
				if (currentDir.getParentFile() != null) {
					showDir(currentDir.getParentFile());
				}
			}
		});
		searchEditText.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				// Each edit relists the current folder with the new filter.
				showDir(currentDir);
			}
		});
		commonTopOptBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				upload(selectedFile);
			}
		});
		// Lists external storage first. For operType 1 or 2 the camera or gallery then opens on
		// top; any other value, 3 by default, leaves only the browser.
		showDir(Environment.getExternalStorageDirectory());

		int operType = getIntent().getIntExtra("operType", 3);
		if (operType == REQUEST_CAMERA) {
			// A timestamp name gives each photo its own file in DCIM, and mkdirs makes sure the
			// folder exists before the camera writes there.
			photoFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
					System.currentTimeMillis() + ".jpg");
			photoFile.getParentFile().mkdirs();
			startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(photoFile)), REQUEST_CAMERA);
		} else if (operType == REQUEST_ALBUM) {
			startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_ALBUM);
		}
	}

	/**
	 * 列出目录下名称含搜索内容的文件
	 */
	private void showDir(File dir) {
		currentDir = dir;
		pathTextView.setText(dir.getAbsolutePath());
		files.clear();
		File[] list = dir.listFiles(new FileFilter(searchEditText.getText().toString().trim().toLowerCase()));
		if (list != null) {
			Arrays.sort(list);
			files.addAll(Arrays.asList(list));
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled camera or gallery pick closes the screen instead of falling back to the
		// browser.
		if (resultCode != RESULT_OK) {
			finish();
		} else if (requestCode == REQUEST_CAMERA) {
			upload(photoFile);
		} else if (requestCode == REQUEST_ALBUM) {
			Uri uri = data.getData();
			String path = uri.getPath();
			// A file: URI already holds the path. Other URIs are resolved through the media DATA
			// column, and an empty cursor yields null, which upload rejects with the prompt.
			Cursor cursor = "file".equals(uri.getScheme()) ? null
					: getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (cursor != null) {
				path = cursor.moveToFirst() ? cursor.getString(0) : null;
				cursor.close();
			}
			upload(path == null ? null : new File(path));
		}
	}

	private void upload(File file) {
		if (file == null || !file.isFile()) {
			showToast(activity, "请选择要上传的文件!", Constants.TOAST_TYPE.INFO, 0);
		} else if (file.length() > Long.parseLong(Cache.UPLOAD_FILE_LIMIT_SIZE)) {
			showToast(activity, "上传的文件不能超过" + Long.parseLong(Cache.UPLOAD_FILE_LIMIT_SIZE) / 1024 / 1024 + "M!",
					Constants.TOAST_TYPE.ALERT, 0);
		} else {
			new UploadTask().execute(file);
		}
	}

	class UploadTask extends AsyncTask<File, Integer, String> {
		/**
		 * Set before the POST runs, so the progress listener can turn bytes sent into a
		 * percentage.
		 */
		private long totalSize;

		@Override
		protected void onPreExecute() {
			findViewById(R.id.file_upload_ll).setVisibility(View.VISIBLE);
			// The button stays disabled until a failure re-enables it, so a second upload cannot
			// start while one is running.
			commonTopOptBtn.setEnabled(false);
		}

		@Override
		protected String doInBackground(File... params) {
			try {
				CustomMultipartEntity entity = new CustomMultipartEntity(new CustomMultipartEntity.ProgressListener() {
					@Override
					public void transferred(long num) {
						// The percentage covers the whole multipart body, form fields included.
						// For example, 51200 of 204800 bytes gives 25.
						publishProgress((int) (num * 100 / totalSize));
					}
				});
				entity.addPart("file", new FileBody(params[0]));
				// keys and values pair up by index. A missing extra is sent as an empty string, so
				// every field is present in the body.
				String[] keys = { "SID", "SESSION_ID", "ORG_ID", "objectId", "appCode", "parent", "groupId" };
				String[] values = { Cache.SID, Cache.SESSION_ID, Cache.ORG_ID, getIntent().getStringExtra("objectId"),
						getIntent().getStringExtra("appCode"), getIntent().getStringExtra("parent"),
						getIntent().getStringExtra("groupId") };
				for (int i = 0; i < keys.length; i++) {
					entity.addPart(keys[i], new StringBody(values[i] == null ? "" : values[i], Charset.forName("UTF-8")));
				}
				totalSize = entity.getContentLength();
				// uploadType 3 goes to the document store; any other value, 1 by default, goes to
				// the attachment address.
				HttpPost httpPost = new HttpPost(getIntent().getIntExtra("uploadType", 1) == 3 ? Cache.DOCUMENT_UPLOAD_ADDRESS
						: Cache.ATTACHMENT_UPLOAD_ADDRESS);
				httpPost.setEntity(entity);
				return EntityUtils.toString(new DefaultHttpClient().execute(httpPost).getEntity(), "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
				// An empty body never parses to a success map, so onPostExecute ends with the
				// generic failure toast.
				return "";
			}
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			progressBar.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			// msg is reset so that only this response's message, if any, is shown.
			msg = "";
			try {
				Map<String, Object> res = (Map<String, Object>) Utility.stringToObject(result, Map.class);
				// String.valueOf accepts success as either a number or text, and only "0" counts
				// as success. Only the first entry of data is used.
				if ("0".equals(String.valueOf(res.get("success")))) {
					Map<String, String> data = ((List<Map<String, String>>) res.get("data")).get(0);
					FileInfo fileInfo = new FileInfo();
					fileInfo.setFileId(data.get("fileId"));
					fileInfo.setFileName(data.get("fileName"));
					fileInfo.setFileSize(data.get("fileSize"));
					fileInfo.setFileType(data.get("fileType"));
					fileInfo.setaUrl(data.get("aUrl"));
					intent = new Intent();
					intent.putExtra("objectId", data.get("objectId"));
					intent.putExtra("fileInfo", fileInfo);
					setResult(RESULT_OK, intent);
					finish();
					return;
				}
				msg = (String) res.get("msg");
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The server's msg is shown when it has text, otherwise a generic message. The
			// progress panel then hides and the button is re-enabled for a retry.
			showToast(activity, StringHelper.isBlank(msg) ? "文件上传失败!" : msg, Constants.TOAST_TYPE.ALERT, 0);
			findViewById(R.id.file_upload_ll).setVisibility(View.GONE);
			commonTopOptBtn.setEnabled(true);
		}
	}
}
