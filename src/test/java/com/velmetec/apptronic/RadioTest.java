/*
 * Tests the radio tab against the stub server. Before each test the server starts, the app
 * launches on tab 1 and the test waits until a stream is playing, so every test begins with a
 * stream on. Robolectric's ShadowMediaPlayer stands in for the players, and a create listener
 * collects each one in creation order. Notification 1 is rebuilt from its remote view and read as
 * a list of texts, and the server is stopped after each test.
 */
package com.velmetec.apptronic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import appserver.AppServer;

/** The radio tab: streams played by StreamService from the stub server, with titles, covers and volume. */
@RunWith(RobolectricTestRunner.class)
public class RadioTest {
	/**
	 * The toast text expected when a stream cannot start.
	 */
	private static final String ERROR = "Network error, please try again later";
	private AppServer server;
	private ActivityController<AppActivity> controller;
	private AppActivity activity;
	/**
	 * Filled by the create listener in creation order; a test takes the last entry as the current
	 * player.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

	@Before
	public void startOnTheRadioTab() throws Exception {
		// Registered before the launch so that the first player is caught too.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		server = AppHost.startServer(new File("stubs/server"));
		controller = Robolectric.buildActivity(AppActivity.class);
		activity = AppHost.launch(controller);
		AppHost.tapTab(activity, 1);
		// Every test starts from this playing state, so a failure here comes before any test's own
		// steps.
		assertTrue(AppHost.waitFor(() -> activity.getPlayerState() == AppActivity.PLAYER_STATE_PLAYING, 5000));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private Notification posted() {
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Null when nothing is posted under id 1, which the closing test relies on.
		return shadowOf(manager).getNotification(1);
	}

	private List<String> notification() {
		// Applying the RemoteViews builds real views, so texts can read the stream name first and
		// the title line second.
		return Start.texts(posted().contentView.apply(activity, new FrameLayout(activity)));
	}

	@Test
	public void aPickedStreamPlaysWithItsNameAndItsTitlesInTheNotification() throws Exception {
		AppHost.pickStream(activity, 1);

		// pickStream(activity, 1) picks the second entry, whose stream id is 2.
		assertTrue(AppHost.waitFor(() -> activity.getCurrentStreamId() == 2
				&& activity.getPlayerState() == AppActivity.PLAYER_STATE_PLAYING, 5000));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.Stop_Button).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.Start_Button).getVisibility());
		assertEquals("City Jazz", StartTest.title(activity));
		List<String> titles = Files.readAllLines(new File("stubs/server/radio/2.txt").toPath());
		// The stub's radio/2.txt lists the titles the server may send. The notification's second
		// line must be one of them once the dictionary's "Now playing: " prefix is removed.
		assertTrue(AppHost.waitFor(() -> notification().get(0).equals("City Jazz")
				&& titles.contains(notification().get(1).replace("Now playing: ", "")), 5000));
	}

	@Test
	public void stopStopsThePlayerAndShowsTheStartButton() {
		activity.findViewById(R.id.Stop_Button).performClick();
		AppHost.idleFor(300);

		assertEquals(AppActivity.PLAYER_STATE_STOPPED, activity.getPlayerState());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.Start_Button).getVisibility());
		// A stopped player leaves the notification with the stream's name and an empty title line.
		assertEquals(List.of("City Radio Live", ""), notification());

		activity.findViewById(R.id.Start_Button).performClick();
		assertTrue(AppHost.waitFor(() -> activity.getPlayerState() == AppActivity.PLAYER_STATE_PLAYING, 5000));
	}

	@Test
	public void leftOnAWebTabTheStreamPlaysOnWithNewTitlesInTheNotificationAndTheTabsComeBack() {
		AppHost.tapTab(activity, 0);
		// Pausing and stopping the activity leaves playback running, so the title line keeps
		// changing.
		controller.pause().stop();
		String title = notification().get(1);

		assertTrue(AppHost.waitFor(() -> !notification().get(1).equals(title), 5000));
		assertEquals(AppActivity.PLAYER_STATE_PLAYING, activity.getPlayerState());

		controller.restart().resume();
		AppHost.idleFor(500);
		// On return the tabs come from the server's configuration, which names the third tab
		// "Latest" rather than "News".
		assertEquals(List.of("Home", "Radio", "Latest", "Photo", "Map"), StartTest.tabs(activity));
	}

	@Test
	public void closingTheAppOnAWebTabStopsThePlayerAndLeavesNoNotification() {
		AppHost.tapTab(activity, 0);

		// onDestroy kills the process: nothing of the app runs after it
		controller.pause().stop().destroy();
		// After destroy the state reads stopped and notification 1 is gone.
		assertEquals(AppActivity.PLAYER_STATE_STOPPED, activity.getPlayerState());
		assertNull(posted());
	}

	@Test
	public void aPlayingStreamThatFailsIsRetriedAndOneThatCantStartIsReportedWithTheErrorToast() {
		int started = players.size();
		// An error on the current player makes the app create one more player and play again,
		// without the error toast.
		players.get(started - 1).invokeErrorListener(1, -1004);
		assertEquals(started + 1, players.size());
		assertTrue(AppHost.waitFor(() -> activity.getPlayerState() == AppActivity.PLAYER_STATE_PLAYING, 5000));
		assertNotEquals(ERROR, ShadowToast.getTextOfLatestToast());

		// Makes preparing stream 2's URL throw, so the next start of that stream fails.
		ShadowMediaPlayer.addException(DataSource.toDataSource(AppHost.SERVER + "/radio/2"),
				new IOException("refused"));

		AppHost.pickStream(activity, 1);

		// Checked straight after pickStream with no wait: a stream that cannot start stops at
		// once, shows the toast and brings back the start button.
		assertEquals(AppActivity.PLAYER_STATE_STOPPED, activity.getPlayerState());
		assertEquals(ERROR, ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.Start_Button).getVisibility());
	}

	@Test
	public void thePlayingStreamsCoverShowsOnTheWheelAndAnotherStreamsIsDropped() {
		assertTrue(AppHost.waitFor(() -> activity.getCover() != null, 5000));
		AppHost.idleFor(300);
		ImageView shown = (ImageView) activity.getCoverFlow().getSelectedView();
		// The selected wheel item shows the very Drawable instance the activity holds as its
		// cover.
		assertSame(activity.getCover(), shown.getDrawable());

		BitmapDrawable other = new BitmapDrawable(activity.getResources(),
				Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		// A cover given for a stream id other than the playing one leaves the activity with no
		// cover rather than replacing it.
		activity.setCover(2, other);
		assertNull(activity.getCover());
	}

	@Test
	public void aVideoStreamPlaysOnTheVideoSurfaceAndTurnsToLandscapeOnItsSide() {
		SurfaceView video = activity.findViewById(R.id.VideoView);
		// Index 2 is the third entry, the video stream.
		AppHost.pickStream(activity, 2);
		AppHost.idleFor(300);

		assertEquals(AppActivity.PLAYER_STATE_PLAYING, activity.getPlayerState());
		assertEquals("City TV", StartTest.title(activity));
		assertEquals(View.VISIBLE, video.getVisibility());
		assertEquals(View.GONE, activity.getCoverFlow().getVisibility());

		// Turning the device on its side requests landscape and hides the main layout; turning it
		// back restores portrait and the layout.
		AppHost.rotate(activity, true);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		assertEquals(View.GONE, activity.findViewById(R.id.MainLayout).getVisibility());

		AppHost.rotate(activity, false);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.MainLayout).getVisibility());
	}

	@Test
	public void theVolumeBarSetsAndFollowsTheMusicVolume() {
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		SeekBar volume = activity.findViewById(R.id.Volume_SeekBar);

		// The bar writes STREAM_MUSIC directly, and a change made elsewhere reaches the bar within
		// 3000 ms.
		volume.setProgress(3);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		assertTrue(AppHost.waitFor(() -> volume.getProgress() == 5, 3000));
	}

	@Test
	public void aPhoneCallFadesTheStreamAndItsEndRaisesIt() {
		ShadowMediaPlayer player = players.get(players.size() - 1);
		TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);

		// A ringing call lowers the player's left volume below half, and the idle state restores
		// exactly 1.0.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		AppHost.idleFor(100);
		assertTrue(player.getLeftVolume() < 0.5f);

		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		AppHost.idleFor(100);
		assertEquals(1.0f, player.getLeftVolume(), 0.0f);
	}
}
