/*
 * Runs the app as a scripted session. It starts the stub server unless -Dserver=off, taking the
 * server's root from -Dserver.root, and launches the activity. It then runs each
 * whitespace-separated action from -Dactions through act and prints the screen with show. act maps
 * an action name, with an optional argument after the first colon, to the AppHost helpers the
 * tests use, and idles the looper long enough for the result to appear. The run ends with a PNG of
 * the window, which native graphics mode lets the code draw as real pixels.
 */
package com.velmetec.apptronic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velmetec.apptronic.Configuration.Stream;
import com.velmetec.apptronic.ui.CoverFlow;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import appserver.AppServer;

/**
 * The start command (see README): starts the stub server and the app in
 * Robolectric, does what -Dactions says as a user would, then prints what the
 * screen shows and writes it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// With the server off, the app starts from its bundled or stored configuration.
		AppServer server = "off".equals(System.getProperty("server")) ? null
				: AppHost.startServer(new File(System.getProperty("server.root", "stubs/server")));
		// -Dlog=true sends Android log output to standard out.
		if (Boolean.getBoolean("log")) {
			ShadowLog.stream = System.out;
		}
		ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class);
		AppActivity activity = AppHost.launch(controller);
		show("started", activity);
		// An empty property splits into a single empty string, which is skipped.
		for (String action : System.getProperty("actions", "").trim().split("\\s+")) {
			if (action.isEmpty()) {
				continue;
			}
			act(controller, activity, action);
			show(action, activity);
		}
		screenshot(activity, new File("target/screen.png"));
		if (server != null) {
			server.stop();
		}
	}

	private static void act(ActivityController<AppActivity> controller, final AppActivity activity, String action)
			throws Exception {
		// The limit of 2 splits at the first colon only, so "wait:1500" gives "wait" and "1500". A
		// bare "tab" gives an empty argument, which parseInt rejects with NumberFormatException.
		String[] parts = action.split(":", 2);
		String argument = parts.length > 1 ? parts[1] : "";
		switch (parts[0]) {
		case "tab":
			AppHost.tapTab(activity, Integer.parseInt(argument));
			break;
		case "next":
		case "prev":
			AppHost.tab(activity, parts[0].equals("next") ? AppActivity.BUTTON_NAVIGATION_RIGHT_ID
					: AppActivity.BUTTON_NAVIGATION_LEFT_ID).performClick();
			AppHost.idleFor(500);
			break;
		case "info":
			activity.findViewById(R.id.SpodtronicLink_Button).performClick();
			AppHost.idleFor(300);
			// The info page is a web page, and its load must be finished before its title shows.
			AppHost.finishPage(activity, AppActivity.BUTTON_INFO);
			AppHost.idleFor(800);
			break;
		case "back":
			activity.findViewById(R.id.Back_Button).performClick();
			AppHost.idleFor(800);
			break;
		case "stream":
			AppHost.pickStream(activity, Integer.parseInt(argument));
			break;
		case "play":
		case "stop":
			activity.findViewById(parts[0].equals("play") ? R.id.Start_Button : R.id.Stop_Button).performClick();
			AppHost.idleFor(2000);
			break;
		case "call":
			shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(
					argument.equals("end") ? TelephonyManager.CALL_STATE_IDLE : TelephonyManager.CALL_STATE_RINGING);
			AppHost.idleFor(500);
			break;
		case "log":
			activity.triggerLog();
			AppHost.idleFor(1500);
			break;
		case "language":
			AppHost.setLanguage(activity, argument);
			break;
		case "leave":
			controller.pause().stop();
			AppHost.idleFor(500);
			break;
		case "return":
			controller.restart().resume();
			AppHost.idleFor(1000);
			break;
		case "close":
			// onDestroy kills the app's process: nothing of it runs after, so the looper is turned no more
			controller.pause().stop().destroy();
			break;
		case "wait":
			AppHost.idleFor(Long.parseLong(argument));
			break;
		default:
			// An unknown action ends the run with an exception.
			throw new IllegalArgumentException("unknown action " + action);
		}
	}

	private static void show(String step, AppActivity activity) {
		System.out.println("== " + step);
		System.out.println("title: " + ((TextView) activity.findViewById(R.id.Title_TextView)).getText());
		System.out.println("tabs: " + texts(activity.findViewById(R.id.ButtonBar_LinearLayout)));
		if (activity.getStreamlist() != null) {
			List<String> names = new ArrayList<String>();
			for (Stream stream : activity.getStreamlist().getStreams()) {
				names.add(stream.getName());
			}
			CoverFlow coverFlow = activity.getCoverFlow();
			System.out.println("streams: " + names + ", selected: "
					+ names.get(coverFlow.getSelectedItemPosition() % names.size()) + ", player state: "
					+ activity.getPlayerState());
		}
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			// Each posted notification's remote view is inflated so that its texts can be printed.
			View view = notification.contentView.apply(activity, new FrameLayout(activity));
			System.out.println("notification: " + texts(view));
		}
	}

	/** The texts of the shown TextViews below the view. */
	static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		// A view that is not visible is left out together with everything below it. Texts are
		// gathered depth first in child order.
		if (view.getVisibility() != View.VISIBLE) {
			return texts;
		}
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	private static void screenshot(AppActivity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, and drawing the whole tree into it
		// captures the window as shown.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen written to " + file);
	}
}
