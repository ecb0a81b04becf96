/*
 * Drives AppActivity under Robolectric from the outside: startServer serves the app's files on a
 * fixed port, launch binds StreamService and prepares the media player and accelerometer shadows
 * before setting up the activity, and the other helpers pick streams, switch language, rotate and
 * tap tabs. Almost every step ends in waitFor or idleFor, which move the main looper in small
 * steps along with real time, since the app's own threads and timers need both.
 */
package com.velmetec.apptronic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;

import com.velmetec.apptronic.ui.AppView;
import com.velmetec.apptronic.ui.CoverFlow;
import com.velmetec.apptronic.ui.CoverFlowAdapter;
import com.velmetec.apptronic.ui.UIState;
import com.velmetec.spodtronic.StreamService;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import appserver.AppServer;

/**
 * The host's part of a run under Robolectric, as a device and its user would
 * do it: the stub server at the manifest's address, the bound StreamService,
 * MediaPlayer knowing the server's streams, the main looper turning, taps.
 */
class AppHost {
	static final int PORT = 18080;
	/**
	 * SERVER must equal the address the app's configuration points at, and the port must be free
	 * for the run.
	 */
	static final String SERVER = "http://localhost:" + PORT;

	static AppServer startServer(File root) throws Exception {
		AppServer server = new AppServer(root, PORT);
		server.start();
		return server;
	}

	/** Starts AppActivity and turns the main looper until the splash has gone and the tabs show. */
	static AppActivity launch() {
		return launch(Robolectric.buildActivity(AppActivity.class));
	}

	static AppActivity launch(ActivityController<AppActivity> controller) {
		Application app = RuntimeEnvironment.getApplication();
		// setupService creates the service, and the shadow hands its binder to any bindService for
		// this component, so the activity talks to this very instance.
		StreamService service = Robolectric.setupService(StreamService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, StreamService.class), service.onBind(null));
		for (int id = 1; id <= 4; id++) {
			// Each of /radio/1 to /radio/4 is registered with duration -1 and a preparation delay
			// of 100 ms, so the shadow player can prepare these urls.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SERVER + "/radio/" + id),
					new ShadowMediaPlayer.MediaInfo(-1, 100));
		}
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		final AppActivity activity = controller.setup().get();
		waitFor(() -> activity.getUiState().isSplashClosed()
				&& AppActivity.getSplashView(activity).getVisibility() == View.GONE, 20000);
		return activity;
	}

	/** Turns the wheel to the stream and taps it, then waits until it plays. */
	static void pickStream(final AppActivity activity, final int index) {
		CoverFlow coverFlow = activity.getCoverFlow();
		int position = ((CoverFlowAdapter) coverFlow.getAdapter()).getMidpoint() + index;
		coverFlow.setSelection(position);
		idleFor(200);
		coverFlow.performItemClick(coverFlow.getSelectedView(), position, position);
		final SurfaceView video = activity.findViewById(R.id.VideoView);
		waitFor(() -> {
			// a device creates the video view's surface once it shows
			if (video.getVisibility() == View.VISIBLE) {
				// surfaceCreated may be called on several passes while the view is visible; the
				// wait ends once the chosen stream plays, or after 3 s even if it doesn't.
				activity.surfaceCreated(video.getHolder());
			}
			return activity.getCurrentStreamIndex() == index
					&& activity.getPlayerState() == AppActivity.PLAYER_STATE_PLAYING;
		}, 3000);
	}

	/** Calls the settings page's appsettings.setLanguage as its script does, then waits for the new start. */
	static void setLanguage(final AppActivity activity, final String language) throws Exception {
		final UIState before = activity.getUiState();
		final AppActivity.SettingsCallback settings = (AppActivity.SettingsCallback) shadowOf(
				page(activity, AppActivity.BUTTON_SETTINGS)).getJavascriptInterface("appsettings");
		// The bridge is called from its own thread, as a WebView calls JavaScript interfaces off
		// the main thread; join waits only for the call, not for the restart.
		Thread bridge = new Thread(() -> settings.setLanguage(language));
		bridge.start();
		bridge.join();
		// The restart shows as a new UIState object, compared by reference with the one taken
		// before the call.
		waitFor(() -> activity.getUiState() != before && activity.getUiState().isSplashClosed()
				&& AppActivity.getSplashView(activity).getVisibility() == View.GONE, 20000);
	}

	/** Turns the device upright or on its side, as its accelerometer tells. */
	static void rotate(AppActivity activity, boolean landscape) {
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		// Gravity of 9.8 along negative x reads as lying on its side, along positive y as upright.
		float[] gravity = landscape ? new float[] { -9.8f, 0, 0 } : new float[] { 0, 9.8f, 0 };
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(gravity).build());
		idleFor(200);
	}

	/** Turns the main looper until the condition holds; false when the time ran out. */
	static boolean waitFor(BooleanSupplier condition, long millis) {
		// Each pass moves the looper clock 20 ms and runs what fell due, checks the condition,
		// then sleeps 20 ms of real time so background threads progress; the condition is checked
		// at least once even for millis 0.
		long end = System.currentTimeMillis() + millis;
		while (true) {
			// the looper's clock goes with the real time that the app's timers and threads take
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	static void idleFor(long millis) {
		// A condition that never holds makes this run the whole time: idleFor(200) makes about ten
		// passes and moves the looper clock about 200 ms.
		waitFor(() -> false, millis);
	}

	/** The tab button (or tied navigation button) with that id in the tab bar. */
	static View tab(AppActivity activity, int id) {
		ViewGroup bar = activity.findViewById(R.id.ButtonBar_LinearLayout);
		for (int i = 0; i < bar.getChildCount(); i++) {
			ViewGroup screen = (ViewGroup) bar.getChildAt(i);
			for (int j = 0; j < screen.getChildCount(); j++) {
				// Only children of visible screens match; the first match wins, and null means no
				// visible tab has the id.
				if (screen.getVisibility() == View.VISIBLE && screen.getChildAt(j).getId() == id) {
					return screen.getChildAt(j);
				}
			}
		}
		return null;
	}

	/** Taps the tab, then lets its page finish loading as the web view would. */
	static void tapTab(AppActivity activity, int id) {
		tab(activity, id).performClick();
		idleFor(300);
		// Only tabs with a page under WebSubscreen get a finished load; the others just idle.
		if (activity.findViewById(R.id.WebSubscreen).findViewById(id) != null) {
			finishPage(activity, id);
		}
		idleFor(800);
	}

	static AppView page(AppActivity activity, int id) {
		ViewGroup layout = activity.findViewById(R.id.WebSubscreen).findViewById(id);
		return (AppView) layout.getChildAt(0);
	}

	/** Hands the page's finished load to its WebViewClient, as the web view does. */
	static void finishPage(AppActivity activity, int id) {
		WebView view = page(activity, id);
		// as on a device, the finished page joins the history, and clearHistory keeps the page shown
		WebHistoryItem shown = view.copyBackForwardList().getCurrentItem();
		if (shown == null || !shown.getUrl().equals(view.getUrl())) {
			shadowOf(view).pushEntryToHistory(view.getUrl());
		}
		shadowOf(view).getWebViewClient().onPageFinished(view, view.getUrl());
		// If the callback left the history empty, the url is pushed again so the list still holds
		// the shown page.
		if (view.copyBackForwardList().getSize() == 0) {
			shadowOf(view).pushEntryToHistory(view.getUrl());
		}
	}
}
