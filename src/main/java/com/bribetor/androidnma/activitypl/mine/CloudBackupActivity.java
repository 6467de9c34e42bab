/*
 * Syncs the phone's contacts, as name-and-number pairs, with a copy on the server. BackupAsync
 * runs one of three modes. "" only fetches the server copy for the counts. "up" uploads the local
 * list as JSON. "down" fetches the server list and inserts the entries the phone lacks.
 * readContacts and writeContacts both use maps keyed NAME and PHONE, which is what lets a server
 * entry be compared against the local ones. After each run, the local count, server count and
 * backup time are shown.
 */
package com.bribetor.androidnma.activitypl.mine;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.client.MineClient;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.util.Constants;
import com.bribetor.util.JsonHelper;
import com.bribetor.util.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 云备份: 手机通讯录的联系人 (姓名、手机号) 备份到云端, 或从云端恢复到手机;
 * 显示本地和云端的联系人数及上次备份时间。
 */
public class CloudBackupActivity extends BaseActivity implements View.OnClickListener {

	private MineClient mineClient = new MineClient();
	private TextView mLocalNumTV;
	private TextView mCloudNumTV;
	private TextView mLastTimeTV;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mine_cloud_backup);
		activity = this;
		initCommonTopBar(getString(R.string.mine_cloud_backup));
		commonTopOptBtn.setVisibility(View.INVISIBLE);
		mLocalNumTV = (TextView) findViewById(R.id.mine_cloud_backup_lacal_num_tv);
		mCloudNumTV = (TextView) findViewById(R.id.mine_cloud_backup_cloud_num_tv);
		mLastTimeTV = (TextView) findViewById(R.id.mine_cloud_backup_last_time_tv);
		findViewById(R.id.mine_cloud_backup_up_ll).setOnClickListener(this);
		findViewById(R.id.mine_cloud_backup_down_ll).setOnClickListener(this);
		new BackupAsync().execute("");
	}

	@Override
	public void onClick(View v) {
		// up 备份到云端, down 恢复到手机
		new BackupAsync().execute(v.getId() == R.id.mine_cloud_backup_up_ll ? "up" : "down");
	}

	/**
	 * 手机通讯录中的联系人 (NAME, PHONE), 每个号码一条
	 */
	private List<Map<String, String>> readContacts() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		// The query returns one row per phone number, so a contact with two numbers yields two
		// entries.
		Cursor cursor = getContentResolver().query(Phone.CONTENT_URI,
				new String[] { Phone.DISPLAY_NAME, Phone.NUMBER }, null, null, null);
		// A null cursor yields an empty list.
		while (cursor != null && cursor.moveToNext()) {
			Map<String, String> m = new HashMap<String, String>();
			m.put("NAME", cursor.getString(0));
			m.put("PHONE", cursor.getString(1));
			list.add(m);
		}
		if (cursor != null) {
			cursor.close();
		}
		return list;
	}

	/**
	 * 云端的联系人写入手机通讯录, 手机中已有的 (姓名和号码相同) 跳过
	 */
	private void writeContacts(List<Map<String, String>> cloud, List<Map<String, String>> local) throws Exception {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		for (Map<String, String> m : cloud) {
			// contains uses map equality, so an entry is skipped only when both NAME and PHONE
			// match. The same name with a different number is inserted as a new contact.
			if (local.contains(m)) {
				continue;
			}
			// The two data rows refer back to this raw-contact insert by its index in ops.
			// Example: for the second new contact, ops already holds 3 operations, so rawIndex is
			// 3.
			int rawIndex = ops.size();
			// A null account type and name make the new raw contact a local one, not tied to any
			// account.
			ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
					.withValue(RawContacts.ACCOUNT_TYPE, null).withValue(RawContacts.ACCOUNT_NAME, null).build());
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, rawIndex)
					.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
					.withValue(StructuredName.DISPLAY_NAME, m.get("NAME")).build());
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, rawIndex)
					.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
					.withValue(Phone.NUMBER, m.get("PHONE")).withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
		}
		// All inserts go in one batch call; a failure throws and doInBackground treats it as a
		// failed run.
		getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
	}

	/* ----------------------异步备份、恢复 ("" 只查询云端) ---------------------- */
	private class BackupAsync extends AsyncTask<String, Integer, Boolean> {
		private String mode;
		/**
		 * Local count, shown on screen even when the run fails.
		 */
		private int localNum;

		@Override
		protected void onPreExecute() {
			progressDialog = CustomProgressDialog.show(activity, "", "正在同步通讯录，请稍候...", true);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected Boolean doInBackground(String... params) {
			mode = params[0];
			try {
				List<Map<String, String>> local = readContacts();
				localNum = local.size();
				if (mode.equals("up")) {
					resInfo = mineClient.backupContacts(JsonHelper.listToJson(local));
				} else {
					resInfo = mineClient.getBackupContacts();
					// For "" the server list is only fetched. For "down" it is written to the
					// phone only if the fetch succeeded.
					if (mode.equals("down") && resInfo.getSuccess() == 0) {
						writeContacts(resInfo.getList("CONTACT_LIST"), local);
						// Counts again after writing, so the shown number includes the inserted
						// contacts.
						localNum = readContacts().size();
					}
				}
				// A null resInfo throws here; the exception is caught and the run ends as a
				// failure.
				return resInfo.getSuccess() == 0;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				mLocalNumTV.setText(getString(R.string.mine_cloud_backup_lacal_num) + localNum);
				if (result) {
					// The server count is the size of CONTACT_LIST in the last response, whichever
					// mode ran.
					mCloudNumTV.setText(getString(R.string.mine_cloud_backup_cloud_num) + resInfo.getList("CONTACT_LIST").size());
					mLastTimeTV.setText(getString(R.string.mine_cloud_backup_last_time) + resInfo.getString("BACKUP_TIME"));
					// The initial "" run updates the counts without a toast.
					if (!mode.equals("")) {
						showToast(activity, mode.equals("up") ? "备份成功!" : "恢复成功!", Constants.TOAST_TYPE.INFO, 1);
					}
				} else {
					showToast(activity, resInfo != null && StringHelper.isNotBlank(resInfo.getMsg()) ? resInfo.getMsg()
							: "同步通讯录失败!", Constants.TOAST_TYPE.ALERT, 1);
				}
			} finally {
				// Placed in finally so the progress dialog closes even if updating the views
				// throws.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}
	}
}
