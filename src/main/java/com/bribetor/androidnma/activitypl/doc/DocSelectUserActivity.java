/*
 * Lets the user tick handlers for one workflow step and returns the ticked ones as the "selList"
 * extra. Each user map from "userList" is tagged with the step's currentIndex and a "check" flag,
 * which starts at "f" and is then restored from any matching entry in Cache.ls2, so earlier
 * choices reappear. DocUserAdapter then handles the ticking, and its getCheckUser supplies the
 * result.
 */
package com.bribetor.androidnma.activitypl.doc;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.adapter.DocUserAdapter;
import com.bribetor.util.Cache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 选择环节办理人: 勾选环节的可选人员 (userList), 选中的人员以 selList 交回。
 * 勾选记在 Cache.ls2 (按环节序号 currentIndex), 再次进入时保持。
 */
public class DocSelectUserActivity extends BaseActivity {

	private DocUserAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.app_doc_select_user);
		initCommonTopBar(getIntent().getStringExtra("title"));
		String currentIndex = getIntent().getStringExtra("currentIndex");
		List<Map<String, String>> ls = (List) getIntent().getParcelableArrayListExtra("userList");
		for (Map<String, String> m : ls) {
			m.put("currentIndex", currentIndex);
			m.put("check", "f");
			for (Map<String, String> sel : Cache.ls2) {
				// An entry matches only when both the step index and USER_ID agree, so a user
				// picked in another step does not show as picked here. currentIndex and each map's
				// USER_ID must be non-null.
				if (currentIndex.equals(sel.get("currentIndex")) && m.get("USER_ID").equals(sel.get("USER_ID"))) {
					m.put("check", sel.get("check"));
				}
			}
		}
		mAdapter = new DocUserAdapter(this, ls, getIntent().getBooleanExtra("isBack", false),
				getIntent().getStringExtra("type"));
		((ListView) findViewById(R.id.list)).setAdapter(mAdapter);
		commonTopOptBtn.setText("确定");
		commonTopOptBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				intent = new Intent();
				// setResult with RESULT_OK hands the ticked maps to the caller's onActivityResult;
				// finish then closes the screen.
				intent.putParcelableArrayListExtra("selList", (ArrayList<? extends Parcelable>) mAdapter.getCheckUser());
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}
}
