/*
 * Static helpers for screen size in pixels, for checking whether this package has a running task,
 * for making an EditText non-editable, and for mapping file names or extensions to a MIME type or
 * an icon resource. Icon lookups go through normalize, so case, surrounding spaces and one leading
 * dot do not matter.
 */
package com.bribetor.util;

import java.util.List;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.util.DisplayMetrics;
import android.webkit.MimeTypeMap;
import android.widget.EditText;

import com.bribetor.androidnma.activitypl.R;

/**
 * Android 相关工具类：屏幕尺寸、运行状态、文件类型图标等
 */
public class AndroidHelper {

	/**
	 * 屏幕宽度（像素）
	 */
	public static int getEqumentWidth(Activity activity) {
		// Both size methods read the default display's metrics at call time; nothing is cached.
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}

	/**
	 * 屏幕高度（像素）
	 */
	public static int getEqumentHeight(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.heightPixels;
	}

	/**
	 * 本应用是否在运行：任务栈中有本应用的 Activity
	 */
	public static boolean isAppRunning(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Looks at up to 100 tasks; a match on either the top activity's or the base activity's
		// package counts.
		List<RunningTaskInfo> tasks = am.getRunningTasks(100);
		String packageName = context.getPackageName();
		for (RunningTaskInfo task : tasks) {
			if ((task.topActivity != null && packageName.equals(task.topActivity.getPackageName()))
					|| (task.baseActivity != null && packageName.equals(task.baseActivity.getPackageName()))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 设置输入框只读：不弹出输入法、不显示光标，仍可点击
	 */
	public static void setEditTextReadOnly(EditText editText) {
		editText.setCursorVisible(false);
		// With focus off, taps no longer raise the keyboard or a cursor, but click listeners still
		// run.
		editText.setFocusable(false);
		editText.setFocusableInTouchMode(false);
	}

	/**
	 * 按文件名取 MIME 类型，如 apk 为 application/vnd.android.package-archive
	 */
	public static String getMIMEType(String fileName) {
		// Takes the text after the last dot, lowercased. A name with no dot uses the whole name,
		// so "README" becomes "readme", while "a.PDF" becomes "pdf".
		String ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
		if (ext.equals("apk")) {
			return "application/vnd.android.package-archive";
		}
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		return type == null ? "*/*" : type;
	}

	/**
	 * 附件类型图标，ext 为扩展名，带不带点、大小写均可（如 ".PDF"、"doc"）
	 */
	public static int getTypePic(String ext) {
		String type = normalize(ext);
		if (type.equals("doc") || type.equals("docx") || type.equals("wps")) {
			return R.drawable.common_file_type_word_icon;
		} else if (type.equals("xls") || type.equals("xlsx") || type.equals("et")) {
			return R.drawable.common_file_type_excel_icon;
		} else if (type.equals("ppt") || type.equals("pptx") || type.equals("dps")) {
			return R.drawable.common_file_type_ppt_icon;
		} else if (type.equals("pdf")) {
			return R.drawable.common_file_type_pdf_icon;
		} else if (type.equals("txt")) {
			return R.drawable.common_file_type_txt_icon;
		} else if (type.equals("rar") || type.equals("zip") || type.equals("7z")) {
			return R.drawable.common_file_type_rar_icon;
		} else if (type.equals("mp4") || type.equals("3gp") || type.equals("avi") || type.equals("rmvb")
				|| type.equals("wmv") || type.equals("mkv") || type.equals("flv") || type.equals("mov")) {
			return R.drawable.common_file_type_video_icon;
		}
		// Anything unmatched, including null or an empty extension, gets the unknown-type icon.
		return R.drawable.common_file_type_unknow__icon;
	}

	/**
	 * 文档列表的类型图标，扩展名为 "folder" 时为文件夹图标，其余同 getTypePic
	 */
	public static int getTypePicDocument(String ext) {
		if ("folder".equals(normalize(ext))) {
			return R.drawable.common_file_type_folder_icon;
		}
		// The raw ext is passed on, and getTypePic normalizes it again.
		return getTypePic(ext);
	}

	/** 去掉扩展名前的点并转小写 */
	private static String normalize(String ext) {
		String type = ext == null ? "" : ext.trim().toLowerCase();
		// Only one leading dot is removed: " .Doc " gives "doc", while "..doc" gives ".doc", which
		// matches no icon.
		return type.startsWith(".") ? type.substring(1) : type;
	}
}
