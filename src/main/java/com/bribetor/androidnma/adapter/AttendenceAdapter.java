/*
 * Shows attendance records, one row per map, with the sign date and four sign status strings. The
 * status strings are read from the keys M_SIGNESC_IN, M_SIGNESC_OUT, A_SIGNESC_IN and
 * A_SIGNESC_OUT. Each is coloured from its sixth character to its end: mission_list_process_undo
 * when the text contains "未签到", otherwise common_toast_blue_bg. The first five characters keep the
 * view's default colour.
 */
package com.bribetor.androidnma.adapter;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AttendenceAdapter extends BaseAdapter {
	private LayoutInflater layoutInflater;
	private List<Map<String, String>> list = new ArrayList<Map<String, String>>();

	/**
	 * The given list is stored as the adapter's data, so changes the caller makes to that list
	 * object appear on the next redraw.
	 */
	public AttendenceAdapter(Context context, List ls) {
		this.list = ls;
		this.layoutInflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int location) {
		return list.get(location);
	}

	/**
	 * Every row reports id 0, so ids cannot tell rows apart.
	 */
	public long getItemId(int position) {
		return 0;
	}

	public View getView(int location, View view, ViewGroup paret) {
		// convertView is replaced by a freshly inflated row on every call, so nothing from an
		// earlier row is reused.
		view = layoutInflater.inflate(R.layout.shake_to_sign_list_item_layout,
				null);
		TextView tvTime = (TextView) view
				.findViewById(R.id.shake_to_sign_list_item_disp_time);
		TextView tvState01 = (TextView) view
				.findViewById(R.id.shake_to_sign_list_item_state1);
		TextView tvState02 = (TextView) view
				.findViewById(R.id.shake_to_sign_list_item_state2);
		TextView tvState03 = (TextView) view
				.findViewById(R.id.shake_to_sign_list_item_state3);
		TextView tvState04 = (TextView) view
				.findViewById(R.id.shake_to_sign_list_item_state4);

		tvTime.setText(list.get(location).get("SIGN_DATE"));

		String str1 = list.get(location).get("M_SIGNESC_IN");
		String str2 = list.get(location).get("M_SIGNESC_OUT");
		String str3 = list.get(location).get("A_SIGNESC_IN");
		String str4 = list.get(location).get("A_SIGNESC_OUT");

		// Each map must hold all four status keys, and each value must be at least five characters
		// long because the span always starts at index 5. For a nine-character value, characters 5
		// to 8 get the colour.
		SpannableStringBuilder setStr1 = new SpannableStringBuilder(str1);
		SpannableStringBuilder setStr2 = new SpannableStringBuilder(str2);
		SpannableStringBuilder setStr3 = new SpannableStringBuilder(str3);
		SpannableStringBuilder setStr4 = new SpannableStringBuilder(str4);
		// The same contains test and colouring repeat below for the other three status strings,
		// each into its own TextView.
		if (str1.contains("未签到")) {
			setStr1.setSpan(new ForegroundColorSpan(layoutInflater.getContext()
					.getResources()
					.getColor(R.color.mission_list_process_undo)), 5,
					str1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			setStr1.setSpan(new ForegroundColorSpan(layoutInflater.getContext()
					.getResources().getColor(R.color.common_toast_blue_bg)), 5,
					str1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		tvState01.setText(setStr1);

		if (str2.contains("未签到")) {
			setStr2.setSpan(new ForegroundColorSpan(layoutInflater.getContext()
					.getResources()
					.getColor(R.color.mission_list_process_undo)), 5,
					str2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			setStr2.setSpan(new ForegroundColorSpan(layoutInflater.getContext()
					.getResources().getColor(R.color.common_toast_blue_bg)), 5,
					str2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		tvState02.setText(setStr2);

		if (str3.contains("未签到")) {
			setStr3.setSpan(new ForegroundColorSpan(layoutInflater.getContext()
					.getResources()
					.getColor(R.color.mission_list_process_undo)), 5,
					str3.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			setStr3.setSpan(new ForegroundColorSpan(layoutInflater.getContext()
					.getResources().getColor(R.color.common_toast_blue_bg)), 5,
					str3.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		tvState03.setText(setStr3);

		if (str4.contains("未签到")) {
			setStr4.setSpan(new ForegroundColorSpan(layoutInflater.getContext()
					.getResources()
					.getColor(R.color.mission_list_process_undo)), 5,
					str4.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			setStr4.setSpan(new ForegroundColorSpan(layoutInflater.getContext()
					.getResources().getColor(R.color.common_toast_blue_bg)), 5,
					str4.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		tvState04.setText(setStr4);

		return view;
	}

}
