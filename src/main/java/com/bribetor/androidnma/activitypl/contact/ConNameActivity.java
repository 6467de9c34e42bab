/*
 * Lists every person returned for the current unit, sorted by sort_key, with an alphabet bar bound
 * to the list to jump by letter. Loading is a search with an empty key. Each search reads the
 * cursor into ContactBean objects, closes it and sets a new adapter.
 */
package com.bribetor.androidnma.activitypl.contact;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.ListView;

import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.adapter.ConNameAdapter;
import com.bribetor.androidnma.domain.ContactBean;
import com.bribetor.util.AndroidHelper;
import com.bribetor.util.Cache;
import com.bribetor.util.QuickAlphabeticBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 通讯录"姓名"页: 本单位人员按姓名拼音排列, 右侧字母条跳到该字母的第一个人
 */
public class ConNameActivity extends ConTabActivity {
	private QuickAlphabeticBar mAlphaBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_name);
		listView = (ListView) findViewById(R.id.acbuwa_page);
		mAlphaBar = (QuickAlphabeticBar) findViewById(R.id.fast_scroller);
		mAlphaBar.setListView(listView);
		init();
	}

	@Override
	protected void load() {
		search("");
	}

	@Override
	protected void search(String key) {
		List<ContactBean> list = new ArrayList<ContactBean>();
		Cursor c = mDbHelper.queryPersonByKey(Cache.ORG_ID, key);
		while (c.moveToNext()) {
			list.add(new ContactBean(c.getString(c.getColumnIndex("id")), c.getString(c.getColumnIndex("name")),
					c.getString(c.getColumnIndex("size")), c.getString(c.getColumnIndex("other_num")),
					c.getString(c.getColumnIndex("code")), c.getString(c.getColumnIndex("dept_name")),
					c.getString(c.getColumnIndex("sort_key"))));
		}
		c.close();
		// Case is ignored, so sort keys "li" and "Liu" share a prefix and "li" sorts first as the
		// shorter one.
		Collections.sort(list, new Comparator<ContactBean>() {
			public int compare(ContactBean a, ContactBean b) {
				return a.getSortKey().compareToIgnoreCase(b.getSortKey());
			}
		});
		listView.setAdapter(new ConNameAdapter(this, list, mAlphaBar, listView, AndroidHelper.getEqumentWidth(this), 0));
	}
}
