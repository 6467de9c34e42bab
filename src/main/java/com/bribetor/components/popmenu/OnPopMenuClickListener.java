package com.bribetor.components.popmenu;

import android.view.View;

/**
 * PopMenuWindow 菜单项的点击监听。
 */
public interface OnPopMenuClickListener {

	/**
	 * @param view 打开菜单的那个 View
	 * @param popMenu 被点的菜单项(PopMenu)
	 */
	public void onClick(View view, Object popMenu);
}
