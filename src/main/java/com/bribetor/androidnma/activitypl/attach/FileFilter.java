/*
 * Accepts every directory and every file whose lower-cased name contains the filter text. An empty
 * filter accepts all files.
 */
package com.bribetor.androidnma.activitypl.attach;

import java.io.File;

/**
 * 文件选择器:
 */
public class FileFilter implements java.io.FileFilter {
	private String name = "";

	public FileFilter(String name) {
		this.name = name;
	}

	@Override
	public boolean accept(File pathname) {
		boolean result = true;
		if (pathname.isDirectory())
			return result;

		String filename = pathname.getName();
		// The filter text itself is not lower-cased, so "PDF" matches no file.
		if (!name.equals("")
				&& !filename.toLowerCase().contains(name))
			result = false;
		return result;
	}
}
