/*
 * Mutable holder pairing a numeric version code with its display name.
 */
package com.dd725.comic.util;

/**
 * 已安装软件的版本信息，由 CategoryList.getAppInfo() 填写。
 */
public class AppInfo {
	public int versionCode;

	public String versionName;
}
