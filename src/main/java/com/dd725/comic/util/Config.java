/*
 * Base address that every site request starts from; it is not final, so it can be changed at run
 * time.
 */
package com.dd725.comic.util;

/**
 * 漫画站点的地址设置，以“/”结尾。默认指向本机上运行的站点（stubs/ComicSite.java 的默认端口）。
 */
public class Config {
	public static String localDomain = "http://localhost:8725/";
}
