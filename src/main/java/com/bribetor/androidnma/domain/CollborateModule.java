/*
 * A public-field holder for one template cell. The constructor stores the three strings as given,
 * null included, and callers may reassign any field directly afterwards.
 */
package com.bribetor.androidnma.domain;

/**
 * 协同模板 (审批网格中的一格)
 */
public class CollborateModule {
	public String id;// 模板类型(DOCUMENT_TEM_TYPE)
	public String name;// 模板名称(DOCUMENT_TEM_NAME)
	public String icon;// 图标名(MOA_ICON)

	public CollborateModule(String id, String name, String icon) {
		this.id = id;
		this.name = name;
		this.icon = icon;
	}
}
