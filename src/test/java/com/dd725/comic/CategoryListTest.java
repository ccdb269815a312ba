/*
 * Robolectric tests of CategoryList, the category screen, run against the site process that Site
 * starts. The first fetch runs off the main thread, and its result reaches the screen only when
 * the main looper runs. So tests poll with Site.waitFor until the expandable list adapter is set
 * or a dialog appears. Catalogue edits and breakSite change what the site answers on the next
 * request.
 */
package com.dd725.comic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ImageView;

import com.dd725.comic.util.ErrorHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CategoryListTest extends Site {

	/**
	 * setup drives the activity through create, start and resume, and returns before the
	 * categories arrive.
	 */
	private CategoryList launch() {
		return Robolectric.buildActivity(CategoryList.class).setup().get();
	}

	private CategoryList launchLoaded() throws Exception {
		CategoryList activity = launch();
		// A non-null adapter is the only sign used that the site's lists reached the screen.
		Site.waitFor(() -> activity.getExpandableListAdapter() != null);
		return activity;
	}

	/**
	 * With no active network info, the ConnectivityManager shadow reports no connection; call this
	 * before the action under test.
	 */
	private static void noNetwork() {
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(
				ConnectivityManager.class)).setActiveNetworkInfo(null);
	}

	private static void assertNoNetworkDialog() {
		String text = Site.dialogText();
		assertTrue(text, text.contains(ErrorHelper.DOWNLOAD_NET_ERROR));
		View icon = Site.views(ShadowDialog.getLatestDialog().getWindow().getDecorView()).stream()
				.filter(v -> v instanceof ImageView).findFirst().get();
		// Proves the dialog's icon was built from R.drawable.error, not only that some image
		// shows.
		assertEquals(R.drawable.error, shadowOf(((ImageView) icon).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void launchShowsTheCategoriesAndChannelsOfTheSite() throws Exception {
		ExpandableListAdapter adapter = launchLoaded().getExpandableListAdapter();
		assertEquals(2, adapter.getGroupCount());
		assertEquals("热门", adapter.getGroup(0));
		assertEquals("完结", adapter.getGroup(1));
		assertEquals(2, adapter.getChildrenCount(0));
		assertEquals("热血冒险", adapter.getChild(0, 0));
		assertEquals("轻松搞笑", adapter.getChild(0, 1));
		assertEquals(1, adapter.getChildrenCount(1));
	}

	@Test
	public void withoutNetworkTheErrorDialogShowsAndNothingIsFetched() throws Exception {
		noNetwork();
		CategoryList activity = launch();
		// Gives any background fetch time to post its result before the looper runs, so a stray
		// request would show up as an adapter or a second dialog.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNoNetworkDialog();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertNull(activity.getExpandableListAdapter());
	}

	@Test
	public void siteErrorShowsRetryDialogWhoseButtonsCloseOrFetchAgain() throws Exception {
		Site.breakSite();
		CategoryList activity = launch();
		Site.cancelErrorDialog();

		// The site is still broken, so this refresh brings the error dialog back for
		// retryErrorDialog.
		shadowOf(activity).clickMenuItem(R.id.btn_reflash);
		Site.retryErrorDialog();
		Site.waitFor(() -> activity.getExpandableListAdapter() != null);
		assertEquals(2, activity.getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void tappingAChannelOpensItsTitleList() throws Exception {
		CategoryList activity = launchLoaded();
		// Group 1, child 0 is the only channel of 完结.
		activity.onChildClick(activity.getExpandableListView(), null, 1, 0, 0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(EntityList.class.getName(), intent.getComponent().getClassName());
		assertEquals("http://www.comic-download.example/comit/jingdian", intent.getStringExtra("targetUrl"));
		assertEquals("经典名作", intent.getStringExtra("channelName"));
	}

	@Test
	public void reflashFetchesTheChangedListOrTellsThereIsNoNetwork() throws Exception {
		CategoryList activity = launchLoaded();
		// Adds a category 新番 with one channel ahead of 完结, so the group count goes from 2 to 3 and
		// 新番 becomes group 1.
		Site.edit("category 完结", "category 新番\nchannel 新作 http://www.comic-download.example/comit/xinzuo pageIndex\ncategory 完结");
		shadowOf(activity).clickMenuItem(R.id.btn_reflash);
		// parsed, but until the UI thread takes the new lists the list shown keeps reading the old ones
		for (long end = System.currentTimeMillis() + 10000; !activity.handler.hasMessages(1); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
		assertEquals(2, activity.getExpandableListAdapter().getGroupCount());
		Site.waitFor(() -> activity.getExpandableListAdapter().getGroupCount() == 3);
		assertEquals("新番", activity.getExpandableListAdapter().getGroup(1));
		assertEquals("新作", activity.getExpandableListAdapter().getChild(1, 0));

		noNetwork();
		shadowOf(activity).clickMenuItem(R.id.btn_reflash);
		// There is no waitFor here: the dialog must already show when the menu click returns.
		assertNoNetworkDialog();
	}

	@Test
	public void aboutShowsTheContactDialog() throws Exception {
		CategoryList activity = launchLoaded();
		Site.assertContactDialog(activity);
	}

	@Test
	public void versionShowsTheInstalledVersionAndTheSitesAnswer() throws Exception {
		CategoryList activity = launchLoaded();
		shadowOf(activity).clickMenuItem(R.id.btn_version);
		Site.waitFor(() -> Site.dialogText().contains("当前软件版本信息"));
		// Kept so the next check waits for a new dialog instead of rereading this one.
		Dialog old = ShadowDialog.getLatestDialog();
		assertEquals("版本信息", shadowOf(old).getTitle());
		// The site's literal \n\t arrive as a line break and four spaces.
		assertTrue(Site.dialogText(), Site.dialogText().contains("当前软件版本信息：1.0\n\n"
				+ "    发现新版本：1.1\n    您正在使用的版本：1.0，请到网站下载最新版本。"));

		// The site reports a new version when the code sent is below its latest code. The
		// installed code 1 is below 2 but not below 1, so this edit gives the up-to-date text.
		Site.edit("latest 2 1.1", "latest 1 1.0");
		shadowOf(activity).clickMenuItem(R.id.btn_version);
		Site.waitFor(() -> ShadowDialog.getLatestDialog() != old && Site.dialogText().contains("版本信息"));
		assertTrue(Site.dialogText(), Site.dialogText().contains("您使用的已经是最新版本（1.0）。\n    感谢您的支持！"));

		Site.breakSite();
		shadowOf(activity).clickMenuItem(R.id.btn_version);
		Site.waitForErrorDialog();
	}

	@Test
	public void exitFinishesTheScreen() throws Exception {
		CategoryList activity = launchLoaded();
		shadowOf(activity).clickMenuItem(R.id.btn_exit);
		assertTrue(activity.isFinishing());
	}
}
