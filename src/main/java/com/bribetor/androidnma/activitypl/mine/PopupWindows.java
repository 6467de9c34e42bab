/*
 * Bottom popup for adding a picture. The constructor inflates the layout, wires the three buttons
 * and shows itself at the bottom of the screen, attached to parent's window. Camera and photo
 * clicks call the host BaseActivity's camera() or photoWall().
 */
package com.bribetor.androidnma.activitypl.mine;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;

/**
 * 添加图片的弹出框 (屏幕底部): 拍照、从相册中选择、取消。拍照和选图由打开它的页面 camera() / photoWall() 完成
 */
public class PopupWindows extends PopupWindow implements View.OnClickListener {

	private BaseActivity mActivity;

	public PopupWindows(Context mContext, View parent) {
		super(View.inflate(mContext, R.layout.item_popupwindows, null), LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, true);
		// The context must be a BaseActivity; any other context fails this cast with a
		// ClassCastException.
		mActivity = (BaseActivity) mContext;
		// A transparent background drawable together with setOutsideTouchable lets a tap outside
		// the popup close it.
		setBackgroundDrawable(new ColorDrawable(0));
		setOutsideTouchable(true);
		getContentView().findViewById(R.id.item_popupwindows_camera).setOnClickListener(this);
		getContentView().findViewById(R.id.item_popupwindows_Photo).setOnClickListener(this);
		getContentView().findViewById(R.id.item_popupwindows_cancel).setOnClickListener(this);
		showAtLocation(parent, Gravity.BOTTOM, 0, 0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.item_popupwindows_camera:
			mActivity.camera();
			break;
		case R.id.item_popupwindows_Photo:
			mActivity.photoWall();
			break;
		default:
			break;
		}
		// Every click, cancel included, closes the popup after any delegated call.
		dismiss();
	}
}
