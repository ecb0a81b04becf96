/*
 * Tests the start from the bundled configuration with no server running, so each launch falls back
 * to config.xml and its pages. It then checks the screens that follow: tab paging, the back
 * button, the info page, the map, the keyboard, pause and resume, the ad surface and the preroll
 * cache. title and tabs read the title bar and the visible tab texts, and the other test classes
 * use them too.
 */
package com.velmetec.apptronic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.velmetec.apptronic.util.DBUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.URI;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The start from the bundled configuration, without the app's server, and the screens it shows. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	static String title(AppActivity activity) {
		return ((TextView) activity.findViewById(R.id.Title_TextView)).getText().toString();
	}

	static java.util.List<String> tabs(AppActivity activity) {
		// Only visible tabs are listed, since texts skips views that are not shown.
		return Start.texts(activity.findViewById(R.id.ButtonBar_LinearLayout));
	}

	@Test
	public void startShowsTheTabsOfTheBundledConfiguration() {
		AppActivity activity = AppHost.launch();

		// Five of the seven tab buttons show; the rest are reached by paging.
		assertEquals(Arrays.asList("Home", "Radio", "News", "Photo", "Map"), tabs(activity));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.RootView_RelativeLayout).getVisibility());
		// page(activity, 0) is the web view of tab id 0.
		assertTrue(AppHost.page(activity, 0).getUrl().endsWith("/pages/home.html"));
	}

	@Test
	public void anUnreadableStoredConfigurationIsReportedAndClearedAndTheNextStartShowsTheBundledOne() throws Exception {
		DBUtil db = new DBUtil(RuntimeEnvironment.getApplication());
		// A stored configuration that cannot be read must finish the activity with a toast and
		// delete both the config and splash blobs, so that the next launch reads the bundled file.
		db.writeDBBlob("splash", new ByteArrayInputStream(new byte[] { 1 }), -1);
		db.writeDBBlob("config", new ByteArrayInputStream("not a configuration".getBytes()), -1);

		// The activity is only created, not fully launched, since it must already be finishing
		// after onCreate.
		AppActivity activity = Robolectric.buildActivity(AppActivity.class).create().get();
		assertTrue(activity.isFinishing());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error loading configuration"));
		assertNull(db.readDBBlob("config"));
		assertNull(db.readDBBlob("splash"));

		assertEquals(Arrays.asList("Home", "Radio", "News", "Photo", "Map"), tabs(AppHost.launch()));
	}

	@Test
	public void tappingATabShowsItsPageAndTitleAndTheBackButtonFollowsItsHistory() {
		AppActivity activity = AppHost.launch();
		// The home page's load is finished first, so the tab switch starts from a completed page.
		AppHost.finishPage(activity, 0);

		AppHost.tapTab(activity, 2);
		assertEquals("News", title(activity));
		assertTrue(AppHost.page(activity, 2).getUrl().endsWith("/pages/news.html"));
		// The web subscreen holds one view per tab, found by its tab id.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.WebSubscreen).findViewById(2).getVisibility());
		View back = activity.findViewById(R.id.Back_Button);
		// Back stays hidden while the tab shows its own first page.
		assertEquals(View.GONE, back.getVisibility());

		// Loading another page in the current tab adds a history step and shows back; clicking
		// back returns to news and hides it again.
		activity.loadUrl(AppHost.SERVER + "/apptronic/1/pages/events.html");
		AppHost.finishPage(activity, 2);
		AppHost.idleFor(200);
		assertEquals(View.VISIBLE, back.getVisibility());

		back.performClick();
		AppHost.finishPage(activity, 2);
		AppHost.idleFor(200);
		assertTrue(AppHost.page(activity, 2).getUrl().endsWith("/pages/news.html"));
		assertEquals(View.GONE, back.getVisibility());
	}

	@Test
	public void tabsThatOutgrowTheScreenArePagedWithTheTiedButtons() {
		AppActivity activity = AppHost.launch();

		// The right navigation button pages to the two remaining tabs, and the left one pages back
		// to the first five.
		AppHost.tab(activity, AppActivity.BUTTON_NAVIGATION_RIGHT_ID).performClick();
		AppHost.idleFor(500);
		assertEquals(Arrays.asList("Events", "Settings"), tabs(activity));

		AppHost.tab(activity, AppActivity.BUTTON_NAVIGATION_LEFT_ID).performClick();
		AppHost.idleFor(500);
		assertEquals(Arrays.asList("Home", "Radio", "News", "Photo", "Map"), tabs(activity));
	}

	@Test
	public void theRadiosInfoButtonOpensTheInfoPage() {
		AppActivity activity = AppHost.launch();
		AppHost.tapTab(activity, 1);

		activity.findViewById(R.id.SpodtronicLink_Button).performClick();
		AppHost.idleFor(300);
		AppHost.finishPage(activity, AppActivity.BUTTON_INFO);
		AppHost.idleFor(800);

		assertEquals("About", title(activity));
		assertTrue(AppHost.page(activity, AppActivity.BUTTON_INFO).getUrl().endsWith("/pages/info.html"));
	}

	@Test
	public void aPageEndingInMapviewShowsTheMap() {
		AppActivity activity = AppHost.launch();

		AppHost.tapTab(activity, 4);

		MapView map = activity.getMapView();
		assertEquals(View.VISIBLE, ((View) map.getParent()).getVisibility());
		// On tab 4 the map's container is shown while the tab's web view is gone.
		assertEquals(View.GONE, activity.findViewById(R.id.WebSubscreen).findViewById(4).getVisibility());
	}

	@Test
	public void theSoftKeyboardHidesTheTabBar() {
		AppActivity activity = AppHost.launch();
		View root = activity.findViewById(R.id.RootView_RelativeLayout).getRootView();
		View tabBar = activity.findViewById(R.id.ButtonBar_LinearLayout);
		int height = root.getHeight();

		// the keyboard takes the lower part of the window: the root view outgrows the visible frame
		root.layout(0, 0, root.getWidth(), height + 300);
		// A new size goes unnoticed until a global layout pass is dispatched, which is what the
		// activity reacts to.
		root.getViewTreeObserver().dispatchOnGlobalLayout();
		assertEquals(View.GONE, tabBar.getVisibility());

		root.layout(0, 0, root.getWidth(), height);
		root.getViewTreeObserver().dispatchOnGlobalLayout();
		assertEquals(View.VISIBLE, tabBar.getVisibility());
	}

	@Test
	public void pauseAndResumeRebuildTheScreen() {
		ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class);
		AppActivity activity = AppHost.launch(controller);
		AppHost.tapTab(activity, 2);

		controller.pause();
		// Pausing hides the root and empties the tab bar; resuming builds both again and keeps tab
		// 2's page.
		assertEquals(View.GONE, activity.findViewById(R.id.RootView_RelativeLayout).getVisibility());
		assertEquals(0, ((android.view.ViewGroup) activity.findViewById(R.id.ButtonBar_LinearLayout)).getChildCount());

		controller.resume();
		AppHost.idleFor(500);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.RootView_RelativeLayout).getVisibility());
		assertEquals(Arrays.asList("Home", "Radio", "News", "Photo", "Map"), tabs(activity));
		assertTrue(AppHost.page(activity, 2).getUrl().endsWith("/pages/news.html"));
	}

	@Test
	public void aVideoAdIsShownOnTheAdSurfaceAndHidden() throws Exception {
		final AppActivity activity = AppHost.launch();
		SurfaceView adView = activity.findViewById(R.id.AdView);
		final AtomicReference<SurfaceHolder> surface = new AtomicReference<SurfaceHolder>();
		// getAdSurface blocks until the surface exists, so it runs on its own thread while the
		// test calls surfaceCreated. join bounds the wait to 5 s, and the holder handed back must
		// be the ad view's own.
		Thread player = new Thread(() -> surface.set(activity.getAdSurface()));
		player.start();
		AppHost.idleFor(300);
		activity.surfaceCreated(adView.getHolder());
		player.join(5000);
		assertSame(adView.getHolder(), surface.get());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.AdLayout).getVisibility());

		// With a 320x240 video the ad view takes a height of 240, the close button shows, and
		// progress 7 appears as the counter's text.
		activity.setAdVideoSize(320, 240, true, 0);
		activity.setAdProgress(7);
		AppHost.idleFor(200);
		assertEquals(240, adView.getLayoutParams().height);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.AdClose).getVisibility());
		assertEquals("7", ((TextView) activity.findViewById(R.id.AdCounter)).getText().toString());

		activity.hideAdView();
		AppHost.idleFor(200);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.AdLayout).getVisibility());
		// Hidden, the layout turns invisible and the ad view shrinks to a height of 1.
		assertEquals(1, adView.getLayoutParams().height);
	}

	@Test
	public void prerollFilesAreCachedUpToTheCacheSize() throws Exception {
		AppActivity activity = AppHost.launch();
		File dir = activity.getCacheDir();
		URI first = new URI(AppHost.SERVER + "/preroll/1.mp4");
		URI second = new URI(AppHost.SERVER + "/preroll/2.mp4");
		// Two 40 MB files: the cache takes one but not both, so adding the second deletes the
		// first.
		File firstFile = sparseFile(new File(dir, "1.mp4"), 40);
		File secondFile = sparseFile(new File(dir, "2.mp4"), 40);

		activity.addPrerollFile(first, firstFile);
		assertEquals(firstFile, activity.getPrerollFile(first));

		// the older file no longer fits beside the newer one
		activity.addPrerollFile(second, secondFile);
		assertEquals(secondFile, activity.getPrerollFile(second));
		assertTrue(!firstFile.exists());
		assertNull(activity.getPrerollFile(first));

		// A cached entry whose file has been deleted reads as null.
		secondFile.delete();
		assertNull(activity.getPrerollFile(second));
	}

	private static File sparseFile(File file, int megabytes) throws Exception {
		RandomAccessFile out = new RandomAccessFile(file, "rw");
		// Extends the file without writing its bytes. The size is computed in long, 40 * 1024 *
		// 1024 = 41,943,040, so larger sizes cannot overflow int.
		out.setLength(megabytes * 1024L * 1024L);
		out.close();
		return file;
	}
}
