/*
 * Lists the entries of the download folder and opens a tapped file with a viewer chosen by MIME
 * type. It also supports multi-select deletion. infos backs the adapter; showCheck switches
 * checkbox mode on every entry and clears all checks, and forClick handles the bottom bar.
 * Deletion removes the checked files or folders from disk and from infos, then leaves checkbox
 * mode.
 */
package com.bribetor.androidnma.activitypl.mine;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.activitypl.file.FileDownloadActivity;
import com.bribetor.androidnma.adapter.AttachManagerAdapter;
import com.bribetor.androidnma.domain.AttachManagerInfo;
import com.bribetor.components.AlertDialog;
import com.bribetor.util.AndroidHelper;
import com.bribetor.util.Constants;
import com.bribetor.util.FileHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * @description 下载中心: 已下载的附件列表, 点击打开; 顶部删除按钮进入多选, 全选、反选、删除选中的文件
 */
public class AttachManageActivity extends BaseActivity {
	/**
	 * Filled once in onCreate in sorted order; list positions index directly into it.
	 */
	private ArrayList<AttachManagerInfo> infos = new ArrayList<AttachManagerInfo>();
	private AttachManagerAdapter adapter;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mine_down_center);
		initCommonTopBar(getString(R.string.mine_download_center));
		setBtnRight(R.drawable.mine_download_center_top_delete);
		commonTopOptBtn.setText(R.string.mine_download_center_delete);
		commonTopOptBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCheck(true);
			}
		});
		// listFiles returns null when the folder is missing or cannot be read, which leaves the
		// list empty.
		File[] files = new File(FileDownloadActivity.getSavePath()).listFiles();
		if (files != null) {
			// File objects sort by path, and all entries share one parent folder, so they appear
			// in name order.
			Arrays.sort(files);
			for (File f : files) {
				AttachManagerInfo info = new AttachManagerInfo();
				info.setName(f.getName());
				// The extension is the text after the last dot. With no dot, lastIndexOf gives -1,
				// so "README" yields "README".
				info.setExtension(f.isDirectory() ? "folder" : f.getName().substring(f.getName().lastIndexOf('.') + 1));
				// Size is the file length in bytes as a string; folders get an empty string.
				info.setRealSize(f.isDirectory() ? "" : String.valueOf(f.length()));
				infos.add(info);
			}
		}
		adapter = new AttachManagerAdapter(this, infos);
		listView = (ListView) findViewById(R.id.list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The path is rebuilt from the save folder and the entry name, so the position
				// must match infos.
				File file = new File(FileDownloadActivity.getSavePath(), infos.get(position).getName());
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file), AndroidHelper.getMIMEType(file.getName()));
				startActivity(intent);
			}
		});
	}

	/**
	 * 显示或隐藏复选框和底部的多选删除条
	 */
	private void showCheck(boolean show) {
		for (AttachManagerInfo info : infos) {
			info.setIfShow(show);
			// Checks are cleared when entering and when leaving checkbox mode, so each new
			// selection starts empty.
			info.setIfChecked(false);
		}
		findViewById(R.id.common_bottom_del_ll).setVisibility(show ? View.VISIBLE : View.GONE);
		adapter.notifyDataSetChanged();
	}

	/**
	 * 多选删除条：全选，反选，删除，取消
	 */
	public void forClick(View view) {
		switch (view.getId()) {
		case R.id.common_bottom_del_all:
			adapter.checkAll();
			adapter.notifyDataSetChanged();
			break;
		case R.id.common_bottom_del_reverse:
			adapter.reverse();
			adapter.notifyDataSetChanged();
			break;
		case R.id.common_bottom_del_del:
			// The checked entries are collected first, so the dialog can show their count and
			// delete exactly those.
			final ArrayList<AttachManagerInfo> checked = new ArrayList<AttachManagerInfo>();
			for (AttachManagerInfo info : infos) {
				if (info.getIfChecked()) {
					checked.add(info);
				}
			}
			// With nothing checked, a toast appears and no dialog opens.
			if (checked.isEmpty()) {
				showToast(activity, "请选择要删除的文件!", Constants.TOAST_TYPE.INFO, 0);
				break;
			}
			final AlertDialog dialog = new AlertDialog(this);
			dialog.setTitle("提示").setIcon(R.drawable.common_tips).setMsg("您确定要删除选中的" + checked.size() + "个文件吗?")
					.setLeftBtnText("删除").setRightBtnText("取消").setLeftBtnListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							for (AttachManagerInfo info : checked) {
								// deleteDir receives folders as well as files.
								FileHelper.deleteDir(new File(FileDownloadActivity.getSavePath(), info.getName()));
							}
							// Removing the entries from infos before showCheck keeps the list in
							// step with the disk; showCheck then refreshes the adapter.
							infos.removeAll(checked);
							showCheck(false);
						}
					});
			break;
		case R.id.common_bottom_del_cancel:
			showCheck(false);
			break;
		}
	}
}
