/*
 * Robolectric tests of ShowEntity, the page viewer, and of ComicCache on its own, all on one
 * six-page title and against the site process that Site starts. Adding a delay line to the
 * catalogue slows every site answer, which keeps later pages buffering long enough to test the
 * waiting paths; Site.reset removes it. Cache tests wait for downloadAllComic before reading the
 * queue, so their results don't depend on download speed.
 */
package com.dd725.comic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.dd725.comic.Cache.ComicCache;
import com.dd725.comic.util.Comit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShowEntityTest extends Site {
	// 海上少年, six pages
	static final String TITLE = "http://www.comic-download.example/comit/rexue/1";

	/** Opens the title as EntityList does and waits for page 1 when wait is set. */
	private ShowEntity open(boolean wait) throws Exception {
		Intent intent = new Intent().putExtra("targetUrl", TITLE).putExtra("titleName", "海上少年");
		ShowEntity activity = Robolectric.buildActivity(ShowEntity.class, intent).setup().get();
		if (wait) {
			// Page info here has no space before 页, unlike on the title list.
			Site.waitFor(() -> info(activity).equals("第 1/6页"));
		}
		return activity;
	}

	private static String info(ShowEntity activity) {
		return ((TextView) activity.findViewById(R.id.tv_info)).getText().toString();
	}

	private static void click(ShowEntity activity, int id) {
		activity.findViewById(id).performClick();
		// Runs the main looper so that toasts and page changes posted by the click land before the
		// asserts.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Presses btn_next, again while the page is still buffering, until page k of 6 shows. */
	private static void nextUntil(ShowEntity activity, int k) throws Exception {
		// A click while the page is buffering only shows a toast, so clicking on every poll is
		// harmless. Once page k shows, the next poll stops before clicking again.
		Site.waitFor(() -> {
			if (info(activity).equals("第 " + k + "/6页")) {
				return true;
			}
			activity.findViewById(R.id.btn_next).performClick();
			return false;
		});
	}

	@Test
	public void openShowsPageOneWithItsImageAndIntro() throws Exception {
		ShowEntity activity = open(true);
		Bitmap bitmap = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.img_info)).getDrawable()).getBitmap();
		// The site draws page k 200 + 10 × k pixels wide and 300 high, so page 1 is 210 by 300.
		assertEquals(210, bitmap.getWidth());
		assertEquals(300, bitmap.getHeight());
		assertEquals("少年驾着小船出海，寻找传说中的岛屿。", ((TextView) activity.findViewById(R.id.tv_intro)).getText().toString());
	}

	@Test
	public void nextWaitsForBufferingAndStopsAtTheLastPage() throws Exception {
		// Every answer now takes a second, and each page needs two answers (XML and picture), so
		// page 2 is still downloading at the first click.
		Site.edit("latest 2 1.1", "latest 2 1.1\ndelay 1000");
		ShowEntity activity = open(true);
		click(activity, R.id.btn_next);
		assertEquals("正在缓冲中，请稍候……", ShadowToast.getTextOfLatestToast());
		assertEquals("第 1/6页", info(activity));
		click(activity, R.id.btn_prex);
		assertEquals("已经是第一页！", ShadowToast.getTextOfLatestToast());
		// Drops the delay so the remaining pages arrive quickly.
		Site.reset();
		for (int k = 2; k <= 6; k++) {
			nextUntil(activity, k);
		}
		click(activity, R.id.btn_next);
		assertEquals("已经是最后一页！", ShadowToast.getTextOfLatestToast());
		assertEquals("第 6/6页", info(activity));
		click(activity, R.id.btn_prex);
		// Going back needs no download, so page 5 shows as soon as the click is handled.
		assertEquals("第 5/6页", info(activity));
	}

	@Test
	public void prexGoesBackToPageOne() throws Exception {
		ShowEntity activity = open(true);
		nextUntil(activity, 2);
		nextUntil(activity, 3);
		click(activity, R.id.btn_prex);
		assertEquals("第 2/6页", info(activity));
		click(activity, R.id.btn_prex);
		assertEquals("第 1/6页", info(activity));
		click(activity, R.id.btn_prex);
		assertEquals("已经是第一页！", ShadowToast.getTextOfLatestToast());
		assertEquals("第 1/6页", info(activity));
	}

	@Test
	public void jumpRefusesBadPagesAndNextGoesOnFromTheShownPage() throws Exception {
		ShowEntity activity = open(true);
		// Repeats the jump to 7 until a toast names pages 1 to 6.
		Site.waitFor(() -> {
			Site.jump(activity, "7");
			return ShadowToast.getTextOfLatestToast().equals("页码错误。请输入1至6之间的页码！");
		});
		Site.assertJumpRefused(activity, "页码错误。请输入1至6之间的页码！", "", "0", "7");
		Site.jump(activity, "4");
		Site.waitFor(() -> info(activity).equals("第 4/6页"));
		// Next continues from the jumped-to page 4, not from where the queue stood.
		click(activity, R.id.btn_next);
		assertEquals("第 5/6页", info(activity));
		click(activity, R.id.btn_next);
		assertEquals("第 6/6页", info(activity));
		click(activity, R.id.btn_next);
		assertEquals("已经是最后一页！", ShadowToast.getTextOfLatestToast());
		assertEquals("第 6/6页", info(activity));
	}

	@Test
	public void aboutShowsTheContactDialog() throws Exception {
		ShowEntity activity = open(true);
		Site.assertContactDialog(activity);
	}

	@Test
	public void loadErrorShowsRetryDialogWhoseButtonsCloseOrLoadAgain() throws Exception {
		Site.breakSite();
		ShowEntity failed = open(false);
		Site.cancelErrorDialog();
		// with no page loaded, the page buttons and the page dialog do nothing
		click(failed, R.id.btn_next);
		click(failed, R.id.btn_prex);
		shadowOf(failed).clickMenuItem(R.id.btn_jump);
		assertEquals("", Site.dialogText());

		// This activity opens while the site is still broken, so its first load fails too and its
		// error dialog is the one retried.
		ShowEntity activity = open(false);
		Site.retryErrorDialog();
		Site.waitFor(() -> info(activity).equals("第 1/6页"));
	}

	private static ComicCache buffered() throws Exception {
		ComicCache cache = new ComicCache(TITLE);
		// Polls through waitFor until listAll holds all six pages.
		Site.waitFor(cache::downloadAllComic);
		return cache;
	}

	private static String page(Comit c) {
		return c == null ? null : c.getCurrentPageIndex();
	}

	@Test
	public void cacheGivesThePagesInOrderThenNull() throws Exception {
		ComicCache cache = buffered();
		for (int k = 1; k <= 6; k++) {
			assertEquals(String.valueOf(k), page(cache.getComit()));
		}
		// With the queue empty, getComit returns null at once instead of waiting.
		assertNull(cache.getComit());
	}

	@Test
	public void clearCacheComicGoesOnAfterTheGivenPage() throws Exception {
		ComicCache cache = buffered();
		assertEquals("1", page(cache.getComit()));
		// listAll.get(3) is page 4; with pages 2–6 queued, pages 2 to 4 are dropped.
		cache.clearCacheComic(cache.listAll.get(3));
		assertEquals("5", page(cache.getComit()));
		// a page before the next queued one takes nothing off the queue
		cache.clearCacheComic(cache.listAll.get(1));
		assertEquals("6", page(cache.getComit()));
	}

	@Test
	public void downloadAllComicHoldsOnlyOnceEveryPageIsInListAll() throws Exception {
		// At 300 ms a request, the constructor returns after page 1's two requests, while the
		// other five pages still need about three seconds.
		Site.edit("latest 2 1.1", "latest 2 1.1\ndelay 300");
		ComicCache cache = new ComicCache(TITLE);
		assertEquals(1, cache.listAll.size());
		assertFalse(cache.downloadAllComic());
		Site.waitFor(cache::downloadAllComic);
		assertEquals(6, cache.listAll.size());
		for (int i = 0; i < 6; i++) {
			// One thread fetches pages in turn, so listAll index i holds page i + 1.
			assertEquals(String.valueOf(i + 1), page(cache.listAll.get(i)));
		}
	}
}
