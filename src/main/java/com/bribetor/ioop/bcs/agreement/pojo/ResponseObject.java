/*
 * Holds a decoded server response and reads typed values out of its data map, returning null for a
 * missing key or absent data.
 */
package com.bribetor.ioop.bcs.agreement.pojo;

import java.util.List;
import java.util.Map;

/**
 * 服务器应答: {"success":0,"msg":"...","data":{...}}, success 为 0 表示成功。
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class ResponseObject {

	// Starts at -1, so an object never given a status does not count as success.
	private int success = -1;
	private String msg;
	private Map<String, Object> data;

	public int getSuccess() {
		return success;
	}

	public void setSuccess(int success) {
		this.success = success;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public Map<String, Object> getData() {
		return data;
	}

	public void setData(Map<String, Object> data) {
		this.data = data;
	}

	private Object get(String key) {
		return data == null ? null : data.get(key);
	}

	public String getString(String key) {
		Object value = get(key);
		// Non-string values become text through String.valueOf.
		return value == null ? null : String.valueOf(value);
	}

	public byte getByte(String key) {
		// A missing key passes null to Byte.parseByte, which throws NumberFormatException.
		return Byte.parseByte(getString(key));
	}

	public List getList(String key) {
		// These casts are unchecked; a value of another type throws ClassCastException here or
		// when its elements are read.
		return (List) get(key);
	}

	public List<Map<String, Object>> getList3(String key) {
		return (List<Map<String, Object>>) get(key);
	}

	public Map getMap(String key) {
		return (Map) get(key);
	}
}
