/*
 * Checks the groundwork the app's start relies on. It parses the bundled config.xml through
 * AppActivity's private parseConfiguration, and it stores and deletes blobs, objects and settings
 * with DBUtil. It also checks how Util.getFilename names a download, and it makes conditional
 * fetches with Util.fetchFile. Each test stands alone. Only the fetch test starts an AppServer,
 * and it stops it in a finally block so later tests never find a server running.
 */
package com.velmetec.apptronic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velmetec.apptronic.Configuration.Buttonbar;
import com.velmetec.apptronic.Configuration.Stream;
import com.velmetec.apptronic.util.DBUtil;
import com.velmetec.apptronic.util.Util;
import com.velmetec.apptronic.util.Util.HttpResult;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import appserver.AppServer;

/** The parts the start rests on: the configuration's parsing and rules, the database, file fetching. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {

	/**
	 * Reaches the private parser by reflection and calls it on an activity that is built but never
	 * created, so no lifecycle method runs first. The input stream is closed even when parsing
	 * throws, and a parser exception arrives wrapped in InvocationTargetException.
	 */
	static Configuration parse(File file) throws Exception {
		Method parse = AppActivity.class.getDeclaredMethod("parseConfiguration", InputStream.class);
		parse.setAccessible(true);
		InputStream in = new FileInputStream(file);
		try {
			return (Configuration) parse.invoke(Robolectric.buildActivity(AppActivity.class).get(), in);
		} finally {
			in.close();
		}
	}

	@Test
	public void theBundledConfigurationIsParsedWithItsRules() throws Exception {
		Configuration configuration = parse(new File("src/main/assets/config.xml"));
		Buttonbar buttonbar = configuration.getButtonbar();

		assertEquals(1, configuration.getId());
		// getAllButtons counts 9 while getButtons yields only 7 tab ids. The other buttons, such
		// as the id -2 navigation button, are found by getButtonById but have no tab index.
		assertEquals(9, buttonbar.getAllButtons().size());
		List<Integer> tabs = new ArrayList<Integer>();
		for (Buttonbar.Button button : buttonbar.getButtons()) {
			tabs.add(button.getId());
		}
		assertEquals(List.of(0, 1, 2, 3, 4, 5, 49), tabs);
		// The index is a position in the tab list: id 49 comes seventh, so its index is 6.
		assertEquals(6, buttonbar.getButtonIndex(49));
		assertEquals(-1, buttonbar.getButtonIndex(-2));
		assertEquals("navigation/right", buttonbar.getButtonById(-2).getMimetype());
		// An id the configuration lacks yields null, not an exception.
		assertNull(buttonbar.getButtonById(7));

		List<Stream> streams = buttonbar.getButtonById(1).getStreamlist().getStreams();
		assertEquals(4, streams.size());
		assertEquals("http://localhost:18080/radio/2", streams.get(1).getUrl());
		assertTrue(streams.get(2).getAd().startsWith("smartclip://capping60/"));
		assertEquals("video/stream", streams.get(3).getMimetype());

		assertFalse(configuration.getTheme().isDarkencolors());
		assertTrue(configuration.getTheme().isHeaderbarcolor());
		assertEquals("#101820", configuration.getTheme().getPalette("dark").getBg());
		assertEquals("Now playing: ", configuration.getDictionary().get("playing"));
		assertEquals("About", configuration.getInfo().getTitle());
	}

	@Test
	public void blobsAndObjectsAreKeptUntilDeleted() throws Exception {
		DBUtil db = new DBUtil(RuntimeEnvironment.getApplication());
		byte[] icon = { 1, 2, 3, 4 };

		// The third argument bounds the blob's length: 4 admits the four bytes, and -1 sets no
		// bound.
		db.writeDBBlob("button/1", new ByteArrayInputStream(icon), 4);
		db.writeDBBlob("button/2", new ByteArrayInputStream(icon), -1);
		assertArrayEquals(icon, db.readDBBlob("button/1"));
		try {
			// A bound of 3 for four bytes must throw IOException and leave nothing stored under
			// the key.
			db.writeDBBlob("button/3", new ByteArrayInputStream(icon), 3);
			fail("a blob larger than its bound is refused");
		} catch (IOException e) {
			assertNull(db.readDBBlob("button/3"));
		}

		Configuration configuration = parse(new File("src/main/assets/config.xml"));
		// Objects go through the same store, and the name read back shows the parsed configuration
		// survives the round trip.
		db.writeDBObject("config", configuration, -1);
		Configuration read = (Configuration) db.readDBObject("config");
		assertEquals("Radio", read.getButtonbar().getButtonById(1).getName());
		// An unknown key reads as null for objects just as for blobs.
		assertNull(db.readDBObject("other"));

		db.deleteDBBlob("button/1");
		assertNull(db.readDBBlob("button/1"));
		assertArrayEquals(icon, db.readDBBlob("button/2"));
		db.setSetting("language", "de");
		// A null key removes every blob and stored object, while settings are kept apart and
		// survive it, as the last assertion shows.
		db.deleteDBBlob(null);
		assertNull(db.readDBBlob("button/2"));
		assertNull(db.readDBObject("config"));
		assertEquals("de", db.getSetting("language"));
	}

	@Test
	public void bundledFilesAreNamedByTheirUrlsExtension() {
		// The name is the given name plus the extension of the URL path's last segment. The dot in
		// "a.b" is not taken as an extension, and a last segment without a dot leaves the name
		// bare.
		assertEquals("splash.png", Util.getFilename("splash", "http://localhost:18080/apptronic/1/files/splash.png"));
		assertEquals("3.jpg", Util.getFilename("3", "http://localhost:18080/a.b/photo.jpg"));
		assertEquals("streamlist", Util.getFilename("streamlist", "http://localhost:18080/a.b/list"));
	}

	@Test
	public void filesAreFetchedWhenModifiedAndNullWhenNotToBeHad() throws Exception {
		String url = AppHost.SERVER + "/apptronic/1/files/splash.png";
		// With no server listening, the fetch yields null rather than throwing.
		assertNull(Util.fetchFile(url, null));

		AppServer server = AppHost.startServer(new File("stubs/server"));
		try {
			HttpResult result = Util.fetchFile(url, null);
			assertFalse(result.isNotModified());
			assertTrue(result.getIn().readAllBytes().length > 0);

			// Sending back the server's own Last-Modified gets a not-modified result, while a far
			// older date gets the file again. A missing file yields null, just as no server does.
			assertTrue(Util.fetchFile(url, result.getLastmodified()).isNotModified());
			assertFalse(Util.fetchFile(url, "Thu, 01 Jan 1970 00:00:00 GMT").isNotModified());
			assertNull(Util.fetchFile(AppHost.SERVER + "/apptronic/1/files/missing.png", null));
		} finally {
			server.stop();
		}
	}
}
