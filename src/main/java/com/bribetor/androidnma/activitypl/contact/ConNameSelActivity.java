/*
 * Lets the user tick persons of the current unit and export them to the phone contacts. Ticks are
 * stored in Cache.conPersonSel under Cache.ORG_ID and keyed by each contact's getDeptId, so the
 * list rows, the select-all buttons and ConViewSelectedActivity all work on the same map. The
 * adapter rebuilds every checkbox from that map, and finishing hands the whole map to
 * ContactClient.exportBook.
 */
package com.bribetor.androidnma.activitypl.contact;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.client.ContactClient;
import com.bribetor.androidnma.db.ContactDbHelper;
import com.bribetor.androidnma.domain.Contact;
import com.bribetor.components.AlertDialog;
import com.bribetor.util.Cache;
import com.bribetor.util.Constants;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 按姓名选人(通讯录"姓名"页的导出): 勾选的人员放入 Cache.conPersonSel, 完成时导出到手机通讯录
 */
public class ConNameSelActivity extends BaseActivity {
	/**
	 * Filled once from the database in onCreate and not reloaded afterwards.
	 */
	private List<Contact> mList = new ArrayList<Contact>();
	private BaseAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_name_sel);
		((TextView) findViewById(R.id.top_opeartion_tv)).setText("待选人员");
		findViewById(R.id.common_top_panel_left_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clears the selections of every unit, not only this one, before leaving.
				Cache.conPersonSel.clear();
				finish();
			}
		});
		Cursor c = new ContactDbHelper(this).queryPersonByKey(Cache.ORG_ID, "");
		while (c.moveToNext()) {
			mList.add(new Contact(1, c.getString(c.getColumnIndex("org_id")), c.getString(c.getColumnIndex("id")),
					c.getString(c.getColumnIndex("code")), c.getString(c.getColumnIndex("name")), c.getString(c.getColumnIndex("size"))));
		}
		c.close();
		mAdapter = new BaseAdapter() {
			public int getCount() {
				return mList.size();
			}
			public Object getItem(int position) {
				return mList.get(position);
			}
			public long getItemId(int position) {
				return position;
			}
			public View getView(int position, View view, ViewGroup parent) {
				if (view == null) {
					view = View.inflate(activity, R.layout.contact_name_sel_item, null);
				}
				final Contact contact = mList.get(position);
				((TextView) view.findViewById(R.id.con_name_sel_item_name)).setText(contact.getDeptName());
				((TextView) view.findViewById(R.id.con_name_sel_item_phone)).setText(contact.getPhone());
				final CheckBox checkBox = (CheckBox) view.findViewById(R.id.con_name_sel_item_checkbox);
				// Recycled rows get their checked state and listener reset each time, so a row
				// never keeps the state of the contact it showed before.
				checkBox.setChecked(Cache.conPersonSel.get(Cache.ORG_ID) != null
						&& Cache.conPersonSel.get(Cache.ORG_ID).containsKey(contact.getDeptId()));
				checkBox.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The checkbox has already toggled when onClick runs, so isChecked gives
						// the new state.
						select(contact, checkBox.isChecked());
					}
				});
				return view;
			}
		};
		listView = (ListView) findViewById(R.id.list);
		listView.setAdapter(mAdapter);
	}

	private void select(Contact contact, boolean checked) {
		// The unit's map is created on the first tick; LinkedHashMap keeps the order of ticking.
		if (Cache.conPersonSel.get(Cache.ORG_ID) == null) {
			Cache.conPersonSel.put(Cache.ORG_ID, new LinkedHashMap<String, Contact>());
		}
		if (checked) {
			Cache.conPersonSel.get(Cache.ORG_ID).put(contact.getDeptId(), contact);
		} else {
			Cache.conPersonSel.get(Cache.ORG_ID).remove(contact.getDeptId());
		}
	}

	/**
	 * 底部按钮: 全选, 全不选, 查看已选, 完成(导出)
	 */
	public void forClick(View view) {
		switch (view.getId()) {
		// Both buttons share one loop, with true only for select-all, then the list is redrawn.
		case R.id.con_name_sel_select_all:
		case R.id.con_name_sel_disselect_all:
			for (Contact contact : mList) {
				select(contact, view.getId() == R.id.con_name_sel_select_all);
			}
			mAdapter.notifyDataSetChanged();
			break;
		case R.id.con_name_sel_selected:
			startActivityForResult(new Intent(activity, ConViewSelectedActivity.class), 0);
			break;
		case R.id.con_name_sel_finish:
			// A missing map and an empty one both count as nothing selected.
			if (Cache.conPersonSel.get(Cache.ORG_ID) == null || Cache.conPersonSel.get(Cache.ORG_ID).isEmpty()) {
				showToast(activity, "您还没有选择任何人员!", Constants.TOAST_TYPE.INFO, 0);
				break;
			}
			final AlertDialog dialog = new AlertDialog(activity);
			View.OnClickListener export = new View.OnClickListener() {
				// The third argument to exportBook is false for the left button and true for the
				// middle one. The whole Cache.conPersonSel, with every unit in it, is passed.
				public void onClick(View v) {
					// 左: 覆盖手机中同名的联系人, 中: 不覆盖
					new ContactClient().exportBook(activity, Cache.conPersonSel, v.getId() != R.id.alert_dialog_left_btn, "NAME");
					showToast(activity, "正在导出,请稍后查看!", Constants.TOAST_TYPE.INFO, 0);
					dialog.dismiss();
					finish();
				}
			};
			dialog.setTitle("提示").setIcon(R.drawable.common_tips).setMsg("导出到手机通讯录, 是否覆盖同名的联系人?")
					.setLeftBtnText("覆盖").setMiddleBtnText("不覆盖").setRightBtnText("取消")
					.setLeftBtnListener(export).setMiddleBtnListener(export).setRightBtnListener(new View.OnClickListener() {
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Redraws after ConViewSelectedActivity whatever its result, so the checkboxes match
		// Cache.conPersonSel again.
		mAdapter.notifyDataSetChanged();
	}
}
