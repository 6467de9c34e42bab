/*
 * Lists option maps in a dialog, each showing DOC_IDEAL_NAME; every map needs non-null
 * DOC_IDEAL_ID and DOC_IDEAL_NAME because getView calls toString on both. Tapping the text copies
 * the name into the given EditText and then calls the listener's ChangeDialogState. Rows whose id
 * is non-blank and not "0" get a delete icon that drops the row from the shown list and asks
 * CollborateClient.removeOption to delete it on a background thread.
 */
package com.bribetor.androidnma.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.activitypl.doc.DialogListItemClickListener;
import com.bribetor.androidnma.client.CollborateClient;
import com.bribetor.util.StringHelper;

import im.yixin.sdk.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DialogListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private EditText currentEdit;
	private List<Map<String,String>> list;
	private DialogListItemClickListener dialogListener;
	private Context mContext;


	public DialogListAdapter(Context context,
			List<Map<String,String>> list,DialogListItemClickListener dialogListener,
			EditText currentEdit) {
		this.mContext = context;
		this.inflater = LayoutInflater.from(context);
		this.list = list;
        this.currentEdit=currentEdit;
        this.dialogListener=dialogListener;
		
	
		
	}

	@Override
	public int getCount() {// 得到总的数据项数
		return list.size();
	}

	@Override
	public Object getItem(int position) {// 返回索引指定的数据项
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {// 返回索引指定数据项的id
		return position;
	}

	/**	
	 * 移除指定的项
	 * @param position
	 */
	public void remove(int position){
		// Changes the list in place without notifyDataSetChanged.
		list.remove(position);
	}
	
	
	/**
	 * 刷新数据源
	 * @param list
	 */
	public void refreashDateSourse(List<Map<String,String>> list) {
		// Replaces the list reference and redraws; the previous list object is left as it was.
		this.list = list;
		notifyDataSetChanged();
	}
	
	
	/**
	 * 获取数据
	 * @return list
	 */
	public List<Map<String,String>> getList() {
		// Also triggers a redraw before returning the current list.
		notifyDataSetChanged();
		return list;
	}
	

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		 // A new row is inflated on each call; convertView is not reused.
		 View mView = inflater.inflate(R.layout.app_collaborate_contextmunu_item, null);
		 String docIdealId = list.get(position).get("DOC_IDEAL_ID").toString();	
		 String docIdealName = list.get(position).get("DOC_IDEAL_NAME").toString();
		 ViewHolder holder = new ViewHolder();
		 holder.itemValue=(TextView)mView.findViewById(R.id.item_text);
		 holder.deleteItem=(ImageView)mView.findViewById(R.id.item_delete);
		 holder.itemValue.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					changeEditTextValue(position);
				}
			});
		 holder.deleteItem.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						int pos=position;
						final String optionId= list.get(position).get("DOC_IDEAL_ID").toString();
						// Builds a new list without this row rather than removing from the current
						// one, so a list the caller passed in keeps all its rows.
						List<Map<String,String>> removeList=new ArrayList<Map<String,String>>(); 
                        if(StringHelper.isNotBlank(optionId)){
                        	 for(int i=0;i<list.size();i++){
                        		 if(i!=position){
                        			 removeList.add(list.get(i)); 
                        		 } 
                        	 }
                        	 refreashDateSourse(removeList);
                        	// The server call runs off the UI thread; a failure is only printed,
                        	// and the row stays gone from the shown list.
                        	new Thread(){
                        		public void run(){
                            		CollborateClient client=new CollborateClient();
                            		try {
    									client.removeOption(optionId);
    								} catch (Exception e) {
    									e.printStackTrace();
    								}
                            		
                            	};
                        	}.start();
                        }
					}catch (Exception e) {
						e.printStackTrace();
					}
					
				}
			});
		 	holder.itemValue.setText(docIdealName);
		    if(StringUtil.isNotBlank(docIdealId)&&!docIdealId.equals("0")){
		    	holder.deleteItem.setVisibility(ImageView.VISIBLE);
		    }else{
		    	holder.deleteItem.setVisibility(ImageView.GONE);
		    }
		return mView;
	}
	
	
	/**
	 * 当点击一个后，借用接口函数对其他DialogListener进行操作改变状态
	 * @param position
	 */
	public void changeEditTextValue(int position){
		// A blank name leaves the text untouched, but the listener is called either way.
		String optionName=list.get(position).get("DOC_IDEAL_NAME").toString();
		if(StringUtil.isNotBlank(optionName)){
			currentEdit.setText(optionName);
		}
        dialogListener.ChangeDialogState();
		
	}
	
	
	 private class ViewHolder {
		TextView itemValue;
		ImageView deleteItem;
				
	}
}
