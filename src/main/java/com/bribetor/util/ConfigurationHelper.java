/*
 * Loads nma.properties from the classpath once, on first use, and answers lookups with a
 * same-named system property taking precedence.
 */
package com.bribetor.util;

import java.io.InputStream;
import java.util.Properties;

/**
 * 客户端配置: 读取 nma.properties (server.url, list.pagesize, client.socketout ...)。
 * 同名的系统属性优先, 以便把 server.url 指向本机的服务。
 */
public class ConfigurationHelper {

	private static Properties properties;

	private static synchronized Properties getProperties() {
		if (properties == null) {
			properties = new Properties();
			try {
				InputStream in = ConfigurationHelper.class.getResourceAsStream("/nma.properties");
				properties.load(in);
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return properties;
	}

	public static String getPropertyByStr(String key) {
		return System.getProperty(key, getProperties().getProperty(key));
	}

	public static int getPropertyByInt(String key) {
		// The key must resolve to a decimal integer; a missing key or non-numeric text throws.
		return Integer.parseInt(getPropertyByStr(key).trim());
	}
}
