/*
 * Mutable holder pairing a title with its link; both stay null until set.
 */
package com.dd725.comic.util;

/**
 * 频道列表中的一部漫画：名称和链接。
 */
public class ComitList {
	private String title;

	private String linkUrl;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLinkUrl() {
		return linkUrl;
	}

	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}
}
