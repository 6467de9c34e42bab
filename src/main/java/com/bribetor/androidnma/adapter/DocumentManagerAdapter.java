/*
 * Binds DocumentManagerListInfo records to rows that show a type icon, a name, a detail line and
 * an optional checkbox, and keeps each record's checked flag in step with its checkbox. getView
 * reads ifShow and ifChecked from the record on each bind. The checkbox listener writes the flag
 * back into the same list, and checkAll and reverse change the flags in bulk. The list passed to
 * the constructor is therefore state shared between the caller and the rows.
 */
package com.bribetor.androidnma.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.domain.DocumentManagerListInfo;
import com.bribetor.util.AndroidHelper;

import java.util.ArrayList;

public class DocumentManagerAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<DocumentManagerListInfo> dmlInfos;
	private LayoutInflater inflater ;
	
	public DocumentManagerAdapter(Context context, ArrayList<DocumentManagerListInfo> dmlInfos) {
		this.context = context;
		this.dmlInfos = dmlInfos;
		inflater=LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return dmlInfos.size();
	}

	@Override
	public DocumentManagerListInfo getItem(int position) {
		return dmlInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call and convertView is ignored. So no listener from an
		// earlier bind is attached when the checkbox state is set below.
		View view = inflater.inflate(R.layout.info_document_manager_list_item, null);
		DocumentManagerListInfo mdli = dmlInfos.get(position);
		ImageView picImageView = (ImageView) view.findViewById(R.id.info_document_manager_listitem_pic);
		TextView titleTextView = (TextView) view.findViewById(R.id.info_document_manager_listitem_title);
		TextView contentTextView = (TextView) view.findViewById(R.id.info_document_manager_listitem_content);
		final CheckBox checkBox = (CheckBox) view.findViewById(R.id.info_document_manager_listitem_checkbox);
		
		picImageView.setBackgroundResource(AndroidHelper.getTypePicDocument(mdli.getExtension()));
		titleTextView.setText(mdli.getName());
		// Folder entries show realSize as given. Other entries need realSize to parse as a long
		// byte count, or parseLong throws.
		if(mdli.getExtension().equals("folder")){
			contentTextView.setText(mdli.getRealSize());
		}else{
			contentTextView.setText("创建人："+mdli.getUserName()+"  |  文档大小："+getShowFileSize(Long.parseLong(mdli.getRealSize())));
		}
		
		if(mdli.getIfShow()){
			checkBox.setVisibility(View.VISIBLE);
			if(mdli.getIfChecked()){
				checkBox.setChecked(true);
			}else{
				checkBox.setChecked(false);
			}
			
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Writes back by the row's position, so the flag survives the row being
					// rebuilt on the next bind.
					dmlInfos.get(position).setIfChecked(isChecked);
				}
			});
		}else{
			checkBox.setVisibility(View.GONE);
			// Hidden rows always show unchecked, but the record's own flag is left as it was.
			checkBox.setChecked(false);
		}
		return view;
	}

	/**
	 * Uses integer division and drops the remainder: 1023 gives 1023B, 1536 gives 1KB and 2621440
	 * gives 2MB.
	 */
	private String getShowFileSize(long size){
		return size<1024?size+"B":(size<1024*1024?size/1024+"KB":(size/(1024*1024)+"MB"));
	}
	
	/**
	 * Changes only the model; checkboxes show the new state once the adapter is refreshed and
	 * getView runs again.
	 */
	public void checkAll() {
		for(DocumentManagerListInfo dmli:dmlInfos){
			dmli.setIfChecked(true);
		}
	}

	/**
	 * Flips each flag on its own, so checked, unchecked, checked becomes unchecked, checked,
	 * unchecked.
	 */
	public void reverse() {
		for(DocumentManagerListInfo dmli:dmlInfos){
			dmli.setIfChecked(!dmli.getIfChecked());
		}
	}
}
