/*
 * Adapter for a list of mission progress entries, each a MissionInEvidence showing name, time, a
 * colored state text, an optional location and a description. Every call to getView inflates a
 * fresh row, so no visibility or listener from an earlier row carries over. When an entry has
 * attachments, tapping its icon opens a dialog. The dialog's file container is filled by the
 * AttachAddInterface passed to the constructor, using FileInfo objects built from the entry's
 * attachment maps.
 */
package com.bribetor.androidnma.adapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.activitypl.mission.AttachAddInterface;
import com.bribetor.androidnma.domain.FileInfo;
import com.bribetor.androidnma.domain.MissionInEvidence;
import com.bribetor.util.StringHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MissionInEvidenceAdapter extends BaseAdapter{

	private ArrayList<MissionInEvidence> mList;
	private LayoutInflater inflater;
	private Context mContext;
	private AlertDialog.Builder builder;
	private AlertDialog dialog;
	private AttachAddInterface mAddInterface;
	
	/**
	 * 任务情况列表，列表项实体
	 * @param context
	 * @param list
	 */
	public MissionInEvidenceAdapter(Context context, ArrayList<MissionInEvidence> list, AttachAddInterface addInterface){
		mContext = context;
		mList = list;
		// The callback is kept for the life of the adapter and is called each time an attachment
		// dialog is opened.
		mAddInterface = addInterface;
		inflater = LayoutInflater.from(context);
	}
	
	public int getCount() {
		return mList.size();
	}

	public MissionInEvidence getItem(int position) {
		return mList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * No convertView recycling happens here, so each visible row costs a full inflate and a round
	 * of findViewById lookups.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		final MissionInEvidence evidence = mList.get(position);
		final int pos = position;
		Holder holder = new Holder();
		convertView = inflater.inflate(R.layout.mission_in_evidence_list_item, null);
		holder.nameTextView = (TextView)convertView.findViewById(R.id.mission_in_evidence_item_user_name);
		holder.timeTextView = (TextView)convertView.findViewById(R.id.mission_in_evidence_item_create_time);
		holder.percentTextView = (TextView)convertView.findViewById(R.id.mission_in_evidence_item_percentage);
		holder.locateTextView = (TextView)convertView.findViewById(R.id.mission_in_evidence_item_locate);
		holder.describeTextView = (TextView)convertView.findViewById(R.id.mission_in_evidence_item_describe);
		holder.attachImageView = (ImageView)convertView.findViewById(R.id.mission_in_evidence_item_attach);
		holder.view = convertView;
		
		holder.nameTextView.setText(evidence.getName());
		holder.timeTextView.setText(evidence.getTime());
		// The percent text is both colored and filled by setStateColor, so its value must be one
		// of the state strings matched there to get a color.
		setStateColor(holder.percentTextView, evidence.getPercent());
		// The location view is made visible only for a non-blank location; otherwise it keeps
		// whatever visibility the layout declares.
		if(StringHelper.isNotBlank(evidence.getLocate())){
			holder.locateTextView.setText(evidence.getLocate());
			holder.locateTextView.setVisibility(View.VISIBLE);
		}
		holder.describeTextView.setText(evidence.getDescribe());
		// The attachment icon and its listener are set only when the list is non-null and has at
		// least one item.
		if(evidence.getList() != null && evidence.getList().size() > 0){
			holder.attachImageView.setVisibility(View.VISIBLE);
			holder.attachImageView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					Dialog dialog = new Dialog(mContext, R.style.dialog);
					View view = inflater.inflate(R.layout.mission_in_evidence_list_item_attach, null);
					LinearLayout attachFileLL = (LinearLayout) view.findViewById(R.id.mission_in_evidence_list_item_attach_file);
					
					// The attachment maps are read from mList at tap time through the captured
					// position, not from the evidence object bound when the row was built.
					List<Map<String, String>> ls = mList.get(pos).getList();
					
					List<FileInfo> fileList = new ArrayList<FileInfo>();
					
					// Each map is copied key by key into a FileInfo; for example, a list of two
					// maps yields two FileInfo objects in the same order, and a missing key leaves
					// that field null.
					for (int i = 0, j = ls.size(); i < j; i++) {
						FileInfo fi = new FileInfo();
						fi.setFileId(ls.get(i).get("MISSION_FILE_ID"));
						fi.setFileName(ls.get(i).get("MISSION_FILE_TITLE"));
						fi.setFileSize(ls.get(i).get("MISSION_FILE_SIZE"));
						fi.setFileType(ls.get(i).get("MISSION_FILE_TYPE"));
						fileList.add(fi);
					}
					// The interface fills attachFileLL before the view becomes the dialog content,
					// so the dialog appears with its file rows already in place.
					mAddInterface.attachAdd(fileList, attachFileLL);
					dialog.setContentView(view);
					dialog.setCancelable(true);
					dialog.setCanceledOnTouchOutside(true);
					dialog.show();			
										
				}
			});
		}	
		return holder.view;
	}
	
	public class Holder{
		private TextView nameTextView;
		private TextView timeTextView;
		private TextView percentTextView;
		private TextView locateTextView;
		private TextView describeTextView;
		private ImageView attachImageView;
		private View view;
	}
	
	/**
	 * 根据任务状态作颜色处理
	 * @param tv 任务状态文本框
	 * @param state 任务状态
	 */
	private void setStateColor(TextView tv, String state){
		// A null state throws at equals. A state matching none of the four strings keeps the
		// TextView's existing color but still has its text set.
		if(state.equals("未开始") || state.equals("未通过")){
			tv.setTextColor(mContext.getResources().getColor(R.color.mission_list_state_unpass));
		}else if(state.equals("已完成")){
			tv.setTextColor(mContext.getResources().getColor(R.color.mission_list_process_finished));
		}else if(state.equals("进行中")){
			tv.setTextColor(mContext.getResources().getColor(R.color.mission_list_state_doing));
		}
		tv.setText(state);
	}
	

}
