/*
 * Shows a user's name and department in a small view that the user can drag around the screen as a
 * floating window. The caller supplies a map with the user's details. The view's position lives in
 * a WindowManager.LayoutParams taken from NmaApplication, and touch handling rewrites its x and y
 * before asking the window manager to relayout this view. The view must already have been added to
 * that window manager with those params before any drag happens.
 */
package com.bribetor.components;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.NmaApplication;
import com.bribetor.androidnma.activitypl.R;

import java.util.Map;

public class CallingTipView extends RelativeLayout {
	private float mTouchStartX;  
	private float mTouchStartY;  
	private float x;  
	private float y; 
	private WindowManager winManager;  
	private WindowManager.LayoutParams params;  
	
	private int statusBarHeight;
	private Map user;
	private Context mContext;
	
	public CallingTipView(Context context) {
		super(context);
		this.mContext = context;
	}
	
	/**
	 * Chaining to this(context) first is what sets mContext before init() uses it. The map must be
	 * non-null and must hold String values under "user_name" and "dept_name", or the casts in
	 * init() fail.
	 */
	public CallingTipView(Context context,Map user){
		this(context);
		this.user = user;
		init();
	}
	
	private void init() {
		Rect frame = new Rect();  
		getWindowVisibleDisplayFrame(frame);  
		statusBarHeight = frame.top;  
		String user_name = (String)user.get("user_name");
		String dept_name = (String)user.get("dept_name");
		winManager = (WindowManager)mContext.getApplicationContext().getSystemService("window");
		// These are the application's shared params object, so position changes made by updateTips
		// are written into that same object.
		params = ((NmaApplication)mContext.getApplicationContext()).getWindowParams();
		RelativeLayout rl = (RelativeLayout)LayoutInflater.from(mContext).inflate(R.layout.layout_calling_tip, null);
		TextView tvName = (TextView)rl.findViewById(R.id.tv_name);
		TextView tvDept = (TextView)rl.findViewById(R.id.tv_dept);
		tvName.setText(user_name);
		tvDept.setText(dept_name);
		RelativeLayout.LayoutParams rp = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		addView(rl, rp);
	}
	@Override  
    public boolean onTouchEvent(MotionEvent event) {  
        int action = event.getAction();  
        // Raw coordinates are screen-relative. The status bar height is read again on every event
        // and subtracted from y so that y is measured from below the status bar.
        x = event.getRawX();  
        Rect frame = new Rect();
        getWindowVisibleDisplayFrame(frame);
        statusBarHeight = frame.top;
        y = event.getRawY() - statusBarHeight;  
          
        switch (action) {  
          
        case MotionEvent.ACTION_DOWN:  
            // getX/getY are offsets inside this view, so subtracting them later keeps the grabbed
            // point under the finger. For example, a touch 20 px into the view at raw x 300 gives
            // params.x = 280.
            mTouchStartX = event.getX();  
            mTouchStartY = event.getY();  
            break;  
  
        case MotionEvent.ACTION_MOVE:  
        	// 更新浮动窗口位置参数  
        	updateTips();  
            break;  
  
        case MotionEvent.ACTION_UP:  
            // 更新浮动窗口位置参数  
            updateTips();  
            // Clears the grab offset once the gesture ends, so a stale offset cannot carry into
            // the next drag.
            mTouchStartX = mTouchStartY = 0;  
            break;  
        }  
        // Consuming every event is what makes the later MOVE and UP events of the gesture reach
        // this view.
        return true;  
    } 
	
	private void updateTips() {  
		params.x = (int) (x - mTouchStartX);  
        params.y = (int) (y - mTouchStartY);  
        winManager.updateViewLayout(this, params);  
	}
}
