/*
 * Builds form widgets at runtime from field maps and lets date buttons pick a date through a
 * dialog. setDynamicWidget reads a field's ID, NAME, VALUE, RIGHT and TYPE and adds a label to the
 * given layout. It then adds an input, a date button or a spinner, tags that widget with the field
 * ID and records it in widgetList. A date button stores itself in tmpBtn before calling
 * showDialog. onCreateDialog then seeds the picker from that button's text and writes the chosen
 * value back to it.
 */
package com.bribetor.androidnma.activitypl.collaborate;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.util.StringHelper;
import com.bribetor.util.TimeHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class CollborateCommon extends BaseActivity {
	
	private List<Map<String,String>> ls;
	
	public final String WIDGET_TYPE_TEXT = "text";
	public final String WIDGET_TYPE_INPUT = "input";
	public final String WIDGET_TYPE_TEXTAREA = "textarea";
	public final String WIDGET_TYPE_DATE = "date";
	public final String WIDGET_TYPE_SELECT = "select";
	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog.
	 */
	public final int DATE_TYPE_DATE = 0;
	public final int DATE_TYPE_TIME = 1;
	
	/**
	 * Calendar that seeds the picker, reused from one dialog creation to the next.
	 */
	private Calendar c;
	// 最后一次点击的时间按钮
	private Button tmpBtn;
	
	/**
	 * Every input, date button and spinner created here, in creation order. Label TextViews and
	 * text-type fields are not added.
	 */
	private List<View> widgetList = new ArrayList<View>();
	
	/**
	 * 设置动态节点
	 */
	void setDynamicWidget(Map<String,String> m, Context context, LinearLayout docLayout) {
		String id = m.get("ID");
		String name = m.get("NAME");
		String value = m.get("VALUE");
		String right = m.get("RIGHT");
		String type = m.get("TYPE");
		// RIGHT and TYPE must be non-null because equals is called on them. READONLY disables the
		// widget, HIDDEN hides both label and widget, and any other value leaves it editable and
		// shown.
		boolean readonly = right.equals("READONLY");
		boolean visible = right.equals("HIDDEN");
		/**
		 * 标签
		 */
		TextView nameTv = new TextView(context);
		nameTv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		nameTv.setTextAppearance(context, android.R.style.TextAppearance_Medium);
		nameTv.setTextColor(context.getResources().getColor(R.color.edit_label));
		nameTv.setText(name);
		if(visible){
			nameTv.setVisibility(View.GONE);
		}
		docLayout.addView(nameTv,LP_FW);
		
		/**
		 * 组件
		 */
		if(type.equals(WIDGET_TYPE_TEXT)){
			
		}else if(type.equals(WIDGET_TYPE_INPUT)||type.equals(WIDGET_TYPE_TEXTAREA)){
			// A text field gets only its label. Input and textarea both become an EditText, and
			// textarea only adds a three-line minimum height.
			final EditText inputET = new EditText(context);
			// The tag carries the field ID, linking the widget to its field.
			inputET.setTag(id);
			inputET.setEnabled(!readonly);
			if(!StringHelper.isBlank(value)){
				inputET.setText(value);
			}
			if(type.equals(WIDGET_TYPE_TEXTAREA)){
				inputET.setMinLines(3);
			}
			if(visible){
				inputET.setVisibility(View.GONE);
			}
			docLayout.addView(inputET,LP_FW);
			widgetList.add(inputET);
		}else if(type.equals(WIDGET_TYPE_DATE)){
			final Button btn = new Button(context);
			btn.setTag(id);
			btn.setEnabled(!readonly);
			btn.setBackgroundResource(R.drawable.bg_calendar_date);
			if(!StringHelper.isBlank(value)){
				btn.setText(value);
			}
			btn.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Records which button opened the picker, since the dialog callback writes to
					// tmpBtn rather than to a fixed button.
					tmpBtn = btn;
					showDialog(DATE_TYPE_DATE);
				}
			});
			if(visible){
				btn.setVisibility(View.GONE);
			}
			docLayout.addView(btn,LP_FW);
			widgetList.add(btn);
		}else if(type.equals(WIDGET_TYPE_SELECT)){
			final Spinner sel = new Spinner(context);
			sel.setTag(id);
			sel.setEnabled(!readonly);
			// VALUE is a comma-separated option list, so "A,B,C" gives three items. Unlike the
			// other types it is not checked for blank here, so it must be non-null.
			ArrayAdapter<String> adapter =new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,value.split(",")){};
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sel.setAdapter(adapter);
			if(visible){
				sel.setVisibility(View.GONE);
			}
			docLayout.addView(sel,LP_FW);
			widgetList.add(sel);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// With no previous calendar or an empty button text, the picker starts at the current
		// time. Otherwise it starts at the date parsed from the button text.
		if(c==null || StringHelper.isBlank(tmpBtn.getText().toString())){
			// 得到当前时间
			c = Calendar.getInstance();
		}else{
			c.setTime(TimeHelper.parseDate(tmpBtn.getText().toString()));
		}
		switch (id) {
		// 设置你想实现的时间按钮点击事件
			case DATE_TYPE_DATE: {
				dialog = new DatePickerDialog(this,new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,int monthOfYear, int dayOfMonth) {
						String month = "";
						// DatePicker months are zero-based, so monthOfYear is shifted by one and
						// zero-padded: 8 becomes "09" and 9 becomes "10". For example, month 0 and
						// day 5 produce the suffix "-01-05".
						if(monthOfYear<9){
							month = "0"+(monthOfYear+1);
						}else{
							month = String.valueOf(monthOfYear+1);
						}
						String day = "";
						if(dayOfMonth<10){
							day = "0"+dayOfMonth;
						}else{
							day = String.valueOf(dayOfMonth);
						}
						tmpBtn.setText(year + "-" + month + "-"+day);
					}
				}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
				break;
			}
			case DATE_TYPE_TIME: {
				dialog = new TimePickerDialog(this,new TimePickerDialog.OnTimeSetListener() {
	                @Override
	                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
	                	String hour;
	        			String min;
	        			// Hour and minute are zero-padded to two digits, so 9 and 5 become
	        			// "09:05".
	        			if(hourOfDay<10){
	        				hour = "0"+hourOfDay;
	        			}else{
	        				hour = String.valueOf(hourOfDay);
	        			}
	        			if(minute<10){
	        				min = "0"+minute;
	        			}else{
	        				min = String.valueOf(minute);
	        			}
	        			tmpBtn.setText(hour + ":" + min);
	        			c.setTime(TimeHelper.convertToTime2(tmpBtn.getText()+" "+hour + ":" + min));
	                }
	            }, c.get(Calendar.HOUR_OF_DAY),c.get(Calendar.MINUTE), false);
				break;
			}
		}
		return dialog;
	}
}
