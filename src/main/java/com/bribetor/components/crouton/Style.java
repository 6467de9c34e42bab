/*
 * Fixed colour-and-duration presets for Crouton. The private constructor limits instances to the
 * three shared constants. Crouton reads the package-private fields directly and uses duration as
 * its default display time.
 */
package com.bribetor.components.crouton;

/**
 * Crouton 的样式: 背景色、文字颜色和默认显示时长。
 */
public class Style {

	/** 默认显示时长(毫秒) */
	static final int DURATION = 3000;

	/** 出错、校验不通过: 红底白字 */
	public static final Style ALERT = new Style(0xffcc3333, 0xffffffff, DURATION);
	/** 操作成功: 绿底白字 */
	public static final Style CONFIRM = new Style(0xff339933, 0xffffffff, DURATION);
	/** 一般提示: 蓝底白字 */
	public static final Style INFO = new Style(0xff3377cc, 0xffffffff, DURATION);

	/**
	 * ARGB colour ints, passed unchanged to setBackgroundColor and setTextColor.
	 */
	final int backgroundColor;
	final int textColor;
	final int duration;

	private Style(int backgroundColor, int textColor, int duration) {
		this.backgroundColor = backgroundColor;
		this.textColor = textColor;
		this.duration = duration;
	}
}
