/*
 * Holds process-wide state as public static fields with no accessors or locking, so any code can
 * read or replace a value at any time. String and object fields start as null, numbers at 0 and
 * booleans as false until assigned. The list and map fields start empty and are shared, so
 * clearing one clears it for every reader. Values last only as long as the process. Many names
 * match preference keys in Constants, such as OA_URL, ECP_TOKEN and MINE_ACTIVITY_URL.
 */
package com.bribetor.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.bribetor.androidnma.domain.Contact;
import com.bribetor.androidnma.domain.NoticePublicType;

/**
 * 运行期缓存：登录后服务端返回的会话参数、地址、权限及各模块共用的列表
 */
public class Cache {

	/* ---------- 登录用户与会话 ---------- */

	/** 用户ID */
	public static String SID;
	public static String SESSION_ID;
	/** 登录账号 */
	public static String USER_ACCOUNT;
	/** 登录密码 */
	public static String USER_PWD;
	public static String USER_NAME;
	public static String USER_PHONE;
	public static String OFFICE_PHONE;
	/** 个性签名 */
	public static String SIGNATURE;
	/** 所属部门 */
	public static String DEPTS;
	/** 使用微派功能时的SID */
	public static String LOGIN_USER_ID_WEI_PAI;
	/** 平台编码（platform.code） */
	public static String COMMON_PROVINCE_CODE;
	/** 拥有的模块权限编码串 */
	public static String RIGHTS;
	/**
	 * These flags are Strings rather than booleans, so readers compare text; only
	 * IS_HAVE_RELATIVEORG documents its set value, "true".
	 */
	public static String IS_HAVE_SMS_RIGHT;
	public static String IS_HAVE_MEETING_APPLY;
	/** 是否有关联单位，"true" 为有 */
	public static String IS_HAVE_RELATIVEORG;
	public static String EXPERINCE_STATE;
	/** 上传附件大小上限（字节） */
	public static String UPLOAD_FILE_LIMIT_SIZE;

	/* ---------- 单位 ---------- */

	public static String ORG_ID;
	public static String FULL_ORG_NAME;
	/** 桌面首页展示的单位名称 */
	public static String ORG_DISPLAY_NAME;
	/** 单位logo */
	public static String ORG_DEFAULT_LOGO;
	public static String ORG_LOGO_URL;
	public static String ORG_BG_URL;

	/* ---------- 服务地址 ---------- */

	public static String OA_URL;
	/**
	 * Each address is a complete string; nothing here joins, checks or defaults them.
	 */
	public static String UNREAD_URL;
	public static String ATTACHMENT_DOWNLOAD_ADDRESS;
	public static String ATTACHMENT_UPLOAD_ADDRESS;
	public static String DYNAMIC_ATTACHMENT_UPLOAD_ADDRESS;
	public static String ATTACHMENT_DELETE_ADDRESS;
	public static String DOCUMENT_DOWNLOAD_ADDRESS;
	public static String DOCUMENT_UPLOAD_ADDRESS;
	public static String PHOTO_DOWNLOAD_ADDRESS;
	public static String PHOTO_UPLOAD_ADDRESS;
	public static String DOC_CONTENT_DOWNLOAD_ADDRESS;
	public static String ADDRESS_PC_URL;
	public static String CUST_SERVICE_ONLINE;
	public static String HELP_URL;

	/* ---------- 电话会议（ECP） ---------- */

	public static String ECP_USER_PHONE;
	/** 单位电话，多个以逗号分隔 */
	public static String ECP_ORG_PHONE;
	/** "USER" 或 "ORG_账号" */
	public static String ECP_ORG_OR_USER;
	public static String ECP_TOKEN;

	/* ---------- 终端信息 ---------- */

	public static String HANDMODEL;
	/**
	 * Terminal details are kept as text; only SCREENWIDTH is numeric.
	 */
	public static String HANDSYS;
	public static String IMEI;
	public static String IMSI;
	public static String RESOLUTION;
	public static String NMAVERSION;
	/** 屏幕宽度 */
	public static int SCREENWIDTH;

	/* ---------- 启动页 ---------- */

	public static String LOGIN_START_PAGE_ID;
	/**
	 * The start-page window is held as two Strings, so checking it against the current time means
	 * parsing them first.
	 */
	public static String LOGIN_START_PAGE_URL;
	public static String LOGIN_START_PAGE_START_TIME;
	public static String LOGIN_START_PAGE_END_TIME;
	public static String LOGIN_START_PAGE_SCOPE_TYPE;
	/** 剩余显示次数，-1 为不限 */
	public static int LOGIN_START_PAGE_USEFUL_COUNT;

	/* ---------- 我的：活动、新闻 ---------- */

	public static String MINE_ACTIVITY_URL;
	/**
	 * The activity window is also held as Strings, while the seen flag below is a boolean.
	 */
	public static String MINE_ACTIVITY_START_TIME;
	public static String MINE_ACTIVITY_END_TIME;
	/** 是否有未查看的活动 */
	public static boolean MINE_ACTIVITY_STATE;
	/** 新闻未读标识，1 为有 */
	public static int NEWS_COUNT;
	/**
	 * Kept as a String under the same name as the Constants key NEWS_LAST_REFRESH_TIME.
	 */
	public static String NEWS_LAST_REFRESH_TIME;

	/* ---------- 列表与选择 ---------- */

	/** 菜单权限 */
	public static List<Map<String, String>> MENUS_RIGHT = new ArrayList<Map<String, String>>();
	/** 快捷菜单（unit、name、type） */
	public static List<Map<String, String>> MENU_LIST = new ArrayList<Map<String, String>>();
	/** 协同各类型的待办数 */
	public static Map<String, Object> COL_MAP = new HashMap<String, Object>();
	/** 日程 */
	public static List<Map> calendarList = new ArrayList<Map>();
	/** 日程种类（ID -> 名称） */
	public static List<Map<String, String>> calList = new ArrayList<Map<String, String>>();
	/** 委托人的日程种类（用户ID -> 种类） */
	public static List<Map<String, Map<String, String>>> calAgentList = new ArrayList<Map<String, Map<String, String>>>();
	/** 公文办理时选中的人员 */
	public static List<Map<String, String>> ls2 = new ArrayList<Map<String, String>>();
	/** 协同办理时选中的人员 */
	public static List<Map<String, String>> colLs2 = new ArrayList<Map<String, String>>();
	/** 通讯录选中的单位（单位ID -> 联系人） */
	public static Map<String, LinkedHashMap<String, Contact>> conUnitSel = new HashMap<String, LinkedHashMap<String, Contact>>();
	/** 通讯录选中的人员（单位ID -> 联系人） */
	public static Map<String, LinkedHashMap<String, Contact>> conPersonSel = new HashMap<String, LinkedHashMap<String, Contact>>();
	/** 可发布的公告类型 */
	public static NoticePublicType[] publishableType;
	/** 公告发布权限：1 有，-1 无，0 未获取 */
	public static int hasPublicRight;
}
