package com.bribetor.components.animation;

/**
 * OptAnimation 菜单格子的点击回调。
 */
public interface IOptAnimation {

	/**
	 * 每次点击都先调用, 用来收起或展开菜单面板
	 * @param type 被点格子的类型码
	 */
	public void disApear(String type);

	/**
	 * 点的是能打开界面的类型码时调用
	 * @param type 类型码, 如 "1000" 写邮件
	 */
	public void toActivity(String type);
}
