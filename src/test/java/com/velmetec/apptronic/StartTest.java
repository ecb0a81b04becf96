package com.velmetec.apptronic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start from the bundled configuration, without the app's server, and the tab bar. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private static String title(AppActivity activity) {
		return ((TextView) activity.findViewById(R.id.Title_TextView)).getText().toString();
	}

	@Test
	public void startShowsTheTabsOfTheBundledConfiguration() {
		AppActivity activity = AppHost.launch();

		assertEquals(Arrays.asList("Home", "Radio", "News", "Photo", "Map"),
				Start.texts(activity.findViewById(R.id.ButtonBar_LinearLayout)));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.RootView_RelativeLayout).getVisibility());
	}

	@Test
	public void tappingATabLoadsItsPageAndShowsItsTitle() {
		AppActivity activity = AppHost.launch();
		AppHost.finishPage(activity, 0);

		AppHost.tapTab(activity, 2);

		assertEquals("News", title(activity));
		assertTrue(AppHost.page(activity, 2).getUrl().endsWith("/pages/news.html"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.WebSubscreen).findViewById(2).getVisibility());
	}
}
