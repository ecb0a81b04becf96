/*
 * Checks the usage log. Tab switches and ads are written as rows of the log table, and triggerLog
 * sends them to the stub server, which records each request it takes; a sent row is then gone.
 * events reads those rows straight from the activity's database, so the tests see what is still
 * waiting to be sent.
 */
package com.velmetec.apptronic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import appserver.AppServer;

/** The usage log: LogThread keeps the events and sends them to the app's server. */
@RunWith(RobolectricTestRunner.class)
public class LogTest {

	/** The waiting events of a type, as "item:duration". */
	private static List<String> events(AppActivity activity, String type) {
		// Rows come in ID order, the order they were written. The columns are ITEM at 0, DURATION
		// at 1 and URI at 2.
		Cursor c = activity.getDBUtil().getDb().rawQuery(
				"SELECT ITEM, DURATION, URI FROM log WHERE TYPE=? ORDER BY ID", new String[] { type });
		List<String> events = new ArrayList<String>();
		while (c.moveToNext()) {
			// An ad row carries the full request to send, so its entry is that URI. Any other row
			// becomes "item:duration", for example "2:0" for a tab just opened.
			events.add(type.equals("ad") ? c.getString(2) : c.getInt(0) + ":" + c.getInt(1));
		}
		c.close();
		return events;
	}

	@Test
	public void switchingTabsLogsTheFirstTabWithItsDurationAndTheNewOne() {
		AppActivity activity = AppHost.launch();
		// The time spent on the first tab gives its row a nonzero duration when the tab is left.
		AppHost.idleFor(1000);

		AppHost.tapTab(activity, 2);

		List<String> buttons = events(activity, "button");
		assertEquals(2, buttons.size());
		// Leaving tab 0 logs it with its time; the new tab 2 is logged at once with duration 0.
		assertTrue(buttons.get(0).startsWith("0:") && !buttons.get(0).equals("0:0"));
		assertEquals("2:0", buttons.get(1));
	}

	@Test
	public void eventsWaitUntilTheServerCanBeReachedAndLeaveOnceItTookThem() throws Exception {
		AppActivity activity = AppHost.launch();
		AppHost.tapTab(activity, 2);
		// With no server running the send fails, so both rows stay.
		activity.triggerLog();
		AppHost.idleFor(1000);
		assertEquals(2, events(activity, "button").size());

		AppServer server = AppHost.startServer(new File("stubs/server"));
		try {
			activity.triggerLog();
			// Sending is not finished when triggerLog returns, so the test polls for up to 5000 ms
			// until the rows are gone.
			assertTrue(AppHost.waitFor(() -> events(activity, "button").isEmpty(), 5000));
			String uid = "uid=" + activity.getAppnetId() + "&";
			List<String> got = new ArrayList<String>();
			for (String request : server.getLoggingRequests()) {
				// Only button clicks carrying this install's uid are counted; other logging
				// requests are ignored.
				if (request.startsWith("/logging/button.php?event=click&" + uid)) {
					got.add(request);
				}
			}
			assertEquals(2, got.size());
			assertTrue(got.get(0).contains("&button=0&"));
			assertTrue(got.get(1).contains("&button=2&duration=0&"));
			// The log view's line appears after the send, hence the idle before reading it.
			AppHost.idleFor(200);
			assertTrue(((TextView) activity.findViewById(R.id.LogView)).getText().toString().contains("sent button 2 0s"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void anAdEventIsKeptWithThisInstallsUid() {
		AppActivity activity = AppHost.launch();
		AppHost.tapTab(activity, 1);

		// City Talk has a preroll; once it has run, the hidden ad is logged
		AppHost.pickStream(activity, 2);
		// The ad row appears only once the preroll has run, so the test polls for it.
		assertTrue(AppHost.waitFor(() -> !events(activity, "ad").isEmpty(), 5000));

		String ad = events(activity, "ad").get(0);
		assertTrue(ad.startsWith(AppHost.SERVER + "/logging/ad.php?event=hidden&uid=" + activity.getAppnetId() + "&"));
	}
}
