/*
 * Immutable value for one page: the decoded picture, plus the page number, page count and intro
 * kept as the strings read from the site's XML; ComicCache parses the count itself.
 */
package com.dd725.comic.util;

import android.graphics.Bitmap;

/**
 * 一部漫画的一页：图片、页码（从 1 开始）、总页数和介绍，由 ComicCache 填写。
 */
public class Comit {
	private Bitmap bitmap;

	private String currentPageIndex;

	private String totalPageNum;

	private String intro;

	public Comit(Bitmap bitmap, String currentPageIndex, String totalPageNum,
			String intro) {
		this.bitmap = bitmap;
		this.currentPageIndex = currentPageIndex;
		this.totalPageNum = totalPageNum;
		this.intro = intro;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public String getCurrentPageIndex() {
		return currentPageIndex;
	}

	public String getTotalPageNum() {
		return totalPageNum;
	}

	public String getIntro() {
		return intro;
	}
}
