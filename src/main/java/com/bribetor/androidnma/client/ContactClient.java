/*
 * Fetches a unit's contact list from the server and copies selected persons into the phone's own
 * contacts. exportBook flattens the per-unit selection maps on the calling thread, then starts a
 * background thread that runs export once per person. export first skips or deletes phone contacts
 * with the same display name. It then inserts a raw contact, a name row and a mobile-number row in
 * a single batch.
 */
package com.bribetor.androidnma.client;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.bribetor.androidnma.domain.Contact;
import com.bribetor.http.HttpClient;
import com.bribetor.ioop.bcs.agreement.pojo.ResponseObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

/**
 * 通讯录: 下载单位通讯录, 导出选中的人员到手机通讯录
 */
public class ContactClient extends BaseClient {

	/**
	 * 下载单位通讯录: ORG_NAME、ORG_CODE、DEPT_LIST、USER_LIST
	 * @param orgId 单位id
	 */
	public ResponseObject getContactList(String orgId) throws Exception {
		List<BasicNameValuePair> pairs = createReqParam();
		pairs.add(new BasicNameValuePair("CONTACT_ORG_ID", orgId));
		// The reply is stored in the inherited resultJSON field, and getResult then turns it into
		// a ResponseObject.
		resultJSON = HttpClient.post("/resources/contact/list", pairs);
		return getResult(resultJSON);
	}

	/**
	 * 后台导出选中的人员 (姓名、手机号) 到手机通讯录
	 * @param persons 按单位分组的选中人员
	 * @param keepExisting true 不覆盖: 手机中已有同名联系人的跳过; false 覆盖: 先删除同名联系人
	 * @param type 选择来源, 如 UNIT 单位通讯录
	 */
	public void exportBook(Context context, Map<String, LinkedHashMap<String, Contact>> persons,
			final boolean keepExisting, String type) {
		final ContentResolver resolver = context.getContentResolver();
		// 调用方随后会清空选择, 先复制
		final List<Contact> contacts = new ArrayList<Contact>();
		// The export order is the order of persons.values(), then insertion order within each
		// LinkedHashMap.
		for (LinkedHashMap<String, Contact> unit : persons.values()) {
			contacts.addAll(unit.values());
		}
		// exportBook returns at once, with no result or callback once the export finishes.
		new Thread() {
			@Override
			public void run() {
				for (Contact contact : contacts) {
					try {
						export(resolver, contact, keepExisting);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	private void export(ContentResolver resolver, Contact contact, boolean keepExisting) throws Exception {
		String name = contact.getDeptName();
		String where = RawContacts.DISPLAY_NAME_PRIMARY + "=?";
		String[] args = new String[] { name };
		if (keepExisting) {
			Cursor cursor = resolver.query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID }, where, args, null);
			// A null cursor counts as no match, so that person is exported.
			boolean exists = cursor != null && cursor.getCount() > 0;
			if (cursor != null) {
				cursor.close();
			}
			if (exists) {
				return;
			}
		} else {
			// Removes every raw contact whose primary display name equals the name, whatever
			// account it belongs to.
			resolver.delete(RawContacts.CONTENT_URI, where, args);
		}
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, null).withValue(RawContacts.ACCOUNT_NAME, null).build());
		// The back reference to operation 0 fills RAW_CONTACT_ID with the id created by the first
		// insert, so that insert must stay first in ops.
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
				.withValue(StructuredName.DISPLAY_NAME, name).build());
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
				.withValue(Phone.NUMBER, contact.getPhone()).withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
		resolver.applyBatch(ContactsContract.AUTHORITY, ops);
	}
}
