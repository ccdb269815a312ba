/*
 * Fetches a comic's pages over HTTP and serves them to a viewer through two lists that share each
 * Comit object: listAll keeps every page downloaded so far, and queue holds the pages not yet
 * handed out. Page 1 is fetched on the constructor's thread, so a failure there reaches the
 * caller. Later pages come from one background thread, whose failures are only printed. add,
 * getComit and clearCacheComic lock on the cache, so queue changes from the two threads never
 * interleave.
 */
package com.dd725.comic.Cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dd725.comic.util.Comit;
import com.dd725.comic.util.Config;
import com.dd725.comic.util.GetHtml;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * 一部漫画的页面缓存：构造时先下载第 1 页，再由一个后台线程按顺序下载其余各页。
 */
public class ComicCache {

	// 已下载的全部页面，按页码排列：listAll.get(i) 为第 i+1 页
	public List<Comit> listAll = new Vector<Comit>();

	// ShowEntity 从 listAll 翻页时的当前位置
	public int comicPointer = 0;

	// 为 true 时 ShowEntity 的下一页从 listAll 读取
	public boolean canGetFromArrayList = false;

	// 已下载而尚未显示的页面，按页码排列
	private LinkedList<Comit> queue = new LinkedList<Comit>();

	private String pageUrl;

	private int totalPageNum;

	/**
	 * 返回前已下载好第 1 页（出错时抛出异常），第 k 页的地址为 targetURL + "@contentIndex=" + k。
	 */
	public ComicCache(String targetURL) throws Exception {
		pageUrl = Config.localDomain + "comitapp/Show.aspx?targeturl="
				+ targetURL;
		Comit first = download(pageUrl);
		totalPageNum = Integer.parseInt(first.getTotalPageNum());
		add(first);
		new Thread() {
			public void run() {
				try {
					// With one page the loop never runs. The first failing page ends the loop, so
					// downloadAllComic then stays false.
					for (int k = 2; k <= totalPageNum; k++) {
						add(download(pageUrl + "@contentIndex=" + k));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * 取出下一张未显示的页面；还没有下载好时返回 null，不等待。
	 */
	public synchronized Comit getComit() {
		return queue.poll();
	}

	/**
	 * c 刚从 listAll 显示过：c 及排在它前面的页面不再由 getComit() 给出。
	 */
	public synchronized void clearCacheComic(Comit c) {
		int index = listAll.indexOf(c);
		// Both lists keep page order, so the queued pages up to c sit at the head. Example: with
		// pages 2–6 queued and c being page 4, pages 2 to 4 are dropped and getComit gives page 5.
		while (!queue.isEmpty() && listAll.indexOf(queue.peek()) <= index) {
			queue.poll();
		}
	}

	/**
	 * 全部页面都已下载到 listAll 时返回 true。
	 */
	public boolean downloadAllComic() {
		return listAll.size() >= totalPageNum;
	}

	private synchronized void add(Comit c) {
		listAll.add(c);
		queue.add(c);
	}

	private Comit download(String url) throws Exception {
		Element root = DocumentBuilderFactory.newInstance()
				.newDocumentBuilder().parse(GetHtml.GetInputStream(url))
				.getDocumentElement();
		Bitmap bitmap;
		try (InputStream is = GetHtml.GetInputStream(text(root, "imageUrl"))) {
			bitmap = BitmapFactory.decodeStream(is);
		}
		return new Comit(bitmap, text(root, "currentPageIndex"), text(root,
				"totalPageNum"), text(root, "intro"));
	}

	private static String text(Element root, String tag) {
		return root.getElementsByTagName(tag).item(0).getTextContent();
	}
}
