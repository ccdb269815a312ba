/*
 * Base class for the screen and cache tests. Once per test class it runs ComicSite.java as a
 * separate java process on a port the system picks. Before each test it copies the shipped
 * catalogue over a temporary file and points Config.localDomain at that process. The site rereads
 * the catalogue on every request, so edit and breakSite take effect on the next request. The
 * remaining helpers drive Robolectric dialogs and toasts by walking their view trees.
 */
package com.dd725.comic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dd725.comic.util.Config;
import com.dd725.comic.util.ErrorHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the stand-in site (stubs/ComicSite.java) on a free local port for each test class, over a
 * copy of stubs/catalogue.txt that a test may change, and reads what the screens show.
 */
abstract class Site {
	/**
	 * These are static, so one process, one catalogue copy and one address serve every test of a
	 * class.
	 */
	static Process process;
	static Path catalogue;
	static String domain;

	@BeforeClass
	public static void start() throws Exception {
		catalogue = Files.createTempFile("catalogue", ".txt");
		// Uses the java launcher of the running JVM. The relative stubs paths resolve against the
		// working directory, so tests must run from the project root. Port 0 asks for a free port.
		process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"stubs/ComicSite.java", "0", catalogue.toString()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
		domain = "http://127.0.0.1:" + line.substring(line.lastIndexOf(' ') + 1) + "/";
	}

	@AfterClass
	public static void stop() {
		process.destroy();
	}

	/** The catalogue as shipped, and Config.localDomain at the stand-in: before each test, and to mend a broken site. */
	@Before
	public void setUp() throws Exception {
		reset();
	}

	static void reset() throws Exception {
		// REPLACE_EXISTING also lets this restore the file after breakSite has deleted it.
		Files.copy(Paths.get("stubs/catalogue.txt"), catalogue, StandardCopyOption.REPLACE_EXISTING);
		// Set in each test, because app code reads this static field to build every request.
		Config.localDomain = domain;
	}

	/** Without its catalogue the stand-in answers every request with an error. */
	static void breakSite() throws Exception {
		Files.delete(catalogue);
	}

	static void edit(String from, String to) throws Exception {
		String text = new String(Files.readAllBytes(catalogue), StandardCharsets.UTF_8);
		// Replaces every match; text that matches nothing leaves the file unchanged without
		// failing.
		Files.write(catalogue, text.replace(from, to).getBytes(StandardCharsets.UTF_8));
	}

	static void waitForErrorDialog() throws InterruptedException {
		waitFor(() -> dialogText().contains(ErrorHelper.DOWNLOAD_DATA_ERROR));
	}

	/** The error dialog shows and its 取消 button closes it. */
	static void cancelErrorDialog() throws InterruptedException {
		waitForErrorDialog();
		clickButton("取消");
		assertEquals("", dialogText());
	}

	/** The error dialog shows; the site is mended and its 刷新 button clicked. */
	static void retryErrorDialog() throws Exception {
		waitForErrorDialog();
		// Mends the site before the click, so the retried request succeeds.
		reset();
		clickButton("刷新");
	}

	/** Runs the main looper until done holds, for ten seconds at most. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling first runs anything the background threads posted, then the check runs; the
			// sleep gives those threads time between polls.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	static List<View> views(View v) {
		List<View> all = new ArrayList<>();
		all.add(v);
		// Depth-first, parent before children, with the root itself included.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			all.addAll(views(((ViewGroup) v).getChildAt(i)));
		}
		return all;
	}

	/** The texts in the latest dialog while it shows, one a line; "" when none shows. */
	static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		StringBuilder sb = new StringBuilder();
		// A dismissed latest dialog counts as none.
		for (View v : d != null && d.isShowing() ? views(d.getWindow().getDecorView()) : new ArrayList<View>()) {
			if (v instanceof TextView) {
				sb.append(((TextView) v).getText()).append('\n');
			}
		}
		return sb.toString();
	}

	/** Opens the screen's page dialog from its menu, types page and confirms it. */
	static EditText jump(Activity activity, String page) {
		shadowOf(activity).clickMenuItem(R.id.btn_jump);
		EditText et = (EditText) views(ShadowDialog.getLatestDialog().getWindow().getDecorView()).stream()
				.filter(v -> v instanceof EditText).findFirst().get();
		et.setText(page);
		clickButton("确定");
		return et;
	}

	/** Each bad page typed into the page dialog gives one toast, message, and clears the field. */
	static void assertJumpRefused(Activity activity, String message, String... bad) {
		for (String page : bad) {
			// Counting toasts proves that a new one appeared, not an older one with the same text.
			int toasts = ShadowToast.shownToastCount();
			EditText et = jump(activity, page);
			assertEquals(toasts + 1, ShadowToast.shownToastCount());
			assertEquals(message, ShadowToast.getTextOfLatestToast());
			assertEquals("", et.getText().toString());
		}
	}

	static void assertContactDialog(Activity activity) {
		shadowOf(activity).clickMenuItem(R.id.btn_about);
		assertEquals("联系", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
		assertTrue(dialogText().contains("联系邮箱"));
	}

	/** Clicks the latest dialog's button whose words, spaces left out, are label. */
	static void clickButton(String label) {
		for (View v : views(ShadowDialog.getLatestDialog().getWindow().getDecorView())) {
			// Spaces, ASCII or full-width, are stripped, so a label drawn as 取 消 still matches 取消.
			if (v instanceof Button && ((Button) v).getText().toString().replaceAll("[ 　]", "").equals(label)) {
				v.performClick();
				return;
			}
		}
		fail("no button " + label);
	}
}
