/*
 * Wraps an event's field table so that any case of a field name reaches the same entry: key()
 * upper-cases every name before the JSONObject is read or written. Typed getters convert whatever
 * is stored (text, numbers or Date objects) into the form asked for, while the setters store
 * values as given. Values kept outside the table are left alone by setOtherFieldMap.
 */
package com.calranex.product.monitor.ep.common.model.event;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;

import java.io.Serializable;
import java.util.Date;

/**
 * 告警事件。字段保存在一个以大写字段名为键的JSONObject中，事件ID、IDENTIFIER、转发标志和处理成功标志
 * 保存在字段表之外。时间字段以毫秒数保存，get取出的是文本，时间字段为毫秒数字串。
 * 规则选择器（javassist编译）以参数名o调用本类的公有方法。
 */
public class FMEvent implements Serializable {

	private static final long serialVersionUID = -2738561452093758241L;

	private JSONObject fieldMap;

	private String id;

	private String identifier;

	private String transferFlag;

	/**
	 * Starts true and changes only through setSuccess.
	 */
	private boolean success = true;

	/**
	 * 包装给定的字段表（不复制），之后对事件的修改都写入该JSONObject。
	 */
	public FMEvent(JSONObject fieldMap) {
		this.fieldMap = fieldMap;
	}

	private static String key(String field) {
		return field == null ? null : field.toUpperCase();
	}

	/**
	 * 字段的文本值；字段不存在或为null时返回null，时间值返回毫秒数字串。
	 */
	public String get(String field) {
		Object value = fieldMap.get(key(field));
		if (value == null) {
			return null;
		}
		if (value instanceof String) {
			return (String) value;
		}
		// A Date gives its epoch milliseconds as text, matching what getLongDate reads back.
		if (value instanceof Date) {
			return String.valueOf(((Date) value).getTime());
		}
		// Numbers and other values use toString: an Integer 3 gives "3".
		return value.toString();
	}

	public void put(String field, String value) {
		fieldMap.put(key(field), value);
	}

	/**
	 * 整数值，字段不存在或为空串时返回null。
	 */
	public Integer getInteger(String field) {
		return fieldMap.getInteger(key(field));
	}

	public void putInteger(String field, Integer value) {
		fieldMap.put(key(field), value);
	}

	public Short getShort(String field) {
		return fieldMap.getShort(key(field));
	}

	/**
	 * 时间字段的毫秒数，字段不存在或为空时返回null。数字（含数字串）按毫秒数取，其它文本按日期格式解析。
	 */
	public Long getLongDate(String field) {
		Object value = fieldMap.get(key(field));
		if (value == null) {
			return null;
		}
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (value instanceof Date) {
			return ((Date) value).getTime();
		}
		// Text is trimmed first, so " 42 " reads as 42 and blank text as null.
		String text = value.toString().trim();
		if (text.isEmpty()) {
			return null;
		}
		if (isDigits(text)) {
			// A digit run too long for a long makes Long.valueOf throw NumberFormatException.
			return Long.valueOf(text);
		}
		// Text that is not all digits goes to fastjson's date casting, which decides the formats
		// it accepts.
		Date date = TypeUtils.castToDate(text);
		return date == null ? null : date.getTime();
	}

	private static boolean isDigits(String text) {
		// Callers pass non-empty text, which charAt(0) needs; one leading minus is allowed, and a
		// lone "-" is not digits, so it falls to date parsing.
		int start = text.charAt(0) == '-' ? 1 : 0;
		if (start == text.length()) {
			return false;
		}
		for (int i = start; i < text.length(); i++) {
			if (!Character.isDigit(text.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	public void putLongDate(String field, Long value) {
		fieldMap.put(key(field), value);
	}

	/**
	 * 布尔值，字段不存在时为false。
	 */
	public boolean getBooleanValue(String field) {
		return fieldMap.getBooleanValue(key(field));
	}

	public void putBoolean(String field, Boolean value) {
		fieldMap.put(key(field), value);
	}

	public boolean containsKey(String field) {
		return fieldMap.containsKey(key(field));
	}

	public JSONObject getJSONObject(String field) {
		return fieldMap.getJSONObject(key(field));
	}

	/**
	 * 事件的字段表本身（非副本）。
	 */
	public JSONObject getFieldMap() {
		return fieldMap;
	}

	/**
	 * 把另一事件的字段全部写入本事件的字段表，同名字段被覆盖。
	 */
	public void setOtherFieldMap(JSONObject otherFieldMap) {
		// Keys are copied as given, not upper-cased, so a lower-case key from otherFieldMap is not
		// reached by get or the other accessors.
		fieldMap.putAll(otherFieldMap);
	}

	/**
	 * 全部字段，用于日志输出。
	 */
	public JSONObject getAll() {
		// Returns the same object as getFieldMap, so changes made through it reach the event.
		return fieldMap;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getTransferFlag() {
		return transferFlag;
	}

	public void setTransferFlag(String transferFlag) {
		this.transferFlag = transferFlag;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	@Override
	public String toString() {
		return "FMEvent[id=" + id + ", identifier=" + identifier + ", transferFlag=" + transferFlag + ", fields="
				+ fieldMap + "]";
	}
}
