/*
 * Lists attachment entries, showing for each an icon chosen by extension, its name, a size line
 * and an optional checkbox. The checkbox state lives on the AttachManagerInfo items themselves.
 * getView reads ifShow and ifChecked from the item at each position, the checkbox listener writes
 * changes back, and checkAll and reverse flip the same flags for every item.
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
import com.bribetor.androidnma.domain.AttachManagerInfo;
import com.bribetor.util.AndroidHelper;

import java.util.ArrayList;

public class AttachManagerAdapter extends BaseAdapter {

	private Context context ;

	private LayoutInflater inflater;

	private ArrayList<AttachManagerInfo> dmlInfos;
	

	public AttachManagerAdapter(Context context,
			ArrayList<AttachManagerInfo> dmlInfos) {
		super();
		this.context = context;
		this.dmlInfos = dmlInfos;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return dmlInfos.size();
	}

	@Override
	public AttachManagerInfo getItem(int position) {
		return dmlInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is ignored, so no state carries over
		// from a recycled row.
		View view = inflater.inflate(R.layout.mine_download_center_list_item,null);
		AttachManagerInfo mdli=dmlInfos.get(position);
		final int pos=position;
		ImageView picImageView = (ImageView) view.findViewById(R.id.info_document_manager_listitem_pic);
		TextView titleTextView = (TextView) view.findViewById(R.id.info_document_manager_listitem_title);
		TextView contentTextView = (TextView) view.findViewById(R.id.info_document_manager_listitem_content);
		final CheckBox checkBox=(CheckBox) view.findViewById(R.id.info_document_manager_listitem_checkbox);
		picImageView.setBackgroundResource(AndroidHelper.getTypePicDocument(mdli.getExtension()));
		titleTextView.setText(mdli.getName());
		// For files the real size must parse as a long, or Long.parseLong throws
		// NumberFormatException. Entries with extension "folder" show the size text unchanged.
		if(!mdli.getExtension().equals("folder")){
			contentTextView.setText("文档大小："+getShowFileSize(Long.parseLong(mdli.getRealSize())));
		}else{
			contentTextView.setText(mdli.getRealSize());
		}
		if(mdli.getIfShow()){
			checkBox.setVisibility(View.VISIBLE);
			// The checked state is set before the listener is attached, so this initial setChecked
			// does not write back into the item.
			if(mdli.getIfChecked()==true){
				checkBox.setChecked(true);				
			}else {
				checkBox.setChecked(false);
			}
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){  
		        @Override  
		        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {  
		        	dmlInfos.get(pos).setIfChecked(isChecked);
		        }  
		    });    
		}else {
			checkBox.setVisibility(View.GONE);
			checkBox.setChecked(false);
		}
		
		return view;
	}
	/**
	 * Uses integer division and 1024-based units, so fractions are cut off: 1536 gives "1KB" and
	 * 5000000 gives "4MB".
	 */
	private String getShowFileSize(long size) {
		if(size < 1024) {
			return size + "B";
		} else if(size < 1024 * 1024) {
			return (size / 1024) + "KB";
		} else {
			return (size / (1024 * 1024)) + "MB";
		}
	}
	/**
	 * Only the items' flags change; visible rows show the new state once the list redraws them
	 * through getView.
	 */
	public void checkAll() {
		for(AttachManagerInfo dmli : dmlInfos) {
			dmli.setIfChecked(true);
		}
	}
	
	public void reverse() {
		for(AttachManagerInfo dmli : dmlInfos) {
			dmli.setIfChecked(!dmli.getIfChecked());
		}
	}
}
