package com.bribetor.components.popmenu;

/**
 * 弹出菜单的一项: 编号、文字和图标。
 */
public class PopMenu {

	private int id;// 菜单编号, 点击时用来区分
	private String title;// 显示文字
	private int icon;// 图标资源 id, 0 为没有图标

	public PopMenu(int id, String title, int icon) {
		this.id = id;
		this.title = title;
		this.icon = icon;
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public int getIcon() {
		return icon;
	}
}
