/*
 * A TextWatcher that trims an EditText to maxLength characters: afterTextChanged deletes the
 * excess, moves the cursor to the end and shows a toast through the hosting BaseActivity.
 */
package com.bribetor.androidnma.activitypl.collaborate;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.util.Constants;

/**
 * 限制输入框的字数: 超过 maxLength 个字时截去多出的部分并提示。
 */
public class CheckEditText implements TextWatcher {
	private int maxLength;
	private EditText editText;
	private Activity activity;

	public CheckEditText(int maxLength, EditText editText, Activity activity) {
		this.maxLength = maxLength;
		this.editText = editText;
		this.activity = activity;
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	public void afterTextChanged(Editable s) {
		// Pasting 12 characters with maxLength 10 keeps the first 10. The deletion fires this
		// watcher again, and that second pass sees exactly maxLength and stops. The activity must
		// be a BaseActivity or the cast fails.
		if (s.length() > maxLength) {
			s.delete(maxLength, s.length());
			editText.setSelection(s.length());
			((BaseActivity) activity).showToast(activity, "最多输入" + maxLength + "个字!", Constants.TOAST_TYPE.INFO, 0);
		}
	}
}
