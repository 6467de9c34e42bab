/*
 * Provides string helpers for blank checks, full-width to half-width conversion, percentage
 * formatting, and escaping and unescaping HTML.
 */
package com.bribetor.util;

import java.math.BigDecimal;

/**
 * 字符串工具类
 */
public class StringHelper {

	/**
	 * 是否为空：null、空串或只含空白字符
	 */
	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}

	/**
	 * 是否不为空
	 */
	public static boolean isNotBlank(String str) {
		return !isBlank(str);
	}

	/**
	 * 全角转半角，避免 TextView 中全角、半角字符混排时换行参差
	 */
	public static String ToDBC(String input) {
		char[] c = input.toCharArray();
		for (int i = 0; i < c.length; i++) {
			// 12288 is U+3000, the ideographic space, which is mapped to an ASCII space.
			if (c[i] == 12288) {
				c[i] = (char) 32;
			} else if (c[i] > 65280 && c[i] < 65375) {
				// Full-width forms U+FF01 to U+FF5E shift down by 65248 to ASCII 0x21 to 0x7E,
				// e.g. full-width 'Ａ' (65313) becomes 'A' (65).
				c[i] = (char) (c[i] - 65248);
			}
		}
		return new String(c);
	}

	/**
	 * 计算百分比，如 getPercent(1, 3, 0) 得到 "33%"
	 *
	 * @param num   当前值
	 * @param total 总数
	 * @param scale 保留的小数位数
	 */
	public static String getPercent(int num, int total, int scale) {
		if (total == 0) {
			return "0%";
		}
		// Example: num 1, total 3, scale 1 gives 33.333..., which rounds half up to 33.3 and
		// returns "33.3%"; toPlainString avoids exponent notation.
		BigDecimal percent = new BigDecimal(num * 100.0 / total).setScale(scale, BigDecimal.ROUND_HALF_UP);
		return percent.toPlainString() + "%";
	}

	/**
	 * 转义提交内容中的 HTML 特殊字符，换行转为 &lt;br/&gt;
	 */
	public static String dealSpecial(String str) {
		// '&' is replaced first so the ampersands added by the later replacements are not escaped
		// again. CRLF is replaced before LF so that each line break yields one <br/>, not two.
		return str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("\r\n", "<br/>").replace("\n", "<br/>");
	}

	/**
	 * 把 HTML 内容转为纯文本：&lt;br&gt;、&lt;p&gt; 转为换行，去掉其余标签并还原转义字符
	 */
	public static String dealHtml(String html) {
		// Tags are stripped only after <br> and </p> have become newlines. &amp; is restored last,
		// so text such as &amp;lt; ends up as &lt; and not <.
		return html.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("(?i)</p>", "\n")
				.replaceAll("<[^>]*>", "").replace("&nbsp;", " ").replace("&lt;", "<")
				.replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
	}
}
