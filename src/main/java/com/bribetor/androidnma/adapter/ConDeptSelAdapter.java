/*
 * Binds contact-picker rows from a cursor whose type column marks a person (1) or a
 * department-like entry (2, 3 or 4). Each row's checkbox adds or removes a Contact in a shared
 * Cache map nested by org_id. Every bind restores the checkbox from that map, so recycled views
 * show the right state. Tapping a department name hands navigation to ConRefreshDataInterface
 * according to its type.
 */
package com.bribetor.androidnma.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.activitypl.contact.ConRefreshDataInterface;
import com.bribetor.androidnma.db.ContactDbHelper;
import com.bribetor.androidnma.domain.Contact;
import com.bribetor.util.Cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 选人界面的部门以及人员的适配器<p>
 * 勾选的部门放入 Cache.conUnitSel(单位id -> 部门编码 -> 部门)，勾选的人员放入 Cache.conPersonSel(单位id -> 用户id -> 人员)，
 * 点击部门名称进入下一级
 */
public class ConDeptSelAdapter extends CursorAdapter {

	private ConRefreshDataInterface mDataInterface;

	public ConDeptSelAdapter(Context context, Cursor c, ConRefreshDataInterface dataInterface, ContactDbHelper dbHelper,
			ListView listView) {
		super(context, c, FLAG_REGISTER_CONTENT_OBSERVER);
		mDataInterface = dataInterface;
	}

	@Override
	public int getItemViewType(int position) {
		// Two view types keep person rows and department rows in separate recycle pools, matching
		// the two layouts in newView.
		Cursor cursor = (Cursor) getItem(position);
		// 1 人员，其他为部门或单位
		return "1".equals(cursor.getString(cursor.getColumnIndex("type"))) ? 0 : 1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Uses getItemViewType with the cursor's own position, so the inflated layout matches the
		// recycled view type.
		return View.inflate(context, getItemViewType(cursor.getPosition()) == 0 ? R.layout.contact_dept_person_sel_item
				: R.layout.contact_dept_sel_item, null);
	}

	@Override
	public void bindView(View view, final Context context, Cursor cursor) {
		final int type = Integer.parseInt(cursor.getString(cursor.getColumnIndex("type")));
		final String id = cursor.getString(cursor.getColumnIndex("id"));
		final String name = cursor.getString(cursor.getColumnIndex("name"));
		final String code = cursor.getString(cursor.getColumnIndex("code"));
		final String size = cursor.getString(cursor.getColumnIndex("size"));
		final String orgId = cursor.getString(cursor.getColumnIndex("org_id"));
		final String deptName = cursor.getString(cursor.getColumnIndex("dept_name"));
		final CheckBox checkBox;
		final Map<String, LinkedHashMap<String, Contact>> sel;
		final String key;
		final Contact contact;
		if (type == 1) {// 人员：code 为头像，size 为手机
			checkBox = (CheckBox) view.findViewById(R.id.con_dept_person_sel_checkbox);
			((TextView) view.findViewById(R.id.con_dept_person_sel_name)).setText(name);
			((TextView) view.findViewById(R.id.con_dept_person_sel_dept)).setText(deptName);
			((TextView) view.findViewById(R.id.con_dept_person_sel_phone)).setText(size);
			// Tapping anywhere on the person info area clicks the checkbox, which also runs the
			// click listener below, so the selection cache is updated too.
			view.findViewById(R.id.con_dept_person_info_sel_ll).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					checkBox.performClick();
				}
			});
			sel = Cache.conPersonSel;
			key = id;
			contact = new Contact(1, orgId, id, code, name, size);
		} else {// 部门或单位：编码带"a"的只含直属人员
			checkBox = (CheckBox) view.findViewById(R.id.con_dept_dept_sel_checkbox);
			TextView nameTV = (TextView) view.findViewById(R.id.con_dept_dept_sel_name);
			// Shows the count in brackets, e.g. name (12), except when size is x or the entry is
			// type 4.
			nameTV.setText(name + ("x".equals(size) || type == 4 ? "" : " (" + size + ")"));
			nameTV.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// A size of 0 only shows a toast, whatever the type.
					if ("0".equals(size)) {
						Toast.makeText(context, "您所点击的部门下无人员和部门!", Toast.LENGTH_LONG).show();
					} else if (type == 2) {
						mDataInterface.refreshData(orgId, id, code, name);
					} else if (type == 3) {
						// Drops the last character of the code before asking for all persons, e.g.
						// 0101a becomes 0101.
						mDataInterface.queryAllPersons(orgId, code.substring(0, code.length() - 1), name + " (" + size + ")");
					} else if (type == 4) {
						mDataInterface.queryUnitData(orgId, name, type);
					}
				}
			});
			sel = Cache.conUnitSel;
			key = code;
			contact = new Contact(type, orgId, id, code, name, size);
		}
		// Persons are keyed by user id and departments by code within each org_id, so the same key
		// under two orgs stays separate.
		checkBox.setChecked(sel.get(orgId) != null && sel.get(orgId).containsKey(key));
		checkBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (checkBox.isChecked()) {
					// The inner map is created on the first selection in an org; unchecking
					// removes the key but leaves an empty inner map.
					if (sel.get(orgId) == null) {
						sel.put(orgId, new LinkedHashMap<String, Contact>());
					}
					sel.get(orgId).put(key, contact);
				} else if (sel.get(orgId) != null) {
					sel.get(orgId).remove(key);
				}
			}
		});
	}
}
