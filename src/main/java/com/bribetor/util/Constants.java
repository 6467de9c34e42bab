/*
 * Gathers string constants: keys for values kept in the NMA_SETTING store, document kind and state
 * codes, and contact-list tab tags, plus the TOAST_TYPE enum. Each setting key's value equals its
 * constant name, and many share names with Cache fields. DOC_TYPE and DOC_KIND_IN share the value
 * "00I", so a comparison against one also matches the other.
 */
package com.bribetor.util;

/**
 * 常量定义：SharedPreferences 的键、公文类型编码、通讯录页签标识等
 */
public class Constants {

	/** 提示信息类型 */
	public enum TOAST_TYPE {
		/** 提示 */
		INFO,
		/** 警告 */
		ALERT
	}

	/* ---------- NMA_SETTING 中保存的键 ---------- */

	/** 上次启动的客户端版本号 */
	public static final String APP_VERSION_CODE = "APP_VERSION_CODE";
	/** 来电弹屏设置，"1" 开启 */
	public static final String SCREEN_POPUP = "SCREEN_POPUP";
	/** 推送设置，"1" 开启 */
	public static final String PUSH_SET = "PUSH_SET";
	/**
	 * Each key from here on is its constant name as a string; for example, OA_URL is "OA_URL".
	 */
	public static final String USER_NAME = "USER_NAME";
	public static final String USER_PHONE = "USER_PHONE";
	public static final String ECP_USER_PHONE = "ECP_USER_PHONE";
	public static final String ECP_ORG_PHONE = "ECP_ORG_PHONE";
	public static final String ECP_ORG_OR_USER = "ECP_ORG_OR_USER";
	public static final String ECP_TOKEN = "ECP_TOKEN";
	public static final String FULL_ORG_NAME = "FULL_ORG_NAME";
	public static final String OA_URL = "OA_URL";
	public static final String UNREAD_URL = "UNREAD_URL";
	public static final String ATTACHMENT_DOWNLOAD_ADDRESS = "ATTACHMENT_DOWNLOAD_ADDRESS";
	public static final String ATTACHMENT_UPLOAD_ADDRESS = "ATTACHMENT_UPLOAD_ADDRESS";
	public static final String DYNAMIC_ATTACHMENT_UPLOAD_ADDRESS = "DYNAMIC_ATTACHMENT_UPLOAD_ADDRESS";
	public static final String ATTACHMENT_DELETE_ADDRESS = "ATTACHMENT_DELETE_ADDRESS";
	public static final String DOCUMENT_DOWNLOAD_ADDRESS = "DOCUMENT_DOWNLOAD_ADDRESS";
	public static final String DOCUMENT_UPLOAD_ADDRESS = "DOCUMENT_UPLOAD_ADDRESS";
	public static final String PHOTO_DOWNLOAD_ADDRESS = "PHOTO_DOWNLOAD_ADDRESS";
	public static final String PHOTO_UPLOAD_ADDRESS = "PHOTO_UPLOAD_ADDRESS";
	public static final String DOC_CONTENT_DOWNLOAD_ADDRESS = "DOC_CONTENT_DOWNLOAD_ADDRESS";
	public static final String ORG_ID = "ORG_ID";
	/** 桌面首页展示的单位名称 */
	public static final String ORG_DISPLAY_NAME = "ORG_DISPLAY_NAME";
	/** 是否使用默认logo */
	public static final String ORG_DEFAULT_LOGO = "ORG_DEFAULT_LOGO";
	public static final String ORG_LOGO_URL = "ORG_LOGO_URL";
	public static final String ORG_BG_URL = "ORG_BG_URL";
	/** 短信权限 */
	public static final String SMS_RIGHT = "SMS_RIGHT";
	/**
	 * Shares its name with Cache.IS_HAVE_RELATIVEORG.
	 */
	public static final String IS_HAVE_RELATIVEORG = "IS_HAVE_RELATIVEORG";
	/**
	 * These address keys, like the ones above, hold the same text as their names.
	 */
	public static final String ADDRESS_PC_URL = "ADDRESS_PC_URL";
	public static final String HELP_URL = "HELP_URL";
	/** 日程列表（json） */
	public static final String CALENDAR_LIST = "CALENDAR_LIST";
	/** 菜单权限列表（json） */
	public static final String MENUS_RIGHT = "MENUS_RIGHT";
	/** 快捷菜单列表（json） */
	public static final String MENU_LIST = "MENU_LIST";
	/** 活动页地址及起止时间 */
	public static final String MINE_ACTIVITY_URL = "MINE_ACTIVITY_URL";
	/**
	 * The start and end times sit under their own keys, next to MINE_ACTIVITY_URL.
	 */
	public static final String MINE_ACTIVITY_START_TIME = "MINE_ACTIVITY_START_TIME";
	public static final String MINE_ACTIVITY_END_TIME = "MINE_ACTIVITY_END_TIME";
	/** 已查看过的活动（地址&开始时间） */
	public static final String MINE_DOING_STATE_VALUE = "MINE_DOING_STATE_VALUE";
	/** 新闻上次刷新时间 */
	public static final String NEWS_LAST_REFRESH_TIME = "NEWS_LAST_REFRESH_TIME";

	/* ---------- 公文 ---------- */

	/** 收文 */
	public static final String DOC_KIND_IN = "00I";
	/** 发文 */
	public static final String DOC_KIND_OUT = "00U";
	/** 不显示“签收人”“公文种类”的公文种类（收文） */
	public static final String DOC_TYPE = "00I";
	/** 待办 */
	public static final String DOC_TYPE_PADDING = "00D";
	/** 已办 */
	public static final String DOC_TYPE_SENDED = "00E";
	/** 办结 */
	public static final String DOC_TYPE_END = "00F";
	/** 交换文：待签收 */
	public static final String DOC_EX_IN_TYPE_PADDING = "00B";
	/** 交换文：已签收 */
	public static final String DOC_EX_IN_TYPE_SENDED = "00C";

	/* ---------- 通讯录 ---------- */

	/** 部门页签 */
	public static final String CONTACT_SWITH_DEPT = "dept";
	/** 姓名页签 */
	public static final String CONTACT_SWITH_NAME = "name";
	/** 组合页签 */
	public static final String CONTACT_SWITH_COMBINE = "combine";
	/** 领导电话（"lead"）的显示内容 */
	public static final String SIGN_AND_SO_ON = "……";
}
