/*
 * A menu item bean that Jackson reads and writes. Equality and hash depend only on type, so
 * collections treat entries with the same type code as one item, whatever their name or unit.
 */
package com.bribetor.components.navigation;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * 导航菜单项: 名称、类型码和单位标志。
 * 菜单配置以 JSON 保存(Jackson 读写), 两项类型码相同即视为同一菜单。
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Navigation {

	private String name;// 菜单名称
	private String type;// 类型码, 如 1000 邮件收发
	private String unit;// 是否可跨单位, "1" 为可以

	public Navigation() {
	}

	public Navigation(String name, String type, String unit) {
		this.name = name;
		this.type = type;
		this.unit = unit;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Navigation)) {
			return false;
		}
		String other = ((Navigation) o).type;
		// Two null types count as equal, which matches hashCode mapping null to 0.
		return type == null ? other == null : type.equals(other);
	}

	@Override
	public int hashCode() {
		return type == null ? 0 : type.hashCode();
	}

	@Override
	public String toString() {
		// Returns the name, which may be null.
		return name;
	}
}
