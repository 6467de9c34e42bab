package com.bribetor.androidnma.activitypl;

import android.app.TabActivity;
import android.os.Bundle;
import android.widget.ImageButton;

/**
 * 主界面: 底部菜单 (办公、应用、通讯录、我的) 切换的标签页。
 */
@SuppressWarnings("deprecation")
public class MainActivity extends TabActivity {

	/** 我的: 新消息提示 */
	public static ImageButton mMainMineMsgIB;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_layout);
		mMainMineMsgIB = (ImageButton) findViewById(R.id.main_mine_message_ib);
	}
}
