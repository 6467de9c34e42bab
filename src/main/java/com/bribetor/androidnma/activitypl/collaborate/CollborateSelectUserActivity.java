/*
 * Shows the user rows passed in userList for one workflow step as a checkable list and returns the
 * checked rows as selList. Check states live in the shared Cache.colLs2 and are matched by row id
 * plus step index, so reopening the same step restores earlier choices.
 */
package com.bribetor.androidnma.activitypl.collaborate;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.adapter.ColUserAdapter;
import com.bribetor.util.Cache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 选择一个环节的办理人 (或部门、群组): userList 的各行可勾选, 确定时以 selList 返回勾选的行。
 * 各行的勾选记在 Cache.colLs2 (按环节序号 currentIndex 和 id), 再次打开同一环节时恢复。
 */
public class CollborateSelectUserActivity extends BaseActivity {
	private ColUserAdapter mAdapter;

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.app_doc_select_user);
		initCommonTopBar(getIntent().getStringExtra("title"));
		String currentIndex = getIntent().getStringExtra("currentIndex");
		List<Map<String, String>> ls = (List) getIntent().getParcelableArrayListExtra("userList");
		mAdapter = new ColUserAdapter(this, ls, getIntent().getBooleanExtra("isBack", false),
				getIntent().getStringExtra("type"));
		// Each row is tagged with the step index so Cache.colLs2 can hold rows of several steps. A
		// row not yet cached defaults to "f" unless it arrived with a check value, and that same
		// map object goes into the cache, so later changes to the row stay in the cache. For
		// example, reopening step 2 with id u7 cached as checked copies that check onto the new
		// row.
		for (Map<String, String> m : ls) {
			m.put("currentIndex", currentIndex);
			int pos = mAdapter.contansMap(m.get("id"), currentIndex, Cache.colLs2, "id");
			if (pos == -1) {
				if (m.get("check") == null) {
					m.put("check", "f");
				}
				Cache.colLs2.add(m);
			} else {
				m.put("check", Cache.colLs2.get(pos).get("check"));
			}
		}
		((ListView) findViewById(R.id.list)).setAdapter(mAdapter);
		commonTopOptBtn.setText("确定");
		commonTopOptBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				intent = new Intent();
				intent.putParcelableArrayListExtra("selList", new ArrayList(mAdapter.getCheckUser()));
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}
}
