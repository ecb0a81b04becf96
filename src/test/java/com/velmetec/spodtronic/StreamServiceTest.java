/*
 * Builds a stream of four ICY blocks and feeds it to StreamService.readMetadata through an input
 * that yields at most three bytes per read, then checks which titles reach the listener.
 */
package com.velmetec.spodtronic;

import static org.junit.Assert.assertEquals;

import com.velmetec.apptronic.AppActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The stream's ICY metadata, as StreamService reads it. */
@RunWith(RobolectricTestRunner.class)
public class StreamServiceTest {

	/**
	 * Writes metaint zero audio bytes, a length byte counting 16-byte units, then the UTF-8
	 * metadata zero-padded to that size. For StreamTitle='Night Train'; (26 bytes) the length byte
	 * is 2, followed by 6 padding bytes; empty metadata gives a lone zero byte.
	 */
	private static void block(ByteArrayOutputStream out, int metaint, String metadata) {
		out.write(new byte[metaint], 0, metaint);
		byte[] text = metadata.getBytes(StandardCharsets.UTF_8);
		int length = (text.length + 15) / 16;
		out.write(length);
		out.write(text, 0, text.length);
		out.write(new byte[length * 16 - text.length], 0, length * 16 - text.length);
	}

	@Test
	public void titlesAreReadAcrossShortReadsAndReportedWhenTheyChange() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		block(out, 20, "StreamTitle='Rock 'n' Roll; Live';StreamUrl='';");
		block(out, 20, "");
		block(out, 20, "StreamTitle='Rock 'n' Roll; Live';");
		block(out, 20, "StreamTitle='Night Train';");
		// the network hands the bytes over three at a time, across the blocks' bounds
		InputStream in = new ByteArrayInputStream(out.toByteArray()) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 3));
			}
		};
		final List<String> titles = new ArrayList<String>();
		StreamService service = new StreamService();
		service.setListener(new AppActivity() {
			@Override
			public void handleNewTitle(String title) {
				titles.add(title);
			}
		});

		service.readMetadata(in, 20);

		// The empty block and the repeat of the first title must not be reported again. The
		// apostrophes and semicolon inside the first title must be kept intact.
		assertEquals(List.of("Rock 'n' Roll; Live", "Night Train"), titles);
	}
}
