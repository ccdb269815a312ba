/*
 * Shared message strings for network and download failures, plus the word marking that there is no
 * neighbouring page.
 */
package com.dd725.comic.util;

/**
 * 出错时显示给用户的文字，以及站点表示“没有这一页”的字样。
 */
public class ErrorHelper {
	public static final String DOWNLOAD_NET_ERROR = "网络连接不可用，请检查网络设置！";

	public static final String DOWNLOAD_DATA_ERROR = "数据下载失败，请稍后再试！";

	// 站点在 prexPageUrl/nextPageUrl 中用此字样表示没有上一页或下一页，比较时不分大小写
	public static final String DOWNLOAD_DATA_NULL = "null";
}
