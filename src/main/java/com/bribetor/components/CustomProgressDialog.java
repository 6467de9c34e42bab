/*
 * Dialogs are built only through the static show and horizontalShow methods, which differ only in
 * layout and all go through create(). create sets the title, the message and the back-key rule,
 * turns off outside-touch cancelling and shows the dialog before returning it. onStart starts an
 * endless one-second spin of the icon, and onStop clears it, so the animation runs only while the
 * dialog is shown.
 */
package com.bribetor.components;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.R;

/**
 * 加载提示框: 一个转动的图标加一行提示文字。
 * show() 用竖排布局 dialog_vartical, horizontalShow() 用横排布局 dialog_horizontal;
 * 最后一个参数表示能否用返回键取消。
 */
public class CustomProgressDialog extends Dialog {

	private ImageView mLoadingView;
	private TextView mMessageView;

	/**
	 * Private, so every instance comes from create() and is already showing when returned.
	 */
	private CustomProgressDialog(Context context, int layoutResId) {
		super(context, R.style.CustomProgressDialog);
		View view = LayoutInflater.from(context).inflate(layoutResId, null);
		mLoadingView = (ImageView) view.findViewById(R.id.img);
		// Both layouts must contain an ImageView with id img and a TextView with
		// android.R.id.message, or these lookups return null and later calls fail.
		mMessageView = (TextView) view.findViewById(android.R.id.message);
		setContentView(view);
	}

	public static CustomProgressDialog show(Context context, CharSequence title, CharSequence message) {
		// The short form uses the vertical layout and cannot be cancelled with back.
		return show(context, title, message, false);
	}

	public static CustomProgressDialog show(Context context, CharSequence title, CharSequence message,
			boolean cancelable) {
		return create(context, R.layout.dialog_vartical, title, message, cancelable);
	}

	public static CustomProgressDialog horizontalShow(Context context, CharSequence title, CharSequence message,
			boolean cancelable) {
		return create(context, R.layout.dialog_horizontal, title, message, cancelable);
	}

	private static CustomProgressDialog create(Context context, int layoutResId, CharSequence title,
			CharSequence message, boolean cancelable) {
		CustomProgressDialog dialog = new CustomProgressDialog(context, layoutResId);
		// 标题栏不显示, 标题只留给无障碍服务
		dialog.setTitle(title);
		dialog.mMessageView.setText(message);
		dialog.setCancelable(cancelable);
		// An outside touch never closes the loading dialog, whatever cancelable is.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		return dialog;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// 图标绕中心一直转, 每圈一秒
		RotateAnimation rotate = new RotateAnimation(0, 360,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotate.setDuration(1000);
		rotate.setRepeatCount(Animation.INFINITE);
		// A linear interpolator keeps the speed even, so there is no slow-down at each 360-degree
		// join.
		rotate.setInterpolator(new LinearInterpolator());
		mLoadingView.startAnimation(rotate);
	}

	@Override
	protected void onStop() {
		// Clearing the animation when the dialog stops keeps a hidden dialog from animating;
		// onStart starts a fresh one on the next show.
		mLoadingView.clearAnimation();
		super.onStop();
	}
}
