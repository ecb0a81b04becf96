/*
 * Tests the configuration update at start. With the stub server running, the app fetches the
 * configuration at CONFIG, replaces the bundled one, downloads that configuration's files and
 * keeps it for later starts. A not-modified answer keeps what is already stored. The settings
 * page's language switch makes the app load again in the chosen language.
 */
package com.velmetec.apptronic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.velmetec.apptronic.Configuration.Stream;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import appserver.AppServer;

/** The configuration update from the app's server at each start, and the language setting. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	/**
	 * The server-side path of the configuration the app requests, relative to the server root.
	 */
	private static final String CONFIG = "apptronic/1/config/android/1.2/en/config.xml";

	private static List<String> streams(AppActivity activity) {
		List<String> names = new ArrayList<String>();
		for (Stream stream : activity.getStreamlist().getStreams()) {
			names.add(stream.getName());
		}
		return names;
	}

	@Test
	public void aNewerServerConfigurationReplacesTheBundledOneAndIsKept() throws Exception {
		AppServer server = AppHost.startServer(new File("stubs/server"));
		AppActivity activity;
		try {
			// The server is stopped right after the launch, so everything asserted below was
			// fetched during the start itself.
			activity = AppHost.launch();
		} finally {
			server.stop();
		}

		assertEquals(List.of("Home", "Radio", "Latest", "Photo", "Map"), StartTest.tabs(activity));
		assertEquals(List.of("City Pop", "City Jazz", "City TV"), streams(activity));
		// Files follow the new configuration: button 0's icon holds the bytes of the server's
		// home2.png, and nothing is stored under stream/3.
		assertNull(activity.getDBUtil().readDBBlob("stream/3"));
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/apptronic/1/files/home2.png").toPath()),
				activity.getDBUtil().readDBBlob("button/0"));

		// the next start, without the server, shows the stored configuration
		AppActivity next = AppHost.launch();
		assertEquals(List.of("Home", "Radio", "Latest", "Photo", "Map"), StartTest.tabs(next));
	}

	@Test
	public void anUnmodifiedServerConfigurationKeepsTheStoredOne() throws Exception {
		Path root = Files.createTempDirectory("server");
		Path config = root.resolve(CONFIG);
		Files.createDirectories(config.getParent());
		Files.copy(new File("stubs/server", CONFIG).toPath(), config);
		// older than the bundled configuration's lastmodified, so the server answers 304
		config.toFile().setLastModified(1777593600000L);
		AppServer server = AppHost.startServer(root.toFile());
		try {
			AppActivity activity = AppHost.launch();

			assertEquals(List.of("Home", "Radio", "News", "Photo", "Map"), StartTest.tabs(activity));
			assertEquals(4, activity.getStreamlist().getStreams().size());
		} finally {
			server.stop();
		}
	}

	@Test
	public void theSettingsPageSetsTheLanguageAndTheAppReloadsInIt() throws Exception {
		AppServer server = AppHost.startServer(new File("stubs/server"));
		try {
			AppActivity activity = AppHost.launch();

			AppHost.setLanguage(activity, "de");

			// The setting is stored, and the tab labels and dictionary of the reloaded start come
			// in that language.
			assertEquals("de", activity.getDBUtil().getSetting("language"));
			assertEquals("de", activity.getLanguage());
			assertEquals(List.of("Start", "Radio", "Nachrichten", "Foto", "Karte"), StartTest.tabs(activity));
			assertEquals("Es läuft: ", AppActivity.getDictionary().get("playing"));
			// the new start's connection to the player replaces the first one
			assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());

			// the radio's ticker shows the playing title again
			AppHost.tapTab(activity, 1);
			// The ticker bitmap is rebuilt once a title plays again, so the test polls for it.
			assertTrue(AppHost.waitFor(() -> activity.getTickerBitmap() != null, 5000));
		} finally {
			server.stop();
		}
	}
}
