package com.bribetor.androidnma.activitypl;

/**
 * 显示删除登陆列表信息框接口
 */
public interface LoginInfoInterface {

	/**
	 * 显示登录列表信息框
	 * @param loginIndex
	 * @return void
	 */
	public void checkLoginInfo(int loginIndex);
	
	/**
	 * 删除登陆列表信息框
	 * @param loginIndex
	 * @return void
	 */
	public void delLoginInfo(int loginIndex);
	
}
