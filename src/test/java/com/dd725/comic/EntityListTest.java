/*
 * Robolectric tests of EntityList, one channel's paged title list, run against the site process
 * that Site starts. Each test opens the screen with the extras CategoryList sends. It then waits
 * until the page-info text shows the expected page and no 下载中 dialog remains, so clicks never land
 * mid-load. The site serves three titles a page, in catalogue order or reversed for desc, so the
 * expected lists follow from those counts.
 */
package com.dd725.comic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EntityListTest extends Site {
	/**
	 * Seven titles make three pages: two full ones, and 沙漠旅人 alone on page 3.
	 */
	static final String OWN_CHANNEL = "http://www.comic-download.example/comit/rexue";
	/**
	 * A link on another host; the site matches channels by link text, so this host is never
	 * contacted.
	 */
	static final String OTHER_CHANNEL = "http://manhua.partner.example/gaoxiao";

	/** Opens the channel as CategoryList does, and waits for the page info when one is named. */
	private EntityList open(String link, String pageInfo) throws Exception {
		Intent intent = new Intent().putExtra("targetUrl", link).putExtra("channelName", "频道");
		EntityList activity = Robolectric.buildActivity(EntityList.class, intent).setup().get();
		// A null pageInfo skips the wait, for tests whose first load is meant to fail.
		if (pageInfo != null) {
			waitForPage(activity, pageInfo);
		}
		return activity;
	}

	private static void waitForPage(EntityList activity, String pageInfo) throws Exception {
		TextView tv = activity.findViewById(R.id.tv_titlelist_pageinfo);
		Site.waitFor(() -> tv.getText().toString().equals(pageInfo) && !Site.dialogText().contains("下载中"));
	}

	private static String titles(EntityList activity) {
		ListAdapter adapter = ((ListView) activity.findViewById(R.id.lv_title_list)).getAdapter();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Relies on the adapter's items printing as bare titles.
			sb.append(i > 0 ? "," : "").append(adapter.getItem(i));
		}
		return sb.toString();
	}

	private static void click(EntityList activity, int id) {
		activity.findViewById(id).performClick();
	}

	@Test
	public void openShowsThePagesFirstTitlesInAscendingOrder() throws Exception {
		EntityList activity = open(OWN_CHANNEL, "第 1/3 页");
		assertEquals("海上少年,风之剑士,星河战记", titles(activity));
	}

	@Test
	public void nextAndPreviousButtonsPageThroughTheChannel() throws Exception {
		EntityList activity = open(OWN_CHANNEL, "第 1/3 页");
		// On page 1, previous only shows a toast; the page and the list stay as they are.
		click(activity, R.id.btn_titlelist_prex);
		assertEquals("已经是第一页了！", ShadowToast.getTextOfLatestToast());
		click(activity, R.id.btn_titlelist_next);
		waitForPage(activity, "第 2/3 页");
		assertEquals("山林忍者,机甲学园,龙骑传说", titles(activity));
		click(activity, R.id.btn_titlelist_next);
		waitForPage(activity, "第 3/3 页");
		assertEquals("沙漠旅人", titles(activity));
		click(activity, R.id.btn_titlelist_next);
		assertEquals("已经是最后一页了！", ShadowToast.getTextOfLatestToast());
		click(activity, R.id.btn_titlelist_prex);
		waitForPage(activity, "第 2/3 页");
		assertEquals("山林忍者,机甲学园,龙骑传说", titles(activity));
	}

	@Test
	public void tappingATitleOpensItsPages() throws Exception {
		EntityList activity = open(OWN_CHANNEL, "第 1/3 页");
		ListView lv = activity.findViewById(R.id.lv_title_list);
		// Position 1 is 风之剑士; the site numbers a channel's titles from 1, so its link ends in /2.
		lv.performItemClick(null, 1, 1);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShowEntity.class.getName(), intent.getComponent().getClassName());
		assertEquals(OWN_CHANNEL + "/2", intent.getStringExtra("targetUrl"));
		assertEquals("风之剑士", intent.getStringExtra("titleName"));
	}

	@Test
	public void reflashLoadsTheSamePageAgain() throws Exception {
		EntityList activity = open(OWN_CHANNEL, "第 1/3 页");
		click(activity, R.id.btn_titlelist_next);
		waitForPage(activity, "第 2/3 页");
		// Renames one title on page 2, so the new name can only appear if refresh asks for page 2
		// again.
		Site.edit("title 机甲学园", "title 机甲学园新篇");
		shadowOf(activity).clickMenuItem(R.id.btn_reflash);
		Site.waitFor(() -> titles(activity).equals("山林忍者,机甲学园新篇,龙骑传说"));
		assertEquals("第 2/3 页", ((TextView) activity.findViewById(R.id.tv_titlelist_pageinfo)).getText().toString());
	}

	@Test
	public void jumpRefusesBadPagesAndLoadsAGoodOneOnEitherKindOfChannel() throws Exception {
		EntityList activity = open(OWN_CHANNEL, "第 1/3 页");
		// Empty text, 0 and 4 all fall outside pages 1 to 3.
		Site.assertJumpRefused(activity, "页码错误。请输入1至3之间的页码！", "", "0", "4");
		Site.jump(activity, "3");
		waitForPage(activity, "第 3/3 页");
		assertEquals("沙漠旅人", titles(activity));

		EntityList other = open(OTHER_CHANNEL, "第 1/2 页");
		Site.jump(other, "2");
		waitForPage(other, "第 2/2 页");
		assertEquals("校园四格", titles(other));
	}

	@Test
	public void sortOrderIsSavedAndReloadsThePage() throws Exception {
		EntityList activity = open(OWN_CHANNEL, "第 1/3 页");
		click(activity, R.id.btn_titlelist_next);
		waitForPage(activity, "第 2/3 页");
		shadowOf(activity).clickMenuItem(R.id.btn_desc);
		// Reversed, the list starts 沙漠旅人, 龙骑传说, 机甲学园, which is desc page 1. So changing the order
		// reloads from the first page even though page 2 was showing.
		Site.waitFor(() -> titles(activity).equals("沙漠旅人,龙骑传说,机甲学园"));
		assertEquals("desc", PreferenceManager.getDefaultSharedPreferences(activity).getString("sort_name", null));

		// A new activity reads the saved desc from preferences, so it opens in reversed order.
		EntityList again = open(OWN_CHANNEL, "第 1/3 页");
		assertEquals("沙漠旅人,龙骑传说,机甲学园", titles(again));
		shadowOf(again).clickMenuItem(R.id.btn_asc);
		Site.waitFor(() -> titles(again).equals("海上少年,风之剑士,星河战记"));
		assertEquals("asc", again.getSortType());
	}

	@Test
	public void aboutShowsTheContactDialog() throws Exception {
		EntityList activity = open(OWN_CHANNEL, "第 1/3 页");
		Site.assertContactDialog(activity);
	}

	@Test
	public void siteErrorShowsRetryDialogWhoseButtonsCloseOrLoadAgain() throws Exception {
		Site.breakSite();
		EntityList activity = open(OWN_CHANNEL, null);
		Site.cancelErrorDialog();
		// no page count is known yet, so there is no page to jump to
		shadowOf(activity).clickMenuItem(R.id.btn_jump);
		assertEquals("", Site.dialogText());

		// The site is still broken, so refresh brings the error dialog back; retryErrorDialog
		// mends the site before clicking 刷新.
		shadowOf(activity).clickMenuItem(R.id.btn_reflash);
		Site.retryErrorDialog();
		waitForPage(activity, "第 1/3 页");
		assertEquals("海上少年,风之剑士,星河战记", titles(activity));
	}
}
