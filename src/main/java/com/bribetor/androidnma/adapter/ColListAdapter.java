/*
 * Binds a list of collaboration documents, where each row is a string map read by fixed keys, into
 * rows showing title, user, time, number and a level colour. Tapping a row opens it only when its
 * DOC_EXT is "frm"; other rows show a toast telling the user to use the PC. The open() step picks
 * a deal screen, started for a result, or a read-only view screen, based on docType. The context
 * passed in must be an Activity, because open() casts it to start those screens.
 */
package com.bribetor.androidnma.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.activitypl.collaborate.CollborateDealActivity;
import com.bribetor.androidnma.activitypl.collaborate.CollborateViewActivity;
import com.bribetor.util.Constants;

import java.util.List;
import java.util.Map;

public class ColListAdapter extends BaseAdapter{
	private Context context;
	private LayoutInflater layoutInflater;
	/**
	 * Each map is read by the keys DOC_TITLE, DOC_USER, CREATE_TIME, COLLABORATE_DOC_NO,
	 * COLLABORATE_LEVEL, DOC_EXT, DOC_ID and TASK_ID.
	 */
	private List<Map<String, String>> mColList;
	/**
	 * docType is compared with Constants.DOC_TYPE_PADDING both to pick the target activity and to
	 * pick the toast wording.
	 */
	private String docKind,docType;//单据类型，收发文管或待办已办类型
    private String collborateTitle;
    /**
     * A new Intent is assigned on every open(), so this field only keeps the last one built.
     */
    private Intent intent;
    
    /**
     * Caches the row's child views and is stored as the row's tag, so a recycled row skips the
     * findViewById lookups.
     */
    public class Holder{
    	private TextView titleView;
    	private TextView contentView;
    	private TextView descView;
    	private TextView levelView;
    	private TextView noView;
    	private View	view;
    }
    
	public ColListAdapter(Context context, List<Map<String, String>> ls,String docKind,String docType,String collborateTitle) {
		this.context = context;
		this.mColList = ls;
		this.docKind = docKind;
		this.docType = docType;
		this.collborateTitle=collborateTitle;
		layoutInflater = LayoutInflater.from(context);
	}
	@Override
	public int getCount() {
		return mColList.size();
	}

	@Override
	public Map<String, String> getItem(int position) {
		return mColList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The list position doubles as the id, so ids change when the list is reordered.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		Holder holder;
		// A null convertView means no recycled row is available, so the layout is inflated and its
		// holder built once.
		if (convertView == null) {
			holder = new Holder();
			convertView = layoutInflater.inflate(R.layout.app_col_adapter_list_item_simple_icon, null);
			holder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
			holder.contentView = (TextView) convertView.findViewById(R.id.tv_content);
			holder.descView = (TextView) convertView.findViewById(R.id.tv_desc);
			holder.levelView = (TextView) convertView.findViewById(R.id.tv_level);
			holder.noView = (TextView) convertView.findViewById(R.id.tv_no);//序号
			holder.view = convertView;
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		holder.titleView.setText(mColList.get(position).get("DOC_TITLE"));
		holder.contentView.setText(mColList.get(position).get("DOC_USER"));
		holder.descView.setText(mColList.get(position).get("CREATE_TIME"));
		holder.noView.setText(mColList.get(position).get("COLLABORATE_DOC_NO"));
		
		// COLLABORATE_LEVEL must be present in every row, since equals is called on it; only the
		// three literal levels set a background, and any other value leaves the background as it
		// was.
		if(mColList.get(position).get("COLLABORATE_LEVEL").equals("普通")){
			holder.levelView.setBackgroundResource(R.drawable.app_col_level_p);//普通底色
		}else if(mColList.get(position).get("COLLABORATE_LEVEL").equals("紧急")){
			holder.levelView.setBackgroundResource(R.drawable.app_col_level_j);//紧急底色
		}else if(mColList.get(position).get("COLLABORATE_LEVEL").equals("特急")){
			holder.levelView.setBackgroundResource(R.drawable.app_col_level_t);//特急底色
		}
		
		// The listener is replaced on every bind so that it captures the current position rather
		// than the position the recycled view last showed.
		holder.view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Map m = mColList.get(position);
				// Putting the literal first means a row with no DOC_EXT is treated as not a form
				// and gets the toast.
				if ("frm".equals(m.get("DOC_EXT"))) {
					String docId = (String) m.get("DOC_ID");
					String taskId = (String) m.get("TASK_ID");
					String docTitle = (String) m.get("DOC_TITLE");
					open(docId,taskId,docTitle);
					
				}else{
					 if(docType.equals(Constants.DOC_TYPE_PADDING)){
						Toast.makeText(context, "该审批不是表单格式,请从PC端办理", Toast.LENGTH_LONG).show();
				    }else{
					    Toast.makeText(context, "该审批不是表单格式,请从PC端查看", Toast.LENGTH_LONG).show();
				    }
				}
			}
			
		});
		return convertView;
	}
	
	/**
	 * Copies the row ids plus the adapter's docKind, docType and title into extras for the target
	 * activity.
	 */
	private void open(String docId,String taskId,String docTitle) {
		intent = new Intent();
		intent.putExtra("taskId",taskId);
		intent.putExtra("docId", docId);
		intent.putExtra("docKind", docKind);
		intent.putExtra("docType", docType);
		intent.putExtra("docTitle", docTitle);
		intent.putExtra("TEM_TYPE_NAME",collborateTitle);
		if(docType.equals(Constants.DOC_TYPE_PADDING)){
			// Deal screens use request code 1, so the hosting Activity gets the result in its
			// onActivityResult.
			intent.setClass(context, CollborateDealActivity.class);
			((Activity)context).startActivityForResult(intent,1);
			
		}else{
			intent.setClass(context, CollborateViewActivity.class);
			((Activity)context).startActivity(intent);		
		}
	}
}
