/*
 * Shows a short coloured text bar inside a chosen ViewGroup of an activity, and removes it after a
 * delay, when tapped, or on request. makeText builds an instance, and setDuration can override the
 * style's duration. show then inserts a TextView and posts the hide runnable on a main-looper
 * Handler. hide cancels that post, detaches the view and drops the instance from the static
 * SHOWING list. cancelAllCroutons walks that list to clear every bar still on screen.
 */
package com.bribetor.components.crouton;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 界面内的短提示条: 一条带颜色的文字, 显示在指定的 ViewGroup 里(通常是出错的输入框所在的
 * 布局), 到时间后自动移除。
 * 用法: Crouton.makeText(activity, "内容不能为空!", Style.ALERT, R.id.xxx_fl).setDuration(1000).show();
 */
public class Crouton {

	/**
	 * Bound to the main looper, so the delayed hide runs on the UI thread, where views may be
	 * removed.
	 */
	private static final Handler HANDLER = new Handler(Looper.getMainLooper());
	// 正在显示的提示条
	private static final List<Crouton> SHOWING = new ArrayList<Crouton>();

	private final Activity mActivity;
	private final CharSequence mText;
	private final Style mStyle;
	private final int mViewGroupResId;
	private int mDuration;
	private TextView mView;

	/**
	 * One runnable per instance, so hide cancels exactly the post that this instance's show made.
	 */
	private final Runnable mHideRunnable = new Runnable() {
		public void run() {
			hide();
		}
	};

	private Crouton(Activity activity, CharSequence text, Style style, int viewGroupResId) {
		mActivity = activity;
		mText = text;
		// A null style falls back to INFO, so mStyle is never null in the code below.
		mStyle = style == null ? Style.INFO : style;
		mViewGroupResId = viewGroupResId;
		mDuration = mStyle.duration;
	}

	/**
	 * @param viewGroupResId 提示条放进去的 ViewGroup 的 id; 找不到时放在界面顶部
	 */
	public static Crouton makeText(Activity activity, CharSequence text, Style style, int viewGroupResId) {
		return new Crouton(activity, text, style, viewGroupResId);
	}

	/** 显示时长(毫秒) */
	public Crouton setDuration(int duration) {
		mDuration = duration;
		return this;
	}

	public void show() {
		// An instance shows at most one bar at a time: calling show again while mView is set does
		// nothing. An activity that is finishing gets no bar.
		if (mView != null || mActivity.isFinishing()) {
			return;
		}
		ViewGroup parent = null;
		View found = mActivity.findViewById(mViewGroupResId);
		// AdapterView 不能直接加子 View
		if (found instanceof ViewGroup && !(found instanceof AdapterView)) {
			parent = (ViewGroup) found;
		} else {
			// Used when the id is missing, is not a ViewGroup, or is an AdapterView: the
			// activity's content frame.
			parent = (ViewGroup) mActivity.findViewById(android.R.id.content);
		}
		if (parent == null) {
			return;
		}
		mView = new TextView(mActivity);
		mView.setText(mText);
		mView.setTextColor(mStyle.textColor);
		mView.setBackgroundColor(mStyle.backgroundColor);
		mView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		mView.setGravity(Gravity.CENTER);
		// Converts 8dp to pixels. For example, at density 2.0 the padding is 16px on each side.
		int pad = (int) (8 * mActivity.getResources().getDisplayMetrics().density);
		mView.setPadding(pad, pad, pad, pad);
		// 点一下提示条就收起
		mView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hide();
			}
		});

		if (parent instanceof FrameLayout) {
			// 叠在内容上面, 靠顶部
			parent.addView(mView, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
		} else if (parent instanceof RelativeLayout) {
			parent.addView(mView, new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		} else {
			// LinearLayout 等: 放在最前面
			parent.addView(mView, 0, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		SHOWING.add(this);
		// The duration is read here, so setDuration only has an effect when called before show.
		HANDLER.postDelayed(mHideRunnable, mDuration);
	}

	/** 立即移除提示条 */
	public void hide() {
		HANDLER.removeCallbacks(mHideRunnable);
		// After a first hide, mView is null, so a second call from a tap, the timer or
		// cancelAllCroutons does nothing here.
		if (mView != null && mView.getParent() instanceof ViewGroup) {
			((ViewGroup) mView.getParent()).removeView(mView);
		}
		// Clearing mView lets the same instance be shown again later.
		mView = null;
		SHOWING.remove(this);
	}

	/** 移除所有正在显示的提示条(界面销毁时调用) */
	public static void cancelAllCroutons() {
		// Iterates over a copy because each hide removes its instance from SHOWING during the
		// loop.
		for (Crouton crouton : new ArrayList<Crouton>(SHOWING)) {
			crouton.hide();
		}
	}
}
