package com.velmetec.apptronic;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.MapView.ReticleDrawMode;
import com.velmetec.apptronic.Configuration.Buttonbar;
import com.velmetec.apptronic.Configuration.Buttonbar.Button;
import com.velmetec.apptronic.Configuration.Cacheable;
import com.velmetec.apptronic.Configuration.Headerbar;
import com.velmetec.apptronic.Configuration.Home;
import com.velmetec.apptronic.Configuration.Icon;
import com.velmetec.apptronic.Configuration.Info;
import com.velmetec.apptronic.Configuration.Poweredby;
import com.velmetec.apptronic.Configuration.Splash;
import com.velmetec.apptronic.Configuration.Stream;
import com.velmetec.apptronic.Configuration.StreamList;
import com.velmetec.apptronic.Configuration.StreamMetaData;
import com.velmetec.apptronic.Configuration.Theme;
import com.velmetec.apptronic.ui.AppView;
import com.velmetec.apptronic.ui.CoverFlow;
import com.velmetec.apptronic.ui.CoverFlowAdapter;
import com.velmetec.apptronic.ui.ExtVideoView;
import com.velmetec.apptronic.ui.FitTextView;
import com.velmetec.apptronic.ui.LiquidAd;
import com.velmetec.apptronic.ui.LogView;
import com.velmetec.apptronic.ui.TickerView;
import com.velmetec.apptronic.ui.UIState;
import com.velmetec.apptronic.util.DBUtil;
import com.velmetec.apptronic.util.Util;
import com.velmetec.apptronic.util.Util.HttpResult;
import com.velmetec.spodtronic.AlbumArtThread;
import com.velmetec.spodtronic.StreamService;
import com.velmetec.spodtronic.StreamStartException;
import com.loopj.android.http.PersistentCookieStore;
import com.ois.android.OIS;
import com.ois.android.controller.OISinstreamController;
import com.ois.android.controller.OISinstreamController.ResponseListener;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.basic.BooleanConverter;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;
import com.widespace.AdInfo.AdType;
import com.widespace.AdSpace;
import com.widespace.exception.ExceptionTypes;
import com.widespace.interfaces.AdErrorEventListener;
import com.widespace.interfaces.AdEventListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.protocol.ClientContext;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class AppActivity extends MapActivity implements OnClickListener,
		OnItemClickListener, SurfaceHolder.Callback, AnimationListener,
		OnSeekBarChangeListener, AdEventListener {
	// special button ids
	public static final int BUTTON_NAVIGATION_LEFT_ID = -1;
	/**
	 * Negative ids mark the arrow layouts built in setupButtons; onClick sends every negative id
	 * it has not matched earlier to applyButtonBarViewTransition, which scrolls left only for
	 * BUTTON_NAVIGATION_LEFT_ID.
	 */
	public static final int BUTTON_NAVIGATION_RIGHT_ID = -2;
	/**
	 * Id of the info page layout; it gets no tab icon in initializeUI, and activatePage accepts it
	 * even when the button bar holds no button with this id.
	 */
	public static final int BUTTON_INFO = -4;
	/**
	 * The web page of the button with this id is the only one that gets the SettingsCallback
	 * bridge, under the JavaScript name appsettings.
	 */
	public static final int BUTTON_SETTINGS = 49;

	public static final int BUTTON_UNDEFINED_ID = 0;

	private static final String TAG = "AppActivity";
	private static final String NUMBER_REG_EXPRESSION = "[0-9]+";

	/**
	 * Matches a capping marker inside a preroll URL, such as capping30/ or capping30*;
	 * getCappingTime reads the number out of it and startStreaming strips the whole marker before
	 * the URL is used.
	 */
	private static final String SMARTCLIP_CAPPING_REG_EXPRESSION = "capping[0-9]+[/*]";

	// player states
	public static final int PLAYER_STATE_INITIALIZING = -1;
	/**
	 * playerState starts at PLAYER_STATE_INITIALIZING and moves to the others through
	 * setPlayerState; several checks treat INITIALIZING like STOPPED when deciding whether a tap
	 * should start playback.
	 */
	public static final int PLAYER_STATE_STOPPED = 0;
	public static final int PLAYER_STATE_PREPARING = 1;
	public static final int PLAYER_STATE_PLAYING = 2;
	/**
	 * Limit of 64 MiB (64 * 1024 * 1024 = 67,108,864 bytes) on the summed size of cached preroll
	 * files that addPrerollFile keeps.
	 */
	public static final long PREROLL_CACHE_MAX_SIZE = 64L * 1024L * 1024L;

	/**
	 * Static so the static helpers getResourceId, getVersion and getDictionary can reach them;
	 * onDestroy kills the process, so onCreate sets them afresh on every launch.
	 */
	private static String server;
	private static String packageName;
	protected static Configuration configuration;

	public static final String SHARED_REG_KEY = "registration";

	/**
	 * Delay in milliseconds (30 s) between the in-page ad reporting loaded and runAdDelayed
	 * running it again; see onAdLoaded.
	 */
	private static final int RUN_AD_FREQUENCY = 30000;

	private static String appVersion = null;
	public static final int EXTERNAL_ACTIVITY_END = 1;
	/**
	 * Built in onCreate: the web view's default user agent with the app id and version appended,
	 * and a separate, shorter one for stream requests.
	 */
	public static String userAgent = null;
	public static String streamUserAgent = null;

	private static String PREROLL_SID = "";

	/**
	 * Base address of the configuration service; onCreate sets it from the server meta-data and
	 * fetchCurrentConfiguration extends it to the full config.xml path.
	 */
	private static String configUrl = null;

	/**
	 * Names of the Cacheable parts of the configuration stored as database blobs; each name is
	 * both the blob key and, with its first letter capitalised, the getter looked up by
	 * reflection, so splash becomes getSplash.
	 */
	private static final List<String> assets = Arrays.asList("splash",
			"headerbar", "buttonbar");

	/**
	 * Ad strings in the configuration carry these scheme prefixes; the code cuts the prefix off by
	 * its length to get the ad space SID or the preroll URL.
	 */
	private static final String WIDESPACE_TYPE_PREFIX = "widespace://";
	private static final String SMARTCLIP_TYPE_PREFIX = "smartclip://";

	private RelativeLayout radioLayout;
	private CoverFlow coverFlow;
	private CoverFlowAdapter coverFlowAdapter;

	/**
	 * Cover art shown for the playing stream, or null; setCover replaces it and hands the old
	 * drawable to the adapter for recycling.
	 */
	private BitmapDrawable coverArt;

	/**
	 * Per stream index, true once a preroll for that index has finished (set in proceedStart),
	 * which makes the next startStreaming call skip the preroll; PulseAnimationListener resets the
	 * current index to false so a later tap plays a preroll again.
	 */
	private HashMap<Integer, Boolean> prerollLoaded;

	private Animation slideMiddleToRightAnimation;
	private Animation slideLeftToMiddleAnimation;

	private Animation slideRightToMiddleAnimation;
	private Animation slideMiddleToLeftAnimation;
	private Animation slideNavigationMiddleToRightAnimation;
	private Animation slideNavigationLeftToMiddleAnimation;

	private Animation slideNavigationRightToMiddleAnimation;
	private Animation slideNavigationMiddleToLeftAnimation;
	private Animation pulseAnimation;

	private RelativeLayout mapLayout;
	private RelativeLayout contentLayout;
	private SurfaceView videoView;
	private SurfaceView adView;
	private RelativeLayout videoHolder;
	private FrameLayout smartClipLayout;
	private RelativeLayout adLayout;
	private View adControlView;

	private View adCloseView;

	/**
	 * Height of the ad control bar, read in initializeUI and subtracted from the space an ad video
	 * may take in setAdVideoSize.
	 */
	private int adControlHeight;

	private ProgressBar progressBar;
	private RelativeLayout rootLayout;

	private AdSpace splashAdView;

	private ImageButton startButton;
	private ImageButton stopButton;

	private ImageView adClose;
	private ImageView infoButton;
	private SeekBar volumeSeekBar;
	private ImageView backButton;
	private FitTextView titleTextView;
	/**
	 * Maps each button id, plus BUTTON_INFO, to the layout shown for it; stream buttons share the
	 * radio layout, other buttons get a layout whose first child is an AppView. removeWebViews
	 * clears it and initializeUI fills it again.
	 */
	private TreeMap<Integer, RelativeLayout> buttonViewMap = null;

	private HashMap<Integer, BitmapDrawable> buttonIconMap;

	/**
	 * One horizontal LinearLayout per screen of tab buttons; navigationIndex selects the one that
	 * is visible.
	 */
	private ArrayList<LinearLayout> navigationSubscreenList;

	/**
	 * Parallel lists with one entry per real button, in the order of getButtons();
	 * refreshTabButtonGfx walks them alongside that list, so the orders must stay the same.
	 */
	private ArrayList<LinearLayout> navigationItemLayoutList;
	private ArrayList<ImageView> navigationItemButtonList;
	private ArrayList<TextView> navigationItemTextList;
	/**
	 * Height of the area an ad is centred in, keyed by button id: the cover flow height for stream
	 * buttons and the content area height for web pages, both as measured when initializeUI ran.
	 */
	private Map<Integer, Integer> adHeightMap = new HashMap<Integer, Integer>();

	/**
	 * The layout currently in front; executeViewTransition sets it, and null means nothing has
	 * been shown since the last (re)build, so the next view appears without sliding.
	 */
	private View currentMainView;

	private boolean forceConfigReload = false;

	/**
	 * Index into streamlist.getStreams() of the selected stream; -1 until initializeUI derives it
	 * from the cover flow selection.
	 */
	int currentStreamIndex = -1;

	private String streamAction = null;
	/**
	 * Row id of the open tab log entry, or -1 when none is open; removeWebViews closes the entry
	 * only when one is set.
	 */
	private int buttonLogId = -1;

	private int playerState = PLAYER_STATE_INITIALIZING;

	private int currentButtonId = 0;

	/**
	 * Index into navigationSubscreenList of the visible screen of tab buttons.
	 */
	private int navigationIndex = 0;

	/**
	 * Whether the soft keyboard was last seen open, so the global layout listener acts only when
	 * that changes and not on every layout pass.
	 */
	private boolean keyboardShown;

	/**
	 * Holds the persistent cookie store; getHttpContext hands out fresh contexts that share it.
	 */
	private BasicHttpContext httpContext;

	private NotificationManager notificationManager;
	private PendingIntent resultPendingIntent;

	/**
	 * Station name reported by the stream; used as ticker text when the stream has no metadata and
	 * the reported title is blank.
	 */
	private String radioNamefromWeb = null;

	/**
	 * Partial wake lock that keeps the CPU running during playback; the volume timer in
	 * initializeUI takes and releases it, and onPause releases it.
	 */
	PowerManager.WakeLock wakeLock = null;
	private Timer tickerTimer;
	private TickerView tickerView = null;
	private Bitmap tickerBitmap;

	DBUtil dbUtil = null;
	LogThread logThread = null;

	protected StreamService streamService = null;
	private ServiceConnection conn = null;

	private Configuration.StreamList streamlist = null;

	private String streamTitle = null;
	private long currentButtonStart;
	private long currentStreamStart;
	/**
	 * Id of the log row for the stream now playing, 0 when none is open.
	 */
	private int currentStreamEventId = 0;

	private PhoneStateListener phoneStateListener = null;
	private Timer volumeTimer = null;
	private Timer adTimer;
	private Timer adCloseTimer = null;
	private OISinstreamController instreamSDK;
	/**
	 * True while a call rings or is active, and also set by the back key; it reaches
	 * removeWebViews negated from onPause and from SettingsCallback.
	 */
	private boolean inCall = false;
	/**
	 * True from runSmartclipPreroll until proceedStart; while set, runWidespaceAd does nothing and
	 * stopStreaming leaves the in-page ad hidden.
	 */
	private boolean prerollActive;
	private ExtVideoView smartclipView;
	/**
	 * Geometry from updateDisplay used to size the preroll player: the display size, and a preview
	 * box computed for portrait.
	 */
	private int orientation;
	private int previewWidth;
	private int previewHeight;
	private int displayWidth;
	private int displayHeight;

	private AdSpace widespaceView;

	/**
	 * True while an activity started through startExternalActivityForResult is in front; it blocks
	 * raiseVolume and makes onPageFinished ignore page loads.
	 */
	private boolean inSubActivity = false;

	/**
	 * True after removeWebViews has torn down the UI; it keeps removeWebViews from running twice
	 * and tells onResume and onRestart to rebuild with initializeUI.
	 */
	private boolean stopped = false;

	/**
	 * Whether the splash or any button has an ad; set by checkAdPermissions and required for
	 * initializeUI to create the in-page ad view.
	 */
	private boolean hasAds = true;

	private AppOrientationListener orientationListener = null;

	/**
	 * Counter for the splash fade-out in closeSplash, stepping down from 256 by 8.
	 */
	private int splashAlpha;

	private String language = null;
	/**
	 * Becomes false once a configuration is read from the database; while true, onCreate copies
	 * the bundled configuration and images into the database.
	 */
	private boolean defaultConfiguration = true;

	private String apiKey = null;

	private AlbumArtThread albumArtThread;
	private ImageView splashView;
	private BitmapDrawable splashImage = null;
	private BitmapDrawable buttonBarImage = null;
	private BitmapDrawable headerBarImage = null;
	private BitmapDrawable backgroundImage = null;
	/**
	 * Splash and loading state shared with other classes; it is also the monitor closeSplash waits
	 * on and initializeUI notifies.
	 */
	private UIState uiState = null;
	private boolean debuggable = false;
	private long splashTime;
	/**
	 * Fires 4 s after the splash appears and closes it even when the splash ad never responds;
	 * onSplash, onAdLoaded and onAdClosed cancel it.
	 */
	Timer splashProgressTimer;
	/**
	 * Set when the splash timer closed the splash ad itself, which sends closeSplash down the
	 * fade-out path instead of the ad path.
	 */
	private boolean splashAdTimeout = false;

	/**
	 * Minimum seconds between two prerolls, read from the last preroll URL; 0 means no limit.
	 */
	private Integer smartclipCappingTimeSeconds = 0;
	/**
	 * Start time in ms of the last preroll, 0 before the first one.
	 */
	private long smartclipBeginTime = 0L;

	/**
	 * Bridge handed to the settings page's JavaScript as appsettings; the WebView calls such
	 * bridges on its own background thread, so the UI work in setLanguage is posted with
	 * runOnUiThread.
	 */
	public class SettingsCallback {
		private AppActivity appActivity;

		public SettingsCallback(AppActivity appActivity) {
			this.appActivity = appActivity;
		}

		/**
		 * Stores the new language, then tears down the pages and shows the splash again, so
		 * displaySplash fetches the configuration for the new language and rebuilds the UI from
		 * it.
		 */
		public void setLanguage(final String language) {
			appActivity.setLanguage(language);
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					removeWebViews(!inCall);
					currentMainView = null;
					stopped = false;
					uiState.setInitialized(false);
					displaySplash();
				}
			});
		}

		public String getLanguage() {
			return appActivity.getLanguage();
		}
	}

	/**
	 * Posts runAdDelayed to re-run the in-page ad; runSmartclipPreroll removes a pending post so
	 * the ad stays off during a preroll.
	 */
	private Handler runAdHandler;

	/**
	 * Re-reads the display size on every focus change so the preroll player matches the
	 * orientation in force.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		updateDisplay();
	}

	/**
	 * Sets up system services, the preroll player and the configuration, then shows the splash.
	 * The configuration comes from the database when one was saved; otherwise config.xml and all
	 * bundled images are copied from the assets into the database first. Any failure calls
	 * displayFatalError and returns, which finishes the activity.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		prerollLoaded = new HashMap<Integer, Boolean>();
		// packageName has to be set before getResourceId is used below, since that builds the R
		// class name from it.
		packageName = getPackage(this, AppActivity.class);

		Intent resultIntent = new Intent(this, AppActivity.class);
		resultIntent.setAction(Intent.ACTION_MAIN);

		// Tapping the ongoing notification reopens this activity; FLAG_UPDATE_CURRENT keeps
		// reusing one PendingIntent.
		resultPendingIntent = PendingIntent.getActivity(getApplicationContext(),
				0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		httpContext = new BasicHttpContext();
		PersistentCookieStore cookieStore = new PersistentCookieStore(this);
		httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

		appVersion = AppActivity.getVersionName(this, AppActivity.class);

		// Wakelock to prevent CPU sleep
		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// Only created here; nothing holds it until the volume timer in initializeUI acquires it
		// during playback.
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"StreamWake");

		runAdHandler = new Handler();
		// adding listener (to react on incoming or outgoing calls)
		phoneStateListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {

				// Ringing or off-hook fades the stream down; idle raises it again, unless a
				// sub-activity is open (see raiseVolume).
				if (state == TelephonyManager.CALL_STATE_RINGING
						|| state == TelephonyManager.CALL_STATE_OFFHOOK) {
					inCall = true;
					fadeVolume();
				} else {
					inCall = false;
					raiseVolume();
				}

				super.onCallStateChanged(state, incomingNumber);
			}
		};

		TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (mgr != null) {
			mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
		// In a debuggable build, tapping the current tab again colours the title red and re-runs
		// the in-page ad (see onClick).
		debuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

		setContentView(getResourceId("layout.main"));
		smartclipView = (ExtVideoView) findViewById(getResourceId("id.videoView"));
		videoHolder = (RelativeLayout) findViewById(getResourceId("id.videoHolder"));
		smartClipLayout = (FrameLayout) findViewById(getResourceId("id.smartClipPrerollContainer"));
		// Kept hidden until runSmartclipPreroll shows it.
		hideSmartClip();

		// The preroll controller renders into videoHolder; its close button delay is set to 1 on
		// its config.
		instreamSDK = new OIS(this).instreamController(videoHolder);
		instreamSDK.config().setLinearCloseButtonDelay(1);

		instreamSDK.setResponseListener(new ResponseListener() {

			@Override
			public boolean handleClickThru(String url) {
				return false;
			}

			@Override
			public void didFailLoad() {
			}

			@Override
			public void willShowAd() {
			}

			// Called when the preroll is done: flags the preroll as played for this stream index,
			// so the startStreaming call below skips it and starts the stream, and re-enables the
			// player buttons that hideControls disabled.
			@Override
			public void proceedStart() {
				Log.d(TAG, "proceedStart called");
				prerollActive = false;
				prerollLoaded.put(currentStreamIndex, true);
				smartclipView.stopPlayback();
				hideSmartClip();
				startStreaming(currentStreamIndex, "streamlist");
				raiseVolume();
				startButton.setEnabled(true);
				stopButton.setEnabled(true);
			}

			@Override
			public void proceedEnd() {
				Log.d(TAG, "proceedEnd called");
			}

			@Override
			public void updateProgress(int durationTime, int positionTime, int bufferPercent) {
			}

			@Override
			public void showControls() {
			}

			// The player buttons stay disabled while the preroll shows its own controls, until
			// proceedStart turns them back on.
			@Override
			public void hideControls() {
				Log.d(TAG, "hideControls called");
				startButton.setEnabled(false);
				stopButton.setEnabled(false);
			}

			@Override
			public void pauseContent(boolean pause) {
				if (pause) {
					smartclipView.pause();
				} else {
					smartclipView.start();
				}
			}

			// After a midroll the player gets back the size updateDisplay chose for the current
			// orientation.
			@Override
			public void midrollIsActive(boolean active) {
				if (active) {
					// move the player out of view while the midroll is shown
					smartclipView.setDimensions(1, 1);
					smartclipView.getHolder().setFixedSize(1, 1);
				} else if (orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
					smartclipView.setDimensions(displayHeight, displayWidth);
					smartclipView.getHolder().setFixedSize(displayHeight,
							displayWidth);
				} else {
					smartclipView.setDimensions(previewWidth, previewHeight);
					smartclipView.getHolder().setFixedSize(previewWidth,
							previewHeight);
				}
			}

			@Override
			public void linearPreparedToPlay() {
			}

			// Tells the controller what size to use for the ad: the full display in landscape, the
			// computed preview box in portrait.
			@Override
			public int[] updateDimensions(int adWidth, int adHeight) {
				int[] dimensions = null;
				if (orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
					dimensions = new int[] { displayWidth, displayHeight };
				} else {
					dimensions = new int[] { previewWidth, previewHeight };
				}
				return dimensions;
			}
		});

		stopped = false;
		// copy all assets to database, if active configuration missing or not
		// parsable
		AssetManager assetManager = getAssets();
		// Opens the local database that caches the configuration object, images, settings and
		// preroll files.
		dbUtil = new DBUtil(this);

		ActivityInfo activityInfo;
		try {
			activityInfo = this.getPackageManager().getActivityInfo(
					this.getComponentName(), PackageManager.GET_META_DATA);
		} catch (NameNotFoundException e) {
			displayFatalError(e, e.getMessage());
			return;
		}
		Bundle bundle = activityInfo.metaData;

		// A language saved by the settings page wins over the manifest default; on first run the
		// manifest value is saved as the setting.
		language = dbUtil.getSetting("language");

		if (language == null) {
			language = (String) bundle.get("language");
			dbUtil.setSetting("language", language);
		}

		server = (String) bundle.get("server");
		// Only a base here; fetchCurrentConfiguration appends app id, platform path and language.
		configUrl = server + "/apptronic/";

		apiKey = (String) bundle.get("apiKey");

		packageName = AppActivity.getPackage(this, AppActivity.class);

		// load active configuration
		try {
			// A stored configuration is the one last saved after a successful download or copy;
			// its blobs are already in the database, so the bundled copy is skipped.
			Object configObject = dbUtil.readDBObject("config");
			if (configObject != null) {
				configuration = (Configuration) configObject;
				defaultConfiguration = false;

			}

			if (defaultConfiguration) {
				// load bundled configuration only, if active configuration not
				// available

				dbUtil.deleteDBBlob(null);
				// A parse failure of the bundled configuration is fatal, since nothing else is
				// left to fall back on.
				try {
					InputStream in = assetManager.open("config.xml");
					configuration = parseConfiguration(in);
					in.close();
				} catch (Exception e) {
					String errorMessage = "Bundled configuration parsing error"
							+ e.getMessage();
					displayFatalError(e, errorMessage);
					return;
				}

				if (!checkAdPermissions()) {
					return;
				}

				// copy all asset/images in
				try {
					// Each Cacheable part is stored in the assets under a file name
					// Util.getFilename builds from its key and URL; reflection picks the getter,
					// e.g. headerbar becomes getHeaderbar().
					for (String name : assets) {
						Method getter = configuration.getClass().getDeclaredMethod(
								"get" + name.substring(0, 1).toUpperCase()
										+ name.substring(1));
						Cacheable cacheable = (Cacheable) getter
								.invoke(configuration);

						dbUtil.writeDBBlob(name,
								assetManager.open(Util.getFilename(name,
										cacheable.getUrl())), -1);
					}

					// Every button icon, the arrow and other negative-id buttons included, is
					// stored under button/<id>, the key initializeUI and setupButtons read.
					for (Button button : configuration.getButtonbar()
							.getAllButtons()) {
						InputStream assetInputStream = assetManager
								.open("button/"
										+ Util.getFilename(
												String.valueOf(button.getId()),
												button.getIcon().getUrl()));
						dbUtil.writeDBBlob("button/" + button.getId(),
								assetInputStream, 128000);
						assetInputStream.close();

						// save streams in db, if button id >= 0 (this is not a
						// tied button)
						if (button.getId() >= 0) {
							// Stream buttons also cache their streamlist background and one icon
							// per stream under stream/<id>; this leaves streamlist pointing at the
							// last stream button's list.
							if (button.getMimetype().equals("media/stream")) {

								streamlist = button.getStreamlist();

								// create streamlist entry in database
								assetInputStream = assetManager
										.open(Util
												.getFilename(
														"streamlist",
														button.getStreamlist()
																.getUrl()));
								if (assetInputStream != null) {
									dbUtil.writeDBBlob("streamlist",
											assetInputStream, 256000);
									assetInputStream.close();
								}

								// create database entries for stream icons
								for (Stream stream : button.getStreamlist()
										.getStreams()) {
									assetInputStream = assetManager
											.open("stream/"
													+ Util.getFilename(
															String.valueOf(stream
																	.getId()),
															stream.getIcon()
																	.getUrl()));
									if (assetInputStream != null) {
										dbUtil.writeDBBlob(
												"stream/"
														+ String.valueOf(stream
																.getId()),
												assetInputStream, 128000);

										assetInputStream.close();
									}
								}
							}
							// Image links are cached under image/ plus the URL-encoded link, the
							// same key fetchCurrentConfiguration refreshes or deletes later.
							if (button.getUrl() != null
									&& button.getUrl().startsWith("http")) {
								String filename = new URL(button.getUrl())
										.getFile();

								if (filename.endsWith(".jpg")
										|| filename.endsWith(".png")) {
									assetInputStream = assetManager.open("image/"
											+ Util.getFilename(
													String.valueOf(button.getId()),
													button.getUrl()));
									if (assetInputStream != null) {
										dbUtil.writeDBBlob("image/"
												+ URLEncoder.encode(
														button.getUrl(),
														"utf-8"),
												assetInputStream, 256000);
										assetInputStream.close();
									}
								}

							}
						}
					}
				} catch (Exception e) {
					String errorMessage = "Error copying asset:"
							+ e.getMessage();
					displayFatalError(e, errorMessage);
					return;
				}

				// Saving the configuration last means a failed copy leaves no stored
				// configuration, so the next start copies the assets again.
				dbUtil.writeDBObject("config", configuration, -1);
			}
		} catch (Exception e) {
			// Any error while reading or copying wipes the cached blobs so a later start begins
			// again from the bundled assets; if the wipe fails too, the message asks for a
			// reinstall.
			try {
				dbUtil.deleteDBBlob(null);
			} catch (SQLException e1) {
				displayFatalError(
						e1,
						"Unable to delete obsolete database data, please re-install application");
				return;
			}
			displayFatalError(e, "Error loading configuration:" + e.getMessage());
			return;
		}

		// The platform's default user agent comes from a throwaway WebView; the app id and version
		// are appended to it.
		userAgent = new WebView(this).getSettings().getUserAgentString();
		userAgent += " apptronic " + getAppId() + "/" + getVersion();

		streamUserAgent = "spodtronic " + getAppId() + "/" + getVersion();

		// The log thread writes tab and stream events to the database and takes its uid for
		// getAppnetId; onDestroy ends it.
		logThread = new LogThread(this, (LogView) findViewById(getResourceId("id.LogView")));
		logThread.start();

		displaySplash();

		// Orientation sensing forces landscape while video or a preroll ad plays; see
		// AppOrientationListener.
		orientationListener = new AppOrientationListener(this);
		if (orientationListener.canDetectOrientation()) {
			orientationListener.enable();
		}
	}

	private void hideSmartClip() {
		smartClipLayout.setVisibility(View.GONE);
	}

	/**
	 * Reads the display size and sizes the preroll player: full screen in landscape; in portrait a
	 * box as wide as the screen whose height is width squared over height, e.g. 480x800 gives
	 * 480x288, the screen's own aspect turned sideways.
	 */
	private void updateDisplay() {
		Display display = getWindowManager().getDefaultDisplay();
		displayWidth = display.getWidth();
		displayHeight = display.getHeight();
		previewWidth = displayWidth;
		previewHeight = (int) ((double) displayWidth / ((double) displayHeight / displayWidth));
		if (display.getHeight() >= display.getWidth()) {

			orientation = android.content.res.Configuration.ORIENTATION_PORTRAIT;
			smartclipView.setDimensions(previewWidth, previewHeight);
			smartclipView.getHolder().setFixedSize(previewWidth, previewHeight);
		} else {

			orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
			smartclipView.setDimensions(displayWidth, displayHeight);
			smartclipView.getHolder().setFixedSize(displayWidth, displayHeight);
		}
		if (instreamSDK != null) {
			instreamSDK.resize();
		}
	}

	/**
	 * Shows the splash image from the database, starts the 4 s safety timer and the splash ad, and
	 * starts the thread that fetches the configuration. The timer path and the ad path both end in
	 * closeSplash, which waits until initializeUI has finished.
	 */
	private void displaySplash() {
		Log.d(TAG, "displaySplash called");
		// A fresh UIState on every call, so a language change starts again with initialized and
		// splashClosed both false.
		uiState = new UIState(this);
		uiState.setInitialized(false);
		uiState.setSplashClosed(false);

        if (configuration.getSplash().getAd() != null) {
            splashAdView = new AdSpace(this, configuration.getSplash().getAd()
                    .substring(WIDESPACE_TYPE_PREFIX.length()), true, false);
            splashAdView.setAdEventListener(this);
        }

		progressBar = (ProgressBar) findViewById(getResourceId("id.WebBusyIndicator_ProgressBar"));
		progressBar.bringToFront();

		try {
			splashView = new ImageView(this);
			splashView.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1.0f));
			splashImage = Util.loadBitmap(getResources(),
					dbUtil.readDBBlob("splash"));
			splashView.setImageDrawable(splashImage);
			splashView.setScaleType(ImageView.ScaleType.CENTER_CROP);

			RelativeLayout root = (RelativeLayout) findViewById(getResourceId("id.RootView_RelativeLayout"));

			root.addView(splashView);
			splashView.setVisibility(View.VISIBLE);
			// Full opacity; closeSplash fades it out from here.
			splashView.setAlpha(255);
		} catch (Exception e) {
			String errorMessage = "Error  in splash:" + e.getMessage();
			displayFatalError(e, errorMessage);
			return;
		}

		splashTime = System.currentTimeMillis();

		try {
			// Runs on the Timer thread, so closeSplash may block here without stalling the UI.
			TimerTask splashProgressTimerTask = new TimerTask() {

				@Override
				public void run() {
					System.out.println("DEBUG:SPLASH TIMEOUT");

					if (!uiState.isInitialized()) {
						uiState.setSplashWaiting(true);
					}

					// close the splash ad, if it did not react until this
					// point in time
					if (splashAdView != null && !splashAdTimeout) {
						splashAdTimeout = true;
						splashAdView.closeAd();
					}

					closeSplash();
				}
			};
			splashProgressTimer = new Timer();
			// 4000 ms is the longest the splash waits before closing itself when the ad does not
			// call back.
			splashProgressTimer.schedule(splashProgressTimerTask, 4000);

			Log.d(TAG, "running splash ad!");
			if (splashAdView != null) {
				splashAdView.runAd();
			}
		} catch (Exception e) {
			String errorMessage = "Error  initializing splash timer:"
					+ e.getMessage();
			displayFatalError(e, errorMessage);
			return;
		}

		// The network fetch stays off the UI thread; both branches end in initializeUI on the UI
		// thread.
		Thread configurationThread = new Thread() {
			@Override
			public void run() {
				try {
					// try to fetch new configuration, if one is present
					if (configUrl != null) {
						fetchCurrentConfiguration(getAppId());
					} else {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								initializeUI();
							}
						});
					}
				} catch (final Exception e) {
					String errorMessage = "Error in background:"
							+ e.getMessage();
					displayFatalError(e, errorMessage);
					return;
				}

			}
		};

		configurationThread.start();
	}

	/**
	 * Blocks until initializeUI has run, then closes the splash exactly once: with a live splash
	 * ad it hides the image and closes the ad, otherwise it fades the image out. Either way it
	 * auto-starts the selected audio stream if nothing has played yet and starts the in-page ad.
	 * Must not run on the UI thread, since it waits for work posted there.
	 */
	public void closeSplash() {
		Log.d(TAG, "closeSplash called");
		System.out.println("DEBUG:CLOSE SPLASH:" + uiState.isInitialized() + ":"
				+ uiState.isSplashClosed());
		synchronized (uiState) {
			// A single wait; initializeUI calls notifyAll under the same lock right after setting
			// initialized.
			if (!uiState.isInitialized()) {
				try {
					uiState.wait();
				} catch (InterruptedException ie) {
				}
			}

			uiState.setSplashWaiting(false);

			System.out.println("DEBUG:WAIT OVER:" + uiState.isSplashClosed());
			// only run once..
			if (uiState.isSplashClosed()) {
				return;
			}
			uiState.setSplashClosed(true);
		}

		uiState.setSplashWaiting(false);

		// With a live splash ad the image goes at once and the ad is closed; splashAdTimeout, set
		// by the timer, sends a stalled ad down the fade-out path.
		if (splashAdView != null && !splashAdTimeout) {

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					System.out.println("DEBUG: CLOSE SPLASH");
					if (splashView != null) {
						splashView.setVisibility(View.GONE);
						recycleBitmap(splashImage);
					}

					// First start only: playerState still INITIALIZING means no stream has been
					// started yet; only audio streams auto-start, video waits for a tap.
					if (streamlist != null && playerState == PLAYER_STATE_INITIALIZING) {
						Stream stream = streamlist.getStreams().get(
								currentStreamIndex);

						if ("audio/stream".equals(stream.getMimetype())) {
							// start toast
							if (rootLayout != null
									&& rootLayout.getVisibility() == View.VISIBLE) {
								Toast toast = Toast.makeText(AppActivity.this,
										stream.getName(), Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.CENTER, 0, 115);
								toast.show();

							}

							startStreaming(currentStreamIndex, "streamlist");
						}

					}
                    if (widespaceView != null) {
                        widespaceView.setVisibility(View.VISIBLE);
                        widespaceView.bringToFront();
                        runWidespaceAd();
                    }
                }

			});
			splashAdView.closeAd();
		} else {
			// fade out the bundled splash
			splashAlpha = 256;

			// The fade starts one step above full opacity: each 40 ms tick subtracts 8, so 256
			// reaches 0 after 32 ticks (about 1.28 s), with the view's alpha one below the counter
			// (247, 239, ..., 7).
			final Timer splashFadeOutTimer = new Timer();
			TimerTask splashFadeOutTimerTask = new TimerTask() {

				@Override
				public void run() {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {

							// The 256 check means the stream is started on the first tick only.
							if (splashAlpha == 256
									&& streamlist != null
									&& playerState == PLAYER_STATE_INITIALIZING) {
								Stream stream = streamlist.getStreams().get(
										currentStreamIndex);

								if ("audio/stream".equals(stream
										.getMimetype())) {
									// start toast
									if (rootLayout != null
											&& rootLayout.getVisibility() == View.VISIBLE) {
										Toast toast = Toast.makeText(
												AppActivity.this,
												stream.getName(),
												Toast.LENGTH_SHORT);
										toast.setGravity(Gravity.CENTER, 0, 115);
										toast.show();

									}

									startStreaming(currentStreamIndex,
											"streamlist");
								}

							}

							splashAlpha -= 8;

							if (splashAlpha > 0) {
								splashView.setAlpha(splashAlpha - 1);
							} else if (splashAlpha == 0) {
								// Reaching exactly 0 ends the fade: the image is hidden, its
								// bitmap freed, the in-page ad started and the timer cancelled.
								splashView.setVisibility(View.GONE);
								recycleBitmap(splashImage);
                                if (widespaceView != null) {
                                    widespaceView.setVisibility(View.VISIBLE);
                                    widespaceView.bringToFront();
                                    runWidespaceAd();
                                }
                                splashFadeOutTimer.cancel();
                            }
						}
					});

				}
			};
			splashFadeOutTimer.schedule(splashFadeOutTimerTask, 0, 40);
		}

	}

	/**
	 * Frees the bitmap behind a drawable unless there is none or it is already recycled, so a
	 * second call on the same drawable does nothing.
	 */
	private void recycleBitmap(BitmapDrawable bitmapDrawable) {
		if (bitmapDrawable != null && bitmapDrawable.getBitmap() != null
				&& !bitmapDrawable.getBitmap().isRecycled())
			bitmapDrawable.getBitmap().recycle();
	}

	/**
	 * Runs on the configuration thread. It downloads config.xml only if it changed since the
	 * stored Last-Modified, deletes cached blobs of buttons and streams that vanished,
	 * re-downloads every part, icon, streamlist and image whose URL or Last-Modified changed, and
	 * saves the new configuration last. It then binds StreamService for stream buttons and posts
	 * initializeUI; any error shows the dictionary's error.network text and finishes the activity.
	 */
	final void fetchCurrentConfiguration(int app_id) {
		try {
			configUrl = server + "/apptronic/";
			// App versions starting with 0. read the 0.0 path and all others the 1.2 path; e.g.
			// app id 12 and language de give
			// <server>/apptronic/12/config/android/1.2/de/config.xml.
			if (appVersion.startsWith("0.")) {
				configUrl += app_id + "/config/android/0.0/" + language
						+ "/config.xml";
			} else {
				configUrl += app_id + "/config/android/1.2/" + language
						+ "/config.xml";
			}
			Log.d(TAG, "configUrl: " + configUrl);

			// request file with current lastmodified header
			HttpResult result = Util.fetchFile(configUrl,
					forceConfigReload ? null : configuration.getLastmodified());

			// The request carries the stored Last-Modified unless forceConfigReload is set. No
			// result, or a not-modified reply, keeps the current configuration and goes straight
			// to binding the service.
			if (result != null && !result.isNotModified()) {
				// if content has been modified since last version, parse this
				// new configuration (database update later on)
				Configuration previousConfiguration = configuration;

				configuration = parseConfiguration(result.getIn());

				result.getIn().close();

				// Recomputes hasAds for the new configuration.
				if (!checkAdPermissions()) {
					return;
				}

				// delete data of buttons and streams, which are no longer
				// present in the new configuration

				for (Button button : previousConfiguration.getButtonbar()
						.getAllButtons()) {
					// Only buttons with id 0 or above are pruned; negative ids are navigation and
					// similar buttons.
					if (button.getId() >= 0) {

						Button updatedButton = configuration.getButtonbar()
								.getButtonById(button.getId());

						if (updatedButton == null) {
							// delete button and auxiliary data
							dbUtil.deleteDBBlob("button/" + button.getId());
							if (button.getUrl() != null
									&& button.getUrl().startsWith("http")) {
								String filename = new URL(button.getUrl())
										.getFile();
								if (filename.endsWith(".jpg")
										|| filename.endsWith(".png")) {
									dbUtil.deleteDBBlob("image/"
											+ URLEncoder.encode(button.getUrl(),
													"utf-8"));
								}
								if (button.getMimetype().equals("media/stream")) {
									// delete streams
									dbUtil.deleteDBBlob("streamlist");
									for (Stream stream : button
											.getStreamlist().getStreams()) {
										dbUtil.deleteDBBlob("stream/"
												+ String.valueOf(stream.getId()));
									}
								}
							}

						} else if (updatedButton.getMimetype().equals(
								"media/stream")) {
							// For a stream button that stays, only the icons of streams whose id
							// vanished from the new list are deleted.
							streamlist = updatedButton.getStreamlist();

							// check old streams for deleted ones...

							for (Stream stream : button.getStreamlist()
									.getStreams()) {
								Stream updatedStream = null;
								for (Stream stream2 : updatedButton
										.getStreamlist().getStreams()) {
									if (stream2.getId() == stream.getId()) {
										updatedStream = stream2;
										break;
									}
								}

								if (updatedStream == null) {
									dbUtil.deleteDBBlob("stream/"
											+ String.valueOf(stream.getId()));
								}
							}

						}
					}
				}

				// update local database with current values
				for (String name : assets) {

					Method getter = configuration.getClass().getDeclaredMethod(
							"get" + name.substring(0, 1).toUpperCase()
									+ name.substring(1));
					Cacheable cacheable = (Cacheable) getter.invoke(configuration);

					Cacheable previousCacheable = (Cacheable) getter
							.invoke(previousConfiguration);

					// check if anything needs to be done
					if (forceConfigReload
							|| !previousCacheable.getLastmodified().equals(
									cacheable.getLastmodified())
							|| !previousCacheable.getUrl().equals(
									cacheable.getUrl())) {

						// A part is fetched again when a reload is forced or its URL or
						// Last-Modified changed; the old Last-Modified goes along only when the
						// URL is the same and no reload is forced, so a new URL is always fetched
						// in full.
						result = Util.fetchFile(cacheable.getUrl(),
								previousCacheable.getUrl().equals(
										cacheable.getUrl())
										&& !forceConfigReload ? previousCacheable
										.getLastmodified() : null);
						// With no result the old blob is kept if the URL is the same, but a
						// changed URL with nothing downloaded aborts the update, since the cached
						// blob belongs to the old URL.
						if (result != null) {
							if (!result.isNotModified()) {

								dbUtil.writeDBBlob(name, result.getIn(), -1);
							}
						} else {
							if (!previousCacheable.getUrl().equals(
									cacheable.getUrl())) {
								throw new IOException(cacheable.getUrl()
										+ " not available");
							}
						}
					}
				}

				for (Button button : configuration.getButtonbar()
						.getAllButtons()) {
					Button previousButton = previousConfiguration
							.getButtonbar().getButtonById(button.getId());
					// Streamlists, stream icons, images and the button icon are refreshed only for
					// buttons with id 0 or above.
					if (button.getId() >= 0) {
						if (button.getMimetype().equals("media/stream")) {
							if (previousButton == null
									|| !previousButton.getStreamlist()
											.getLastmodified()
											.equals(button.getStreamlist()
													.getLastmodified())
									|| !previousButton.getStreamlist().getUrl()
											.equals(button.getStreamlist()
													.getUrl())) {
								// The previous Last-Modified is sent when a previous button exists
								// and its URL matches or a reload is forced; a null header fetches
								// without condition.
								result = Util
										.fetchFile(
												button.getStreamlist().getUrl(),
												(previousButton != null && previousButton
														.getStreamlist()
														.getUrl()
														.equals(button
																.getStreamlist()
																.getUrl()))
														|| forceConfigReload ? previousButton == null ? null
														: previousButton
																.getStreamlist()
																.getLastmodified()
														: null);
								if (result != null) {
									if (!result.isNotModified()) {
										dbUtil.writeDBBlob("streamlist",
												result.getIn(), 256000);
									}
								} else if (previousButton == null
										|| !previousButton.getStreamlist()
												.getUrl()
												.equals(button
														.getStreamlist()
														.getUrl())) {
									throw new IOException(button.getIcon()
											.getUrl() + "not available");
								}
							}
							for (Stream stream : button.getStreamlist()
									.getStreams()) {
								Icon newIcon = stream.getIcon();

								Icon oldIcon = null;
								if (previousButton != null) {
									for (Stream oldStream : previousButton
											.getStreamlist().getStreams()) {
										if (stream.getId() == oldStream
												.getId()) {
											oldIcon = oldStream.getIcon();
											break;
										}
									}
								}
								// A stream with no matching old stream (oldIcon null) is always
								// downloaded.
								if (forceConfigReload
										|| oldIcon == null
										|| !oldIcon.getLastmodified().equals(
												newIcon.getLastmodified())
										|| !oldIcon.getUrl().equals(
												newIcon.getUrl())) {
									result = Util
											.fetchFile(
													newIcon.getUrl(),
													((oldIcon != null && oldIcon
															.getUrl().equals(
																	newIcon.getUrl())) || forceConfigReload) ? oldIcon == null ? null
															: oldIcon.getLastmodified()
															: null);
									if (result != null) {
										if (!result.isNotModified()) {
											dbUtil.writeDBBlob(
													"stream/"
															+ String.valueOf(stream
																	.getId()),
													result.getIn(), 128000);

										}
									} else if (oldIcon == null
											|| !oldIcon.getUrl().equals(
													newIcon.getUrl())) {
										throw new IOException(button.getIcon()
												.getUrl() + "not available");
									}
								}
							}
						} else {
							// Only http links are cached; other URLs are left for the web view to
							// load directly.
							if (button.getUrl() == null
									|| !button.getUrl().startsWith("http")) {
								continue;
							}
							String filename = new URL(button.getUrl())
									.getFile();
							if (button.getMimetype().startsWith("image/")
									|| filename.endsWith(".jpg")
									|| filename.endsWith(".png")) {
								// An image button whose Last-Modified and URL are both unchanged
								// is skipped without a request.
								if (!forceConfigReload
										&& previousButton != null
										&& previousButton.getMimetype()
												.startsWith("image/")
										&& previousButton.getLastmodified() != null
										&& previousButton
												.getLastmodified().equals(
														button.getLastmodified())
										&& previousButton.getUrl().equals(
												button.getUrl())) {
									continue;
								}
								result = Util
										.fetchFile(
												button.getUrl(),
												(previousButton != null && previousButton
														.getUrl()
														.equals(button
																.getUrl()))
														|| forceConfigReload ? previousButton == null ? null
														: previousButton
																.getLastmodified()
														: null);
								if (result != null
										&& !result.isNotModified()) {
									dbUtil.writeDBBlob("image/"
											+ URLEncoder.encode(
													button.getUrl(),
													"utf-8"),
											result.getIn(), 256000);
								}
							}

						}

						// Button icons go under button/<id>; a new button, a forced reload or a
						// changed icon URL or Last-Modified triggers the download.
						if (forceConfigReload
								|| previousButton == null
								|| !previousButton.getIcon().getLastmodified()
										.equals(
												button.getIcon()
														.getLastmodified())
								|| !previousButton
										.getIcon()
										.getUrl()
										.equals(button.getIcon().getUrl())) {
							result = Util
									.fetchFile(
											button.getIcon().getUrl(),
											(previousButton != null && previousButton
													.getIcon()
													.getUrl()
													.equals(button.getIcon()
															.getUrl()))
													|| forceConfigReload ? previousButton == null ? null
													: previousButton.getIcon()
															.getLastmodified()
													: null);
							if (result != null) {
								if (!result.isNotModified()) {
									dbUtil.writeDBBlob("button/" + button.getId(), result
											.getIn(), 16000);
								}
							} else if (previousButton == null
									|| !previousButton.getIcon().getUrl()
											.equals(button.getIcon().getUrl())) {
								throw new IOException(button.getIcon()
										.getUrl() + " not available");
							}
						}
					}

				}
				// Saved only after every download succeeded, so after a failure the database still
				// holds the previous configuration object.
				dbUtil.writeDBObject("config", configuration, -1);
			}

		} catch (Exception e) {
			// The error text comes from the dictionary of whichever configuration is current at
			// this point, the new one if parsing got that far.
			String errorMessage = configuration.getDictionary().get(
					"error.network");
			displayFatalError(e, errorMessage);
			return;
		}

		// bind the stream service for stream buttons
		for (Button streamButton : configuration.getButtonbar()
				.getAllButtons()) {
			if (streamButton.getId() >= 0
					&& streamButton.getMimetype().equals("media/stream")) {
				streamlist = streamButton.getStreamlist();

				// Each stream button binds a new connection and unbinds the one before, so only
				// the last stream button's connection stays bound; onDestroy unbinds it.
				ServiceConnection previousConn = conn;
				conn = new ServiceConnection() {
					@Override
					public void onServiceConnected(ComponentName cname,
							IBinder service) {
						// Once StreamServiceConnection has set streamService, the service receives
						// the streamlist and the notification is shown.
						new StreamServiceConnection(AppActivity.this).onServiceConnected(cname, service);
						AppActivity.this.streamService.setStreamlist(streamlist);
						AppActivity.this.updateNotification();
					}

					@Override
					public void onServiceDisconnected(ComponentName cname) {
					}
				};
				bindService(new Intent(this, StreamService.class), conn,
						Context.BIND_AUTO_CREATE);
				if (previousConn != null) {
					unbindService(previousConn);
				}
			}
		}

		// The first visible button's page opens first.
		currentButtonId = configuration.getButtonbar().getButtons().get(0)
				.getId();

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				initializeUI();

			}
		});
	}

	// ads are present, if the splash or one of the buttons has an ad
	private boolean checkAdPermissions() {
		// adsPermitted is never changed, so every call returns true and the callers' early returns
		// do not fire; the work done is the hasAds update.
		boolean adsPermitted = true;

		hasAds = configuration.getSplash().getAd() != null;

		for (Button button : configuration.getButtonbar().getAllButtons()) {
			if (button.getAd() != null) {
				hasAds = true;
			}
		}

		return adsPermitted;
	}

	/**
	 * Builds an XStream reader for config.xml. NONE first clears every permission, after which
	 * only null, primitives, String, collections, maps and classes under com.velmetec.apptronic
	 * may be created from the XML. Aliases map element names such as button or stream to the
	 * Configuration nested classes, and the four Theme flags use BooleanConverter.BINARY, so they
	 * are written as 1 or 0.
	 */
	private Configuration parseConfiguration(InputStream in) {
		XStream xstream = new XStream(new DomDriver());
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.allowTypes(new Class[] { String.class });
		xstream.allowTypeHierarchy(Collection.class);
		xstream.allowTypeHierarchy(Map.class);
		xstream.allowTypesByWildcard(new String[] { "com.velmetec.apptronic.*" });
		xstream.alias("application", Configuration.class);
		xstream.alias("theme", Theme.class);
		xstream.registerLocalConverter(Theme.class, "darkencolors",
				BooleanConverter.BINARY);
		xstream.registerLocalConverter(Theme.class, "fullwidthcontent",
				BooleanConverter.BINARY);

		xstream.registerLocalConverter(Theme.class, "headerbarcolor",
				BooleanConverter.BINARY);
		xstream.registerLocalConverter(Theme.class, "buttonbarcolor",
				BooleanConverter.BINARY);

		xstream.alias("palette", Theme.Palette.class);
		xstream.alias("icon", Icon.class);
		xstream.alias("splash", Splash.class);
		xstream.alias("home", Home.class);
		xstream.alias("info", Info.class);
		xstream.alias("poweredby", Poweredby.class);
		xstream.alias("headerbar", Headerbar.class);
		xstream.alias("buttonbar", Buttonbar.class);
		xstream.alias("button", Button.class);
		xstream.alias("streamlist", StreamList.class);
		xstream.alias("stream", Stream.class);
		xstream.alias("metadata", StreamMetaData.class);

		// Palette entries, buttons and streams are read with InlineCollectionConverter registered
		// for those fields, and the dictionary field with DictionaryConverter.
		xstream.registerLocalConverter(Theme.class, "palette",
				new InlineCollectionConverter(xstream.getMapper(), xstream
						.getReflectionProvider()));

		xstream.registerLocalConverter(Buttonbar.class, "button",
				new InlineCollectionConverter(xstream.getMapper(), xstream
						.getReflectionProvider()));

		xstream.registerLocalConverter(StreamList.class, "stream",
				new InlineCollectionConverter(xstream.getMapper(), xstream
						.getReflectionProvider()));

		xstream.registerLocalConverter(Configuration.class, "dictionary",
				new DictionaryConverter(xstream.getMapper()));

		return (Configuration) xstream.fromXML(in);
	}

	/**
	 * Builds the UI from the configuration on the UI thread: hidden video and ad surfaces, bar
	 * images, one layout per page, the stream controls when a streamlist exists, and the tab bar;
	 * then it opens currentButtonId. It runs at startup and after each teardown, reusing the map
	 * layout, cover flow adapter and album art thread when they exist, and ends by marking uiState
	 * initialized and waking closeSplash.
	 */
	final void initializeUI() {
		Log.d(TAG, "initializeUI called");
		try {
			buttonLogId = -1;
			keyboardShown = false;

			// Both surfaces report to this activity's SurfaceHolder callbacks, which wake
			// getVideoSurface and getAdSurface.
			videoView = (SurfaceView) findViewById(getResourceId("id.VideoView"));
			videoView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			videoView.getHolder().addCallback(this);
			videoView.setOnClickListener(this);
			videoView.bringToFront();

			adView = (SurfaceView) findViewById(getResourceId("id.AdView"));
			adView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			adView.getHolder().addCallback(this);
			adView.setOnClickListener(this);

			adLayout = (RelativeLayout) findViewById(getResourceId("id.AdLayout"));
			adLayout.bringToFront();

			adClose = (ImageView) findViewById(getResourceId("id.AdClose"));
			adClose.setOnClickListener(this);

			adControlView = findViewById(getResourceId("id.AdControl_Layout"));
			adControlHeight = adControlView.getHeight();

			adCloseView = findViewById(getResourceId("id.AdClose"));
			adCloseView.setVisibility(View.VISIBLE);

			adLayout.setVisibility(View.INVISIBLE);
			adControlView.setVisibility(View.INVISIBLE);

			findViewById(getResourceId("id.RadioSubscreen")).setVisibility(View.GONE);

			// The surfaces stay 1x1 until setVideoSize or setAdVideoSize gives them a real size.
			ViewGroup.LayoutParams params = videoView.getLayoutParams();
			params.height = 1;
			params.width = 1;
			videoView.setLayoutParams(params);

			params = adView.getLayoutParams();
			params.height = 1;
			params.width = 1;
			adView.setLayoutParams(params);

			videoView.setVisibility(View.GONE);
			findViewById(getResourceId("id.MainLayout")).setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);

			rootLayout = (RelativeLayout) findViewById(getResourceId("id.RootView_RelativeLayout"));
			int backgroundColor = Color
					.parseColor(configuration
							.getTheme()
							.getPalette(
									(configuration.getTheme().isDarkencolors() ? "dark"
											: "normal")).getBg());
			rootLayout.setBackgroundColor(backgroundColor);

			// hide the button bar and ads while the soft keyboard is shown
			rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {

						@Override
						public void onGlobalLayout() {

							Rect r = new Rect();
							rootLayout.getWindowVisibleDisplayFrame(r);

							// The visible frame shrinks by the keyboard's height; a gap over 100
							// px counts as the keyboard being open, e.g. an 800 px root view with
							// a 480 px frame gives 320.
							int heightDiff = rootLayout.getRootView()
									.getHeight() - (r.bottom - r.top);

							boolean newShowState = heightDiff > 100;

							if (newShowState) {
                                if (!keyboardShown) {
                                    runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            findViewById(getResourceId("id.ButtonBar_LinearLayout")).setVisibility(
                                                    View.GONE);
                                            if (widespaceView != null) {
                                                closeWidespaceAd();
                                            }
                                            currentMainView.bringToFront();
                                            rootLayout.invalidate();
                                        }
                                    });
                                    keyboardShown = true;
                                }
							} else {
                                if (keyboardShown) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            findViewById(getResourceId("id.ButtonBar_LinearLayout")).setVisibility(
                                                    View.VISIBLE);
                                            if (widespaceView != null) {
                                                widespaceView.setVisibility(View.VISIBLE);
                                                // The in-page ad is not restarted while the map page
                                                // (#mapview) is current.
                                                if (!(currentMainView instanceof AppView)
                                                        || !((AppView) currentMainView).getUrl().endsWith("#mapview")) {
                                                    runWidespaceAd();
                                                }
                                            }
                                            currentMainView.bringToFront();
                                            rootLayout.invalidate();
                                        }
                                    });
                                    keyboardShown = false;
                                }
							}
						}
					});

            // Created once per UI lifetime with an empty SID; activatePage sets the SID of the
            // selected page's ad, and removeWebViews drops the view so a rebuild creates a new
            // one.
            if (widespaceView == null && hasAds && !stopped) {
                Log.d(TAG, "creating new widespace ad");
                widespaceView = new LiquidAd(AppActivity.this, "", false, false);
                widespaceView.setAdEventListener(AppActivity.this);
                widespaceView
                        .setAdErrorEventListener(new AdErrorEventListener() {

                            @Override
                            public void onFailedWithError(Object sender,
                                                          ExceptionTypes type, String message, Exception exception) {
                                Log.w(TAG, "onFailedWithError : error message # "
                                        + message + exception);
                            }

                        });
            }

			titleTextView = (FitTextView) findViewById(getResourceId("id.Title_TextView"));
			titleTextView.setOnClickListener(this);
			titleTextView.setTextColor(Color.WHITE);

			titleTextView.setSingleLine();
			titleTextView.setHorizontallyScrolling(false);

			backButton = (ImageView) findViewById(getResourceId("id.Back_Button"));
			backButton.setOnClickListener(this);

			slideMiddleToRightAnimation = AnimationUtils.loadAnimation(this,
					getResourceId("anim.slide_from_middle_to_right"));
			slideMiddleToRightAnimation.setAnimationListener(this);

			slideLeftToMiddleAnimation = AnimationUtils.loadAnimation(this,
					getResourceId("anim.slide_from_left_to_middle"));
			slideLeftToMiddleAnimation.setAnimationListener(this);

			slideRightToMiddleAnimation = AnimationUtils.loadAnimation(this,
					getResourceId("anim.slide_from_right_to_middle"));
			slideRightToMiddleAnimation.setAnimationListener(this);

			slideMiddleToLeftAnimation = AnimationUtils.loadAnimation(this,
					getResourceId("anim.slide_from_middle_to_left"));
			slideMiddleToLeftAnimation.setAnimationListener(this);

			slideNavigationMiddleToRightAnimation = AnimationUtils
					.loadAnimation(this,
							getResourceId("anim.slide_from_middle_to_right"));
			slideNavigationLeftToMiddleAnimation = AnimationUtils.loadAnimation(
					this, getResourceId("anim.slide_from_left_to_middle"));

			slideNavigationRightToMiddleAnimation = AnimationUtils
					.loadAnimation(this,
							getResourceId("anim.slide_from_right_to_middle"));
			slideNavigationMiddleToLeftAnimation = AnimationUtils.loadAnimation(
					this, getResourceId("anim.slide_from_middle_to_left"));

			pulseAnimation = AnimationUtils.loadAnimation(this,
					getResourceId("anim.pulse"));

			contentLayout = (RelativeLayout) findViewById(getResourceId("id.WebSubscreen"));

			RelativeLayout headerBarBackLayout = (RelativeLayout) findViewById(getResourceId("id.HeaderBarBack_RelativeLayout"));

			headerBarBackLayout
					.setBackgroundColor(configuration
							.getTheme()
							.isHeaderbarcolor() ? Color
							.parseColor(configuration
									.getTheme()
									.getPalette(
											configuration.getTheme().isDarkencolors() ? "dark"
													: "normal").getHeaderbar())
							: Color.BLACK);

			LinearLayout headerBarLayout = (LinearLayout) findViewById(getResourceId("id.HeaderBar_RelativeLayout"));
			headerBarImage = Util.loadBitmap(getResources(),
					dbUtil.readDBBlob("headerbar"));
			headerBarLayout.setBackgroundDrawable(headerBarImage);

			LinearLayout buttonBarBackLayout = (LinearLayout) findViewById(getResourceId("id.ButtonBarBack_LinearLayout"));

			buttonBarBackLayout
					.setBackgroundColor(configuration
							.getTheme()
							.isButtonbarcolor() ? Color
							.parseColor(configuration
									.getTheme()
									.getPalette(
											configuration.getTheme().isDarkencolors() ? "dark"
													: "normal").getButtonbar())
							: Color.BLACK);

			LinearLayout buttonBarLayout = (LinearLayout) findViewById(getResourceId("id.ButtonBar_LinearLayout"));
			buttonBarImage = Util.loadBitmap(getResources(),
					dbUtil.readDBBlob("buttonbar"));
			buttonBarLayout.setBackgroundDrawable(buttonBarImage);
			// apply map initialization

			if (mapLayout == null) {
				// The map is built once and kept at the back of the content layout across
				// rebuilds; onPageFinished shows it for #mapview URLs.
				mapLayout = new RelativeLayout(this);

				RelativeLayout.LayoutParams wrapperLayoutParams = new RelativeLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

				wrapperLayoutParams.alignWithParent = true;
				MapView mapView = new MapView(this, apiKey);
				mapLayout.addView(mapView, wrapperLayoutParams);

				RelativeLayout.LayoutParams mapLayoutParams = new RelativeLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

				mapView.setClickable(true);
				mapView.setFocusable(true);
				mapView.setTraffic(false);
				mapView.setSatellite(false);
				mapView.setStreetView(false);
				mapView.setBuiltInZoomControls(true);

				mapView.setReticleDrawMode(ReticleDrawMode.DRAW_RETICLE_NEVER);

				mapLayout.setBackgroundColor(Color.RED);
				mapLayout.setVisibility(View.GONE);
				contentLayout.addView(mapLayout, 0);
			}

			// clear buttonview map content
			if (buttonViewMap != null) {
				// Only web page layouts are removed; the radio layout comes from the XML layout
				// and the map layout is never in this map.
				for (RelativeLayout view : buttonViewMap.values()) {
					if (view.getChildCount() == 0
							|| !(view.getChildAt(0) instanceof AppView)) {
						continue;
					}
					contentLayout.removeView(view);
				}
				buttonViewMap.clear();
			} else {
				buttonViewMap = new TreeMap<Integer, RelativeLayout>();
			}

			if (buttonIconMap == null) {
				buttonIconMap = new HashMap<Integer, BitmapDrawable>();
			} else {
				buttonIconMap.clear();
			}

			for (Button button : configuration.getButtonbar().getButtons()) {

				// All stream buttons share the one radio layout from the XML; the cover flow
				// adapter is built on first use and kept.
				if (button.getMimetype().equals("media/stream")) {

					radioLayout = (RelativeLayout) findViewById(getResourceId("id.RadioSubscreen"));
					buttonViewMap.put(button.getId(), radioLayout);

					coverFlow = (CoverFlow) findViewById(getResourceId("id.ChannelWheel_Gallery"));

					if (coverFlowAdapter == null) {

						// create adapter
						coverFlowAdapter = new CoverFlowAdapter(AppActivity.this);
						coverFlowAdapter.createReflectedImages(
								coverFlow.getMeasuredWidth(),
								coverFlow.getMeasuredHeight());

						coverFlow.setAdapter(coverFlowAdapter);
					}

					// re-initialize selection if necessary

					if (currentStreamIndex == -1) {
						// Adapter positions repeat the streams, so position modulo stream count
						// gives the stream, e.g. position 12 with 5 streams is stream 2; later
						// rebuilds add the saved index to the midpoint instead.
						coverFlow.setSelection(coverFlowAdapter.getMidpoint());
						int index = coverFlow.getSelectedItemPosition();

						currentStreamIndex = index
								% streamlist.getStreams().size();

					} else {

						coverFlow.setSelection(currentStreamIndex
								+ coverFlowAdapter.getMidpoint());
					}

					coverFlow.setOnItemClickListener(this);

					// save height of coverFlow centered integrated ad container

					adHeightMap.put(button.getId(), coverFlow.getHeight());

				} else {

					RelativeLayout appViewLayout = new RelativeLayout(this);
					appViewLayout.setId(button.getId());
					appViewLayout.setVisibility(View.GONE);

					AppView appView = new AppView(this);

					appView.setBackgroundColor(backgroundColor);

					appView.getSettings().setJavaScriptEnabled(true);

					WebSettings settings = appView.getSettings();

					// enable DOM storage via reflection, if supported
					try {
						Method setDomStorageEnabled = settings.getClass()
								.getMethod("setDomStorageEnabled", boolean.class);
						setDomStorageEnabled.invoke(settings, true);
					} catch (Exception e) {
						e.printStackTrace();
					}

					settings.setPluginsEnabled(true);

					RelativeLayout.LayoutParams vlp = new RelativeLayout.LayoutParams(
							LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
					appViewLayout.addView(appView, vlp);
					RelativeLayout.LayoutParams wlp = new RelativeLayout.LayoutParams(
							LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
					appViewLayout.setLayoutParams(wlp);
					contentLayout.addView(appViewLayout);
					buttonViewMap.put(button.getId(), appViewLayout);

					adHeightMap.put(button.getId(), contentLayout.getHeight());

					// Only the settings page gets the appsettings bridge.
					if (button.getId() == BUTTON_SETTINGS) {
						appView.addJavascriptInterface(new SettingsCallback(
								this), "appsettings");
					}
				}
				// The info page has no tab, so there is no icon to load for it.
				if (button.getId() != BUTTON_INFO) {
					BitmapDrawable iconBitmap = Util.loadBitmap(getResources(),
							dbUtil.readDBBlob("button/" + button.getId()));
					buttonIconMap.put(button.getId(), iconBitmap);
				}
			}

			// if info is present, add a view for info
			if (configuration.getInfo() != null) {
				// The info page is keyed BUTTON_INFO in buttonViewMap, where getAppView and
				// activatePage look it up.
				RelativeLayout appViewLayout = new RelativeLayout(this);
				appViewLayout.setVisibility(View.GONE);
				appViewLayout.setId(BUTTON_INFO);

				AppView appView = new AppView(this);
				appView.setBackgroundColor(backgroundColor);

				appView.getSettings().setJavaScriptEnabled(true);
				appView.getSettings().setPluginsEnabled(true);

				RelativeLayout.LayoutParams vlp = new RelativeLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				appViewLayout.addView(appView, vlp);

				RelativeLayout.LayoutParams wlp = new RelativeLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				appViewLayout.setLayoutParams(wlp);
				contentLayout.addView(appViewLayout);
				buttonViewMap.put(BUTTON_INFO, appViewLayout);
			}

			if (streamlist != null) {
				try {
					// Created once and kept across rebuilds; it is ended only when a configuration
					// has no streamlist.
					if (albumArtThread == null) {
						albumArtThread = new AlbumArtThread(this);
						albumArtThread.start();
					}
				} catch (Exception e) {
					String errorMessage = "Album art initialization error "
							+ e.getMessage();
					displayFatalError(e, errorMessage);
					return;
				}

				volumeSeekBar = (SeekBar) findViewById(getResourceId("id.Volume_SeekBar"));
				volumeSeekBar.setOnSeekBarChangeListener(this);

				startButton = (ImageButton) findViewById(getResourceId("id.Start_Button"));
				stopButton = (ImageButton) findViewById(getResourceId("id.Stop_Button"));

				startButton.setOnClickListener(this);

				stopButton.setOnClickListener(this);

				infoButton = (ImageView) findViewById(getResourceId("id.SpodtronicLink_Button"));

				infoButton.setOnClickListener(this);
				tickerView = (TickerView) findViewById(getResourceId("id.Ticker"));

				// keeps the wake lock while playing and syncs the volume bar
				TimerTask volumeTimerTask = new TimerTask() {
					// Starts above 30 so the first tick during playback takes the wake lock at
					// once; after that it is renewed every 31 ticks (about 31 s) while playing and
					// released on the first tick after playback stops.
					int count = 31;

					@Override
					public void run() {
						count++;
						if (playerState == PLAYER_STATE_PLAYING) {
							if (count > 30) {
								count = 0;

								if (wakeLock.isHeld()) {
									wakeLock.release();
									wakeLock.acquire();
								} else {
									wakeLock.acquire();
								}
							}
						} else if (wakeLock.isHeld()) {
							wakeLock.release();
						}

						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// Copies the system music volume into the seek bar every second,
								// so hardware key changes show up; onProgressChanged then calls
								// setVolume, which skips an unchanged value.
								AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
								int maxVolume = audioManager
										.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
								int currentVolume = audioManager
										.getStreamVolume(AudioManager.STREAM_MUSIC);
								volumeSeekBar.setMax(maxVolume);
								volumeSeekBar.setProgress(currentVolume);
							}
						});
					}
				};

				volumeTimer = new Timer();
				volumeTimer.schedule(volumeTimerTask, 0, 1000);

				ImageView background = (ImageView) findViewById(getResourceId("id.Background"));
				background.setScaleType(ImageView.ScaleType.CENTER_CROP);
				backgroundImage = Util.loadBitmap(getResources(),
						dbUtil.readDBBlob("streamlist"));
				background.setBackgroundDrawable(backgroundImage);
			} else {
				findViewById(getResourceId("id.Background")).setVisibility(View.GONE);
				findViewById(getResourceId("id.RadioSubscreen")).setVisibility(View.GONE);
				if (albumArtThread != null) {
					albumArtThread.end();
					albumArtThread = null;
				}
			}

			// assign button click events
			setupButtons();

			// The info page is not restored after a rebuild; the first button opens instead.
			if (currentButtonId == BUTTON_INFO) {
				currentButtonId = configuration.getButtonbar().getButtons()
						.get(0).getId();
			}

			// A currentButtonId without a layout throws here, and the catch below turns that into
			// a fatal error.
			buttonViewMap.get(currentButtonId).bringToFront();

			activatePage(currentButtonId);

			if (logThread != null) {
				buttonLogId = logThread.addButtonClick(0, currentButtonId, 0);
				currentButtonStart = System.currentTimeMillis();
				if (stopped) {
					logThread.addButtonClick(buttonLogId, currentButtonId, 0);
				}
			}

			if (coverFlow != null) {
				coverFlow.setSelection(coverFlowAdapter.getMidpoint()
						+ currentStreamIndex);
			}

			RelativeLayout videoLayout = (RelativeLayout) findViewById(getResourceId("id.VideoLayout"));
			videoLayout.setBackgroundColor(Color.TRANSPARENT);

			// Shown only after the next layout pass, when the newly added views are measured.
			rootLayout.post(new Runnable() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							rootLayout.setVisibility(View.VISIBLE);
						}
					});

				}
			});

		} catch (Exception e) {
			String errorMessage = "Error  activating home page:"
					+ e.getMessage();
			displayFatalError(e, errorMessage);
			return;
		}

		// Wakes closeSplash, which waits on uiState until initialized is set.
		synchronized (uiState) {
			uiState.setInitialized(true);
			uiState.notifyAll();

		}

	}

	/**
	 * Lays out the tab bar in screens of at most visibleButtons slots of about 47 dp. With more
	 * buttons than fit, every screen but the last ends in a right arrow and every screen but the
	 * first starts with a left arrow; e.g. 8 buttons with room for 6: screen one holds buttons 0
	 * to 4 plus a right arrow, screen two a left arrow and buttons 5 to 7. Arrow slots show the
	 * icons of the buttons with ids -1 and -2.
	 */
	void setupButtons() throws IOException {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int visibleButtons = 0;
		int visibleIndex = 0;

		visibleButtons = configuration.getButtonbar().getButtons().size();
        int buttonWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 47f, getResources().getDisplayMetrics());
        int maxTabsPerScreen = getResources().getDisplayMetrics().widthPixels / buttonWidth;

        // Caps the slots per screen; 480 px at density 1.5 gives 47 dp = 70 px and 480 / 70 = 6
        // slots.
        if (visibleButtons > maxTabsPerScreen) {
            visibleButtons = maxTabsPerScreen;
        }

        float currentX = 0;
        float buttonDistance = (float) metrics.widthPixels / visibleButtons;

        navigationSubscreenList = new ArrayList<LinearLayout>();

        navigationItemLayoutList = new ArrayList<LinearLayout>();
        navigationItemButtonList = new ArrayList<ImageView>();
        navigationItemTextList = new ArrayList<TextView>();

        LinearLayout buttonBarLayout = (LinearLayout) findViewById(getResourceId("id.ButtonBar_LinearLayout"));
        buttonBarLayout.removeAllViews();

        // one sub layout per screen of buttons
        while (visibleIndex < configuration.getButtonbar().getButtons().size()) {

            LinearLayout subLayout = new LinearLayout(this);

            subLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));
            subLayout.setGravity(Gravity.CENTER_HORIZONTAL
                    | Gravity.CENTER_VERTICAL);

            currentX = 0;

            for (int i = 0; i < visibleButtons; i++) {

                if (visibleIndex >= configuration.getButtonbar().getButtons()
                        .size()) {
                    break;
                }

                // Slot widths come from truncated running positions, so they differ by at most one
                // pixel and add up to the full width; e.g. 320 px over 3 slots gives 106, 107 and
                // 107.
                LinearLayout buttonLayout = new LinearLayout(this);
                buttonLayout.setOrientation(LinearLayout.VERTICAL);

                // calculate button width depending
                int groupWidth = (int) (currentX + buttonDistance)
                        - (int) currentX;
                currentX += buttonDistance;
                buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(
                        groupWidth, LayoutParams.FILL_PARENT, 1.0f));
                buttonLayout.setGravity(Gravity.CENTER_HORIZONTAL
                        | Gravity.CENTER_VERTICAL);
                buttonLayout.setOnClickListener(this);

                ImageView imageButton = new ImageView(this);

                int pixel = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 32,
                        getResources().getDisplayMetrics());

                imageButton.setLayoutParams(new LinearLayout.LayoutParams(
                        pixel, pixel, 1.0f));

                // A later screen's first slot is the left arrow and does not use up a button.
                if (i == 0 && navigationSubscreenList.size() > 0) {
                    // add buttonset id button
                    buttonLayout.setId(BUTTON_NAVIGATION_LEFT_ID);
                    Button button = configuration.getButtonbar().getButtonById(
                            BUTTON_NAVIGATION_LEFT_ID);
                    imageButton.setImageDrawable(Util.loadBitmap(
                            getResources(),
                            dbUtil.readDBBlob("button/" + button.getId())));
                    buttonLayout.addView(imageButton);
                } else if (i == visibleButtons - 1
                        && visibleIndex < configuration.getButtonbar()
                        .getButtons().size() - 1) {
                    // The last slot becomes a right arrow only when more than one button is left;
                    // a single remaining button takes the slot itself.
                    buttonLayout.setId(BUTTON_NAVIGATION_RIGHT_ID);
                    Button button = configuration.getButtonbar().getButtonById(
                            BUTTON_NAVIGATION_RIGHT_ID);
                    imageButton.setImageDrawable(Util.loadBitmap(
                            getResources(),
                            dbUtil.readDBBlob("button/" + button.getId())));
                    buttonLayout.addView(imageButton);
                } else {
                    int currentbuttonId = configuration.getButtonbar()
                            .getButtons().get(visibleIndex).getId();
                    buttonLayout.setId(currentbuttonId);
                    buttonLayout.addView(imageButton);

                    TextView buttonText = new TextView(this);
                    String buttonTitle = configuration.getButtonbar()
                            .getButtons().get(visibleIndex).getName();

                    buttonText.setText(buttonTitle);
                    buttonText.setGravity(Gravity.CENTER_HORIZONTAL
                            | Gravity.CENTER_VERTICAL);
                    buttonText.setTextColor(Color.WHITE);
                    buttonText.setTextSize(9);

                    // An empty name hides the label so the icon stands alone.
                    if (buttonTitle.length() == 0) {
                        buttonText.setVisibility(View.GONE);
                    }

                    buttonLayout.addView(buttonText);

                    // Transparent background whose alpha refreshTabButtonGfx raises to mark the
                    // selected tab.
                    ColorDrawable backColor = new ColorDrawable(Color.BLACK);
                    backColor.setAlpha(0);
                    buttonLayout.setBackgroundDrawable(backColor);
                    navigationItemLayoutList.add(buttonLayout);
                    navigationItemButtonList.add(imageButton);
                    navigationItemTextList.add(buttonText);

                    visibleIndex++;
                }
                subLayout.addView(buttonLayout);
            }
            // Only the first screen starts visible; refreshTabButtonGfx and
            // applyButtonBarViewTransition switch screens later.
            subLayout.setVisibility(navigationSubscreenList.size() == 0 ? View.VISIBLE
                    : View.GONE);

            navigationSubscreenList.add(subLayout);
            buttonBarLayout.addView(subLayout);
        }
    }

    /**
     * Switches to the page of buttonId. Called from worker threads by onClick and from
     * initializeUI, hence synchronized with UI work posted. It strips the JavaScript interfaces
     * from all web views, points the in-page ad at the button's ad space, logs how long the
     * previous tab was open, opens the info page, the radio page or a web page, and redraws the
     * tab bar.
     */
    final synchronized void activatePage(int buttonId) {
        Log.d(TAG, "activatePage called");
        for (RelativeLayout layout : buttonViewMap.values()) {
            for (int i = 0; i < layout.getChildCount(); i++) {
                final View view = layout.getChildAt(i);
                if (view instanceof AppView) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((AppView) view)
                                    .removeJavascriptInterface("server");
                            ((AppView) view)
                                    .removeJavascriptInterface("config");
                            ((AppView) view)
                                    .removeJavascriptInterface("uid");
                            ((AppView) view)
                                    .removeJavascriptInterface("appserver");
                            ((AppView) view)
                                    .removeJavascriptInterface("player");
                            ((AppView) view)
                                    .removeJavascriptInterface("browser");
                            view.clearAnimation();
                        }
                    });
                }
            }
        }

        uiState.setPageLoading(false);

        final Button button = configuration.getButtonbar().getButtonById(
                buttonId);

        if (widespaceView != null) {
            if (button == null || button.getAd() == null
                    || button.getAd().trim().equals("")) {
                Log.d(TAG, "setting widespace ad sid to null");
                widespaceView.setSID(null);
            } else {
                widespaceView.setSID(button.getAd().substring(
                        WIDESPACE_TYPE_PREFIX.length()));
            }
        }

        // Ids that match no button stop here, except the info page.
        if (button == null && buttonId != BUTTON_INFO) {
            return;
        }

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                backButton.setVisibility(View.GONE);
            }
        });

        try {
            // Closes the previous tab's log entry with its time in whole seconds and opens one for
            // the new tab; e.g. 95,400 ms open is logged as 95.
            if (currentButtonId != buttonId && buttonId > 0) {
                logThread
                        .addButtonClick(
                                buttonLogId,
                                currentButtonId,
                                (System.currentTimeMillis() - currentButtonStart) / 1000);
                currentButtonStart = System.currentTimeMillis();
                buttonLogId = logThread.addButtonClick(0, buttonId, 0);
            }
        } catch (SQLException e) {
            Log.e(getClass().getName(), "error inserting log event", e);
        }

        if (buttonId == AppActivity.BUTTON_INFO) {

            // Opening the info page while it is already current only stops the ticker.
            if (currentButtonId != AppActivity.BUTTON_INFO) {
                currentButtonId = buttonId;

                final AppView appView = getAppView(buttonId);

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        appView.setViewTitle(configuration.getInfo().getTitle());
                        loadAppView(appView, configuration.getInfo().getUrl(),
                                true);
                        refreshUI();
                    }
                });
            }

            if (tickerTimer != null) {
                tickerTimer.cancel();
                tickerTimer = null;
            }
        } else if (button.getMimetype().equals("media/stream")) {
            if (currentButtonId == BUTTON_INFO
                    || !configuration.getButtonbar().getButtonById(
                    currentButtonId).equals("media/stream")) {

                // Coming back to the radio page makes a playing stream redraw its video.
                if (playerState == PLAYER_STATE_PLAYING) {
                    streamService.redisplay();
                }

                // The ticker scrolls every 10 ms after a 2 s delay, in portrait only; the timer is
                // cancelled on leaving for the info page, when a web page finishes loading, or on
                // teardown.
                if (tickerTimer == null) {
                    tickerTimer = new Timer();
                    TimerTask tickerTimerTask = new TimerTask() {

                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                                        tickerView.scroll();
                                    }
                                }
                            });
                        }
                    };
                    tickerTimer.schedule(tickerTimerTask, 2000, 10);
                }

                applyViewTransition(buttonViewMap.get(buttonId));

                currentButtonId = buttonId;
                refreshUI();
            }
        } else {
            try {
                currentButtonId = buttonId;
                final AppView appView = getAppView(buttonId);
                // The first view after a (re)build slides in here; otherwise a web page
                // transitions in onPageFinished once its page has loaded.
                if (currentMainView == null) {
                    applyViewTransition((RelativeLayout) appView.getParent());
                }
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        appView.setViewTitle(button.getName());
                        loadAppView(appView, button.getUrl(), true);
                        refreshUI();
                    }
                });
            } catch (Exception e) {

                uiState.setPageLoading(false);

                Log.e(getClass().getName(), "error opening url", e);
                showError("error opening url:" + e.getMessage());
            }

        }

        // refresh button bar to indicate currently selected item
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                refreshTabButtonGfx();
            }
        });
    }

    /**
     * Shows the current tab screen and marks the current button: full icon alpha and a
     * half-transparent black background (alpha 127) for it, alpha 204 and no background for the
     * others. It walks navigationItemButtonList in getButtons() order, so both must line up.
     */
    private void refreshTabButtonGfx() {
        for (View layoutView : navigationSubscreenList) {
            layoutView.setVisibility(View.GONE);
        }
        navigationSubscreenList.get(navigationIndex).setVisibility(View.VISIBLE);

		Iterator<ImageView> buttonIter = navigationItemButtonList.iterator();
		Iterator<TextView> textIter = navigationItemTextList.iterator();

		for (Button button : configuration.getButtonbar().getButtons()) {
			// do this for all buttons
			ImageView buttonIcon = buttonIter.next();
			TextView textIcon = textIter.next();

			buttonIcon.setImageDrawable(buttonIconMap.get(button.getId()));
			buttonIcon.setAlpha(button.getId() == currentButtonId ? 255 : 204);

			((View) buttonIcon.getParent()).getBackground().setAlpha(
					button.getId() == currentButtonId ? 127 : 0);

			buttonIcon.invalidate();
			textIcon.invalidate();
		}

		findViewById(getResourceId("id.ButtonBar_LinearLayout")).invalidate();
	}

	/**
	 * Makes activatedView the main view on the UI thread, closing the in-page ad first when there
	 * is one; nothing happens when it is already the main view.
	 */
	private void applyViewTransition(final RelativeLayout activatedView) {
		Log.d(TAG, "applyViewTransition called");
		if (activatedView.equals(currentMainView)) {
			return;
		}

		if (widespaceView != null) {
			// A worker thread that only posts back to the UI thread, so either way the transition
			// runs there.
			new Thread(new Runnable() {

				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (widespaceView != null) {
								closeWidespaceAd();
							}
							executeViewTransition(activatedView);
						}
					});
				}
			}, "ViewTransition").start();
		} else {
			// ad is not shown, trigger view transition directly
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					executeViewTransition(activatedView);

				}
			});
		}
	}

	private void closeWidespaceAd() {
		Log.d(TAG, "closing widespace ad, widespaceView: " + widespaceView);
		if (widespaceView != null) {
			widespaceView.closeAd();
		}
	}

	/**
	 * Finds the buttons behind the current and the new view, moves the in-page ad into the new
	 * view (or into the stream selection layout for stream buttons) when the new button has an ad,
	 * then slides the views. A move to an equal or later button index, or to a view with no button
	 * such as the map, slides left; an earlier index slides right, e.g. going from index 3 to 1.
	 */
	final void executeViewTransition(final RelativeLayout activatedView) {
		Log.d(TAG, "executeViewTransition called");
		Button currentButton = null;
		Button activatedButton = null;

		int activatedButtonIndex = -1;
		int currentButtonIndex = -1;
        if (currentMainView != activatedView) {
            for (Entry<Integer, RelativeLayout> buttonView : buttonViewMap.entrySet()) {
                if (activatedView != null && buttonView.getValue().getId() == activatedView.getId()) {
                    activatedButton = configuration.getButtonbar().getButtonById(buttonView.getKey());
                    if (activatedButton != null) {
                        activatedButtonIndex = configuration.getButtonbar().getButtonIndex(activatedButton.getId());
                    }
                }
                if (currentMainView != null && buttonView.getValue().getId() == currentMainView.getId()) {
                    currentButton = configuration.getButtonbar().getButtonById(buttonView.getKey());
                    if (currentButton != null) {
                        currentButtonIndex = configuration.getButtonbar().getButtonIndex(currentButton.getId());
                    }
                }
            }
        }
        if ((currentButton == null && activatedButton != null)
                || (currentButton != null && activatedButton == null)
                || (activatedButton != null && currentButton != null && activatedButton.getId() != currentButton.getId())) {

            // A view can have only one parent, so the ad view is detached before being added to
            // the new page.
            if (widespaceView != null && widespaceView.getParent() != null) {
                Log.d(TAG, "widespace ad removed from parent layout");
                widespaceView.setVisibility(View.GONE);
                RelativeLayout parent = (RelativeLayout) widespaceView.getParent();
                parent.removeView(widespaceView);
            }

            Log.d(TAG, "widespace aligned to parent bottom");

            if (activatedButton != null && activatedButton.getAd() != null && widespaceView != null) {
                Log.d(TAG, "widespace added to parent layout");
                if (radioLayout != null && activatedButton.getMimetype().equals("media/stream")) {
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    widespaceView.setLayoutParams(lp);
                    RelativeLayout adRelativeLayout = (RelativeLayout) findViewById(getResourceId("id.StreamSelectLayout"));
                    adRelativeLayout.addView(widespaceView, lp);

                } else {

                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    widespaceView.setLayoutParams(lp);
                    if (activatedButton != null) {
                        activatedView.addView(widespaceView, lp);
                    }
                }
            } else {
                Log.d(TAG, "widespace ad setting sid to null");
                if (widespaceView != null) {
                    widespaceView.setSID(null);
                }
            }

			final View lastView = currentMainView;
            if (lastView != null) {
                videoView.setVisibility(View.GONE);
                findViewById(getResourceId("id.AdLayout")).setVisibility(View.GONE);
            }

            if (lastView != null) {
                if (currentButton != null && (activatedButton == null || activatedButtonIndex >= currentButtonIndex)) {
                    lastView.post(new Runnable() {
                        @Override
                        public void run() {
                            moveToLeft(activatedView, lastView);
                        }
                    });
                } else {
                    lastView.post(new Runnable() {
                        @Override
                        public void run() {
                            moveToRight(activatedView, lastView);
                        }
                    });
                }
            } else {
                Log.d(TAG, "widespace ad should be displayed, playerState: " + playerState);
                // First view after a (re)build: shown without animation, and the ad starts only
                // once playback has left the initializing state.
                activatedView.setVisibility(View.VISIBLE);
                if (playerState != PLAYER_STATE_INITIALIZING && widespaceView != null) {
                    widespaceView.setVisibility(View.VISIBLE);
                    widespaceView.bringToFront();
                    runWidespaceAd();
                }
            }

            // Set before the animation ends, so callers see the new view straight away.
            currentMainView = activatedView;
            activatedView.bringToFront();
            activatedView.requestFocus();
        }
	}

	/**
	 * Runs the in-page ad unless a preroll is playing; the preroll keeps the screen until
	 * proceedStart.
	 */
	private void runWidespaceAd() {
		Log.d(TAG, "runWidespaceAd called, widespaceView: " + widespaceView);
		if (widespaceView != null && !prerollActive) {
			Log.d(TAG, "runWidespaceAd displayAd");
			widespaceView.setVisibility(View.VISIBLE);
			widespaceView.runAd();
		}
	}

	/**
	 * Shows the preroll container and lets the controller play the preroll startStreaming
	 * configured; the in-page ad is closed, hidden and its pending rerun cancelled until the
	 * preroll ends.
	 */
	private void runSmartclipPreroll() {
		Log.d(TAG, "runSmartclipPreroll called");
		showSmartClip();
		instreamSDK.onBeforeContent();
		prerollActive = true;

		if (widespaceView != null) {
			Log.d(TAG, "removing widespaceView");
			runAdHandler.removeCallbacks(runAdDelayed);
			widespaceView.closeAd();
			widespaceView.setVisibility(View.INVISIBLE);
		}
	}

	private void showSmartClip() {
		smartClipLayout.setVisibility(View.VISIBLE);
		smartClipLayout.bringToFront();
	}

	/**
	 * Rerun of the in-page ad, posted by onAdLoaded 30 s after each load.
	 */
	private Runnable runAdDelayed = new Runnable() {

		@Override
		public void run() {
			if (widespaceView != null) {
				widespaceView.runAd();
			}
		}
	};

	/**
	 * Slides lastView out to the left and activatedView in from the right. If either view still
	 * has an animation attached, the swap happens at once without animating, so quick taps do not
	 * stack slides. At the end the old view is hidden and blanked, the video surface is shown for
	 * the radio page, and the in-page ad starts unless video is playing on the radio page.
	 */
	private void moveToLeft(final View activatedView, final View lastView) {
		Log.d(TAG, "moveToLeft called");
		boolean animationRunning = (lastView != null && lastView
				.getAnimation() != null) || activatedView.getAnimation() != null;

		activatedView.clearAnimation();
		lastView.clearAnimation();

		if (lastView != null) {

			if (animationRunning) {
				lastView.setVisibility(View.GONE);
				activatedView.setVisibility(View.VISIBLE);
				activatedView.requestFocus();
				return;
			} else {

				AnimationListener listener = new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						if (radioLayout != null
								&& activatedView.getId() == radioLayout.getId()
								&& !isVideoPlaying()) {
							coverFlow.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						lastView.setVisibility(View.GONE);
						resetAppView(lastView);

						if (radioLayout != null
								&& activatedView.getId() == radioLayout.getId()) {
							activatedView.post(new Runnable() {

								@Override
								public void run() {
									videoView.setVisibility(View.VISIBLE);
									videoView.bringToFront();
								}
							});
						}

						if (widespaceView != null
								&& (!isVideoPlaying() || activatedView.getId() != radioLayout
										.getId())) {
							widespaceView.setVisibility(View.VISIBLE);
							runWidespaceAd();
						}
						activatedView.requestFocus();
						refreshUI();
					}

				};
				// Replaces the listener initializeUI set on the outgoing animation; the incoming
				// one keeps this activity as listener, whose onAnimationEnd brings the video
				// layout forward on the radio page.
				slideMiddleToLeftAnimation.setAnimationListener(listener);

				lastView.startAnimation(slideMiddleToLeftAnimation);
				activatedView.startAnimation(slideRightToMiddleAnimation);

			}
		}
		// Made visible right away so it is drawn while it slides in.
		activatedView.setVisibility(View.VISIBLE);
	}

	/**
	 * Mirror of moveToLeft: the old view leaves to the right and the new one enters from the left,
	 * with the same shortcut when an animation is still attached.
	 */
	final void moveToRight(final View activatedView, final View lastView) {

		boolean animationRunning = (lastView != null && lastView
				.getAnimation() != null) || activatedView.getAnimation() != null;

		activatedView.clearAnimation();
		lastView.clearAnimation();

		if (lastView != null) {

			if (animationRunning) {
				lastView.setVisibility(View.GONE);
				activatedView.setVisibility(View.VISIBLE);
				activatedView.requestFocus();
				return;
			} else {

				AnimationListener listener = new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						if (radioLayout != null
								&& activatedView.getId() == radioLayout.getId()
								&& !isVideoPlaying()) {
							coverFlow.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						lastView.setVisibility(View.GONE);

						resetAppView(lastView);

						if (radioLayout != null
								&& activatedView.getId() == radioLayout.getId()) {
							activatedView.post(new Runnable() {

								@Override
								public void run() {
									videoView.setVisibility(View.VISIBLE);
									videoView.bringToFront();
								}
							});
						}

						if (widespaceView != null
								&& (!isVideoPlaying() || activatedView.getId() != radioLayout
										.getId())) {
							widespaceView.setVisibility(View.VISIBLE);
							runWidespaceAd();
						}
						activatedView.requestFocus();
						refreshUI();
					}
				};

				slideMiddleToRightAnimation.setAnimationListener(listener);

				lastView.startAnimation(slideMiddleToRightAnimation);
				activatedView.startAnimation(slideLeftToMiddleAnimation);
			}
		}
		activatedView.setVisibility(View.VISIBLE);
	}

	/**
	 * Pages the tab bar one screen left or right, doing nothing at either end; e.g. on screen 1 of
	 * 2, left shows screen 0 and right does nothing.
	 */
	private void applyButtonBarViewTransition(boolean scrollLeft) {
		if (scrollLeft) {

			if (navigationIndex == 0) {
				return;
			}

			// Post-decrement: the leaving screen gets the out animation, and afterwards
			// navigationIndex already points at the new one.
			navigationSubscreenList.get(navigationIndex--).startAnimation(
					slideNavigationMiddleToRightAnimation);

			for (View layoutView : navigationSubscreenList) {
				layoutView.setVisibility(View.GONE);
			}

			navigationSubscreenList.get(navigationIndex).setVisibility(
					View.VISIBLE);
			navigationSubscreenList.get(navigationIndex).startAnimation(
					slideNavigationLeftToMiddleAnimation);
		} else {
			if (navigationIndex == navigationSubscreenList.size() - 1) {
				return;
			}

			navigationSubscreenList.get(navigationIndex++).startAnimation(
					slideNavigationMiddleToLeftAnimation);
			for (View layoutView : navigationSubscreenList) {
				layoutView.setVisibility(View.GONE);
			}

			navigationSubscreenList.get(navigationIndex).setVisibility(
					View.VISIBLE);
			navigationSubscreenList.get(navigationIndex).startAnimation(
					slideNavigationRightToMiddleAnimation);
		}
	}

	/**
	 * Flags a pending page load so onPageFinished treats the next finish as the wanted page; reset
	 * clears the back history first.
	 */
	private void loadAppView(final AppView appView, final String url,
			boolean reset) {
		uiState.setPageLoading(true);
		if (reset) {
			appView.clearHistory();
		}
		appView.loadUrl(url);

	}

	/**
	 * Decides what a channel tap means once its pulse ends: another channel stops the current one
	 * and starts the tapped one, the same channel toggles between play and stop. The current
	 * index's preroll flag is reset first, so a start plays a preroll again.
	 */
	private final class PulseAnimationListener implements AnimationListener {

		@Override
		public void onAnimationEnd(Animation animation) {
			prerollLoaded.put(currentStreamIndex, false);

			// Cover flow positions repeat the stream list; modulo gives the stream index.
			int index = coverFlow.getSelectedItemPosition()
					% streamlist.getStreams().size();
			boolean startStream = playerState == PLAYER_STATE_INITIALIZING
					|| playerState == PLAYER_STATE_STOPPED;

			if (index != currentStreamIndex) {
				stopStreaming();
				startStream = true;
			}

			if (startStream) {
				Toast toast = Toast.makeText(AppActivity.this, streamlist
						.getStreams().get(index).getName(), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 115);
				toast.show();
				startStreaming(index, "streamlist");
			} else {
				stopStreaming();
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View channelView, int position,
			long id) {

		pulseAnimation.setAnimationListener(new PulseAnimationListener());
		channelView.startAnimation(pulseAnimation);

	}

	/**
	 * Back marks inCall, so the following onPause passes false to removeWebViews.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			inCall = true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Dispatches clicks by view id. The specific views (ad close, ad surface, back, start/stop,
	 * info) are checked first, because their resource ids are positive and would otherwise land in
	 * the tab branch; tab clicks run activatePage on a new thread and negative ids page the tab
	 * bar.
	 */
	@Override
	public void onClick(View view) {
		Log.d(TAG, "onClick called");
		final int buttonId = view.getId();

		// used to switch to debug titlebar
		if (debuggable && currentButtonId == buttonId) {
			titleTextView.setBackgroundColor(Color.RED);
			if (widespaceView != null) {
                runWidespaceAd();
            }
		}

		if (adClose.getId() == buttonId) {
			Log.d(TAG, "adClose clicked");
			closeWidespaceAd();
		} else if (adView.getId() == buttonId) {
			Log.d(TAG, "adView clicked");
			if (widespaceView != null) {
                widespaceView.performClick();
            }
		} else if (backButton != null && buttonId == backButton.getId()) {
			// Back moves within the current web page's history.
			AppView currentWebView = getAppView(currentButtonId);
			if (currentWebView.canGoBack()) {
				uiState.setPageLoading(true);
				currentWebView.goBack();
			}
		} else if (startButton != null
				&& (buttonId == startButton.getId() || buttonId == stopButton
						.getId())) {
			// Start and stop share one toggle: any state other than stopped or initializing stops
			// playback, otherwise the stream selected in the cover flow starts.
			synchronized (startButton) {
				if (playerState != PLAYER_STATE_STOPPED && playerState != PLAYER_STATE_INITIALIZING) {
					stopStreaming();
					startButton.setVisibility(View.VISIBLE);
					stopButton.setVisibility(View.GONE);
				} else {
					// get selected index

					final int index = coverFlow.getSelectedItemPosition()
							% streamlist.getStreams().size();

					if (rootLayout != null && rootLayout.isShown()) {
						Toast toast = Toast.makeText(AppActivity.this,
								streamlist.getStreams().get(index).getName(),
								Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 115);
						toast.show();
					}

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							startStreaming(index, "streamlist");
						}
					});
					startButton.setVisibility(View.GONE);
					stopButton.setVisibility(View.VISIBLE);
				}
			}

		} else if (infoButton != null && buttonId == infoButton.getId()) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					activatePage(BUTTON_INFO);
				}
			}).start();

		} else if (buttonId >= 0) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					activatePage(buttonId);
				}
			}).start();

		} else if (buttonId < 0) {
			applyButtonBarViewTransition(buttonId == BUTTON_NAVIGATION_LEFT_ID);
		}
	}

	/**
	 * Tears everything down: pages, log thread, playback and the service, the notification, the
	 * service binding and the phone and orientation listeners; it then kills the process, so
	 * static fields such as configuration start fresh on the next launch.
	 */
	@Override
	protected void onDestroy() {
		synchronized (this) {
            removeWebViews(false);

			if (logThread != null) {
				logThread.end();
			}
			if (streamService != null) {
				streamService.fadeVolume();
				streamService.stopPlayer();
				streamService.stopSelf();
			}
			notificationManager.cancel(1);

			if (conn != null) {
				unbindService(conn);

				conn = null;
			}

			TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

			if (mgr != null) {
				mgr.listen(phoneStateListener, 0);
			}

			if (orientationListener != null) {
				orientationListener.disable();
			}
			super.onDestroy();
		}

		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Tears down the pages; removeWebViews does nothing if onPause has already done it.
	 */
	@Override
	protected void onStop() {
		synchronized (this) {
            removeWebViews(false);
			super.onStop();
		}
	}

	/**
	 * Stops the volume timer and tears down the pages; video streams are stopped and the UI
	 * hidden, while audio keeps playing in the service. The wake lock is released here and taken
	 * again by the volume timer once the UI is rebuilt.
	 */
	@Override
	protected void onPause() {
		Log.d(TAG, "onPause called");
		synchronized (this) {
			if (volumeTimer != null) {
				volumeTimer.cancel();
				volumeTimer = null;
			}

            removeWebViews(!inCall);
			if (playerState == PLAYER_STATE_PLAYING
					&& streamlist
							.getStreams()
							.get(currentStreamIndex)
							.getMimetype()
							.equals("video/stream")) {
				stopStreaming();
				rootLayout.setVisibility(View.INVISIBLE);
			}
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
			super.onPause();
		}
	}

    /**
     * Runs once per stop cycle, guarded by stopped: closes the open tab log entry, stops the
     * ticker, detaches and drops the in-page ad view, destroys all web views and frees the bar and
     * icon bitmaps, then sets stopped so onResume or onRestart rebuild with initializeUI.
     */
    private void removeWebViews(boolean removeAllWebviews) {
        Log.d(TAG, "removeWebViews called");
        if (!stopped) {
            if (logThread != null && buttonLogId != -1) {
                logThread.addButtonClick(buttonLogId, currentButtonId,
                        (System.currentTimeMillis() - currentButtonStart) / 1000);
            }
            if (tickerTimer != null) {
                tickerTimer.cancel();
                tickerTimer = null;
            }

            if (widespaceView != null) {
                closeWidespaceAd();
                if (widespaceView.getParent() != null) {
                    Log.d(TAG, "setting widespace ad to gone and removing from parent");
                    widespaceView.setVisibility(View.GONE);
                    RelativeLayout parent = (RelativeLayout) widespaceView.getParent();
                    parent.removeView(widespaceView);
                }
                widespaceView = null;
            }
            if (buttonViewMap != null) {
				for (RelativeLayout view : buttonViewMap.values()) {
					if (view.getChildAt(0) instanceof AppView) {
                        AppView appView = (AppView) view.getChildAt(0);
                        contentLayout.removeView(view);
                        appView.release();
                        appView.destroy();
                    }
                }
            }
            findViewById(getResourceId("id.RootView_RelativeLayout")).setVisibility(View.GONE);
            // The bitmaps and tab lists exist only after initializeUI has finished.
            if (uiState != null && uiState.isInitialized()) {
                View view = findViewById(getResourceId("id.HeaderBar_RelativeLayout"));
                recycleBitmap(headerBarImage);
                view.setBackgroundDrawable(null);
                view = findViewById(getResourceId("id.ButtonBar_LinearLayout"));
                recycleBitmap(buttonBarImage);
                view.setBackgroundDrawable(null);
                view = findViewById(getResourceId("id.Background"));
                recycleBitmap(backgroundImage);
                view.setBackgroundDrawable(null);
                for (BitmapDrawable drawable : buttonIconMap.values()) {
                    recycleBitmap(drawable);
                }
                for (ImageView iconView : navigationItemButtonList) {
                    iconView.setBackgroundDrawable(null);
                }
                LinearLayout buttonBarLayout = (LinearLayout) findViewById(getResourceId("id.ButtonBar_LinearLayout"));
                buttonBarLayout.removeAllViews();
            }
            if (buttonViewMap != null) {
                buttonViewMap.clear();
            }
            if (buttonIconMap != null) {
                buttonIconMap.clear();
            }
            stopped = true;
		}
	}

	/**
	 * Rebuilds the UI only after a teardown; a plain resume keeps it as is.
	 */
	@Override
	protected void onResume() {
		synchronized (this) {
			if (stopped) {
				currentMainView = null;
				stopped = false;
				initializeUI();
			}
			super.onResume();
		}
	}

	/**
	 * Returns early unless the UI was torn down; otherwise clears inSubActivity, raises the volume
	 * and rebuilds the UI on the UI thread.
	 */
	@Override
	protected void onRestart() {
		synchronized (this) {

			if (!stopped) {
				return;
			}
			super.onRestart();
			// onActivityResult is called after onStart, so reset inSubActivity
			// here
			if (buttonViewMap != null && buttonViewMap.size() != 0) {
				inSubActivity = false;
				raiseVolume();
			}
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					currentMainView = null;
					stopped = false;
					initializeUI();
				}
			});
		}
	}

	/**
	 * Re-runs the in-page ad once the UI exists, and resizes the preroll player to the new display
	 * while a preroll plays.
	 */
	@Override
	public void onConfigurationChanged(
			android.content.res.Configuration newConfig) {
		Log.d(TAG, "onConfigurationChanged called");
		if (uiState.isInitialized() && widespaceView != null) {
			runWidespaceAd();
			getRequestedOrientation();
		}

		if (prerollActive) {
			updateDisplay();
		}

		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Logs the error, shows the message in a long toast and finishes the activity; it posts to the
	 * UI thread, so any thread may call it.
	 */
	private void displayFatalError(final Exception e, final String errorMessage) {
		Log.e(getClass().getName(), errorMessage, e);
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast toast = Toast.makeText(AppActivity.this, errorMessage,
						Toast.LENGTH_LONG);
				toast.show();
				AppActivity.this.finish();
			}
		});
	}

	/**
	 * Finds a resource id by name through reflection on the app's R class, so the code works for
	 * whatever package packageName holds. 'id.videoView' splits into class id and field videoView,
	 * and the nested class whose name ends in $id supplies the int. Needs packageName from
	 * onCreate; an unknown name, like any other failure, comes out as IllegalArgumentException.
	 */
	public static int getResourceId(String resource) {

		try {
			String rClassName = AppActivity.packageName + ".R";
			Class<?> rClass = AppActivity.class.getClassLoader().loadClass(
					rClassName);

			String resClassName = resource.substring(0, resource.indexOf("."));
			String resName = resource.substring(resClassName.length() + 1);

			// search for included class
			for (Class<?> resClass : Arrays.asList(rClass.getDeclaredClasses())) {
				String name = resClass.getName();

				if (name.substring(name.indexOf("$") + 1).equals(resClassName)) {
					return resClass.getDeclaredField(resName).getInt(null);
				}
			}

			throw new IllegalArgumentException("Unknown resource " + resource);
		} catch (Exception e) {
			throw new IllegalArgumentException("Illlegal resource " + resource,
					e);
		}
	}

	/**
	 * Returns the versionName of the package containing cls, or null when the package manager does
	 * not know it.
	 */
	public static String getVersionName(Context context, Class cls) {

		String versionName = null;

		try {
			ComponentName comp = new ComponentName(context, cls);

			PackageInfo pinfo = context.getPackageManager().getPackageInfo(
					comp.getPackageName(), 0);
			versionName = pinfo.versionName;

		} catch (NameNotFoundException e) {
		}

		return versionName;

	}

	/**
	 * Returns the name of the package containing cls, or null when the package manager does not
	 * know it.
	 */
	public static String getPackage(Context context, Class cls) {

		String packageName = null;

		try {
			ComponentName comp = new ComponentName(context, cls);

			PackageInfo pinfo = context.getPackageManager().getPackageInfo(
					comp.getPackageName(), 0);
			packageName = pinfo.packageName;

		} catch (NameNotFoundException e) {
		}

		return packageName;

	}

	public String getIMEI() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return manager.getDeviceId();
	}

	public String getIMSI() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return manager.getSubscriberId();
	}

	public Configuration getConfiguration() {
		return configuration;
	}

	public static String getVersion() {
		return appVersion;
	}

	/**
	 * Reads the system entry from the application meta-data.
	 */
	public static String getSystem(Context context) {
		ApplicationInfo ai = null;
		try {
			ai = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		return ai.metaData.getString("system");
	}

	/**
	 * Null until a configuration has been loaded.
	 */
	public static Map<String, String> getDictionary() {
		if (configuration != null) {
			return configuration.getDictionary();
		}

		return null;
	}

	public int getCurrentStreamIndex() {
		return currentStreamIndex;
	}

	/**
	 * Also saves the language as a setting, which onCreate prefers over the manifest value.
	 */
	public void setLanguage(String language) {
		this.language = language;
		dbUtil.setSetting("language", language);
	}

	/**
	 * Title for the header: the info title, the playing stream's name on a stream page while
	 * preparing or playing, the streamlist name when idle, otherwise the web view's own title.
	 */
	public String getPageTitle() {
		final Button selectedButton = configuration.getButtonbar()
				.getButtonById(currentButtonId);
		if (currentButtonId == BUTTON_INFO) {
			return configuration.getInfo().getTitle();
		} else {

			if (selectedButton.getMimetype().equals("media/stream")) {
				if (playerState == PLAYER_STATE_PREPARING || playerState == PLAYER_STATE_PLAYING) {
					Stream stream = streamlist.getStreams().get(
							currentStreamIndex);

					return stream.getName();
				} else {
					return selectedButton.getStreamlist().getName();

				}
			} else {
				return getAppView(currentButtonId).getViewTitle();
			}
		}
	}

	/**
	 * Posts the ongoing notification under id 1 (onDestroy cancels the same id) when a streamlist
	 * exists: stream name and current title while preparing or playing, the streamlist name
	 * otherwise. FLAG_NO_CLEAR keeps it from being cleared with other notifications, and tapping
	 * it opens this activity through resultPendingIntent.
	 */
	public void updateNotification() {

		if (streamlist != null) {

			Notification notification = new Notification(
					getResourceId("drawable.notification"), configuration.getName(),
					System.currentTimeMillis());

			RemoteViews contentView = new RemoteViews(getPackageName(),
					getResourceId("layout.notification"));

			if (playerState == PLAYER_STATE_PREPARING || playerState == PLAYER_STATE_PLAYING) {
				Stream stream = streamlist.getStreams().get(currentStreamIndex);
				contentView
						.setTextViewText(getResourceId("id.notification_title"),
								stream.getName());
				contentView
						.setTextViewText(getResourceId("id.notification_text"),
								streamTitle);

			} else {
				contentView.setTextViewText(
						getResourceId("id.notification_title"),
								streamlist.getName());
				contentView.setTextViewText(
						getResourceId("id.notification_text"), "");
			}

			notification.contentView = contentView;

			notification.contentIntent = resultPendingIntent;

			notification.flags = Notification.FLAG_NO_CLEAR;

			notificationManager.notify(1, notification);
		}
	}

	public String getLanguage() {
		return language;
	}

	/**
	 * Skips the call when the music stream is already at that volume; the volume timer sets the
	 * seek bar every second and each change comes back here.
	 */
	public void setVolume(int volume) {
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		if (am.getStreamVolume(AudioManager.STREAM_MUSIC) != volume) {
			am.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
		}
	}

	/**
	 * Selects stream index and starts it. Unless a preroll has just finished for this index, the
	 * current stream is stopped and, when the stream has a preroll ad and the capping time has
	 * passed, the preroll URL is prepared and the preroll started; proceedStart later calls this
	 * method again with the flag set. With the flag set, the in-page ad runs and a hidden ad event
	 * is logged. startPlayer is reached on every path once the service is bound.
	 */
	private void startStreaming(int index, String action) {
		Log.d(TAG, "startStreaming called");
		this.currentStreamIndex = index;
		this.streamAction = action;
		Stream stream = streamlist.getStreams().get(index);

		// Video streams need the screen, so the in-page ad is closed.
		if ("video/stream".equals(stream.getMimetype())
				&& widespaceView != null) {
			Thread closingAdThread = new Thread(new Runnable() {

				@Override
				public void run() {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							closeWidespaceAd();
						}
					});
				}
			});
			closingAdThread.start();
		}
		boolean isPrerollAlreadyLoaded = false;
		if (prerollLoaded.get(index) != null && prerollLoaded.get(index)) {
			isPrerollAlreadyLoaded = true;
		}
		Log.d(TAG, "isPrerollAlreadyLoaded: " + isPrerollAlreadyLoaded);
		if (!isPrerollAlreadyLoaded) {
			stopStreaming();

			if (stream.getAd() != null && stream.getAd().length() > 0
					&& !isTooEarlyForNextPreroll()) {
				if (streamService != null) {
					streamService.fadeVolume();
				}

				String prerollUrl = stream.getAd().substring(
						SMARTCLIP_TYPE_PREFIX.length());
				smartclipCappingTimeSeconds = getCappingTime(prerollUrl);
				prerollUrl = prerollUrl.replaceAll(
						SMARTCLIP_CAPPING_REG_EXPRESSION, "");
				prerollUrl = prerollUrl.replace("*APPID*",
						String.valueOf(getAppId()));

				Log.d(TAG, "prerollUrl: " + prerollUrl);
				instreamSDK.config().clearPrerolls();
				instreamSDK.config().addPreroll(prerollUrl);

				// Recorded when the preroll starts, so the capping window counts from its start.
				smartclipBeginTime = System.currentTimeMillis();
				runSmartclipPreroll();
			}
		} else {
			runWidespaceAd();
			if (stream.getAd() != null && stream.getAd().length() > 0) {
				try {
					String cancelURI = getServer()
							+ "/logging/ad.php?event=hidden&uid=[uid]&type=preroll&adsystem=widespace&zone="
							+ URLEncoder.encode(
									stream.getAd().replaceAll(
											WIDESPACE_TYPE_PREFIX, ""), "utf-8")
							+ "&timestamp=" + System.currentTimeMillis();

					URI uri = new URI(cancelURI);
					logThread.insertAdEvent("hidden", uri);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		if (streamService != null) {
			streamService.startPlayer(stream);
		}
	}

	/**
	 * True while less than the capping time has passed since the last preroll started; e.g.
	 * capping 30 s and a preroll 20 s ago gives true. Before any preroll, or with capping 0, it is
	 * false.
	 */
	private boolean isTooEarlyForNextPreroll() {

		long currentTime = System.currentTimeMillis();
		int miliseconds = 1000;
		return smartclipBeginTime != 0
				&& currentTime - smartclipBeginTime < smartclipCappingTimeSeconds
						* miliseconds;
	}

	/**
	 * Finds the first capping marker and returns its number, e.g. capping45* gives 45; returns 0
	 * when there is none.
	 */
	private Integer getCappingTime(String prerollUrl) {
		Pattern pattern = Pattern.compile(SMARTCLIP_CAPPING_REG_EXPRESSION);
		Matcher matcher = pattern.matcher(prerollUrl);
		String cappingTime;
		if (matcher.find()) {
			String cappingString = matcher.toMatchResult().group();
			pattern = Pattern.compile(NUMBER_REG_EXPRESSION);
			matcher = pattern.matcher(cappingString);
			if (matcher.find()) {
				cappingTime = matcher.toMatchResult().group();
				return Integer.valueOf(cappingTime);
			}
		}

		return 0;
	}

	/**
	 * Does nothing unless preparing or playing; otherwise it forces portrait, stops the player,
	 * clears the titles and resets the player UI: video surface back to 1x1, cover flow and start
	 * button shown, ticker cleared.
	 */
	public void stopStreaming() {
		Log.d(TAG, "stopStreaming called");
		if (playerState != PLAYER_STATE_STOPPED && playerState != PLAYER_STATE_INITIALIZING) {

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			isVideoPlaying();
			streamService.stopPlayer();
			if (widespaceView != null) {
                closeWidespaceAd();
            }

			radioNamefromWeb = null;
			streamTitle = null;

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					startButton.setVisibility(View.VISIBLE);
					stopButton.setVisibility(View.GONE);

					ViewGroup.LayoutParams params = videoView.getLayoutParams();
					params.height = 1;
					params.width = 1;
					videoView.setLayoutParams(params);
					videoView.setVisibility(View.GONE);
					coverFlow.setVisibility(View.VISIBLE);

					if (widespaceView != null) {
                        Log.d(TAG, "setting widespace ad visibility to visible");
                        if (!prerollActive) {
                            widespaceView.setVisibility(View.VISIBLE);
                        }
                    }
					tickerBitmap = null;
					tickerView.resetScroll();
				}
			});
		}
	}

	/**
	 * Writes a stream log row for the current stream under currentStreamEventId and returns the id
	 * the log thread gives back.
	 */
	public int addStreamLogEntry(String event, int duration, String action) {
		return logThread.addStreamEntry(currentStreamEventId,
				getCurrentStreamId(), duration, action);
	}

	/**
	 * Ignores repeats of the same title. A new title is drawn into a bitmap by laying out an
	 * off-screen single-line TextView at its natural size; a blank title shows the stream name and
	 * null clears the ticker.
	 */
	public void setStreamTitle(final String title) {
		if ((streamTitle == null) || (!streamTitle.equals(title))) {

			streamTitle = title;

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
                    if (title == null) {
                        tickerBitmap = null;
                        tickerView.resetScroll();
                    } else {
                        // render the title into a bitmap for the ticker
                        TextView v = new TextView(AppActivity.this);
                        v.setText(title.trim().length() > 0 ? title : streamlist.getStreams()
                                .get(currentStreamIndex).getName());
                        v.setSingleLine(true);
                        // measure(0, 0) passes UNSPECIFIED specs, so the view takes the full width
                        // of its text.
                        v.measure(0, 0);
                        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
                        v.setDrawingCacheEnabled(true);
                        tickerBitmap = v.getDrawingCache();

                    }
					refreshUI();
				}
			});
		}
	}

	public int getCurrentStreamId() {
		return streamlist.getStreams().get(currentStreamIndex).getId();

	}

	/**
	 * Keeps a cover only if it belongs to the current stream and playback is not stopped; a cover
	 * for another stream, or id 0 as refreshUI passes, clears it. The cover being replaced goes to
	 * the adapter for recycling.
	 */
	public void setCover(final int fetchedStreamID, final BitmapDrawable cover) {

		// free bitmap resources if new cover has been set
		if (coverArt != null && coverArt != cover) {

			coverFlowAdapter.setRecyclableCover(coverArt);
		}

		if (fetchedStreamID != streamlist.getStreams().get(currentStreamIndex)
				.getId() || playerState == PLAYER_STATE_STOPPED) {
			coverArt = null;
		} else {
			coverArt = cover;
		}

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				coverFlowAdapter.notifyDataSetChanged();

			}
		});
	}

	public BitmapDrawable getCover() {
		return coverArt;
	}

	/**
	 * Called on state changes. Entering playing opens a stream log entry; going from playing to
	 * stopped closes it with the played seconds, e.g. 95,400 ms gives 95. Other transitions are
	 * only stored.
	 */
	public synchronized void setPlayerState(final int playerState) {
		if (playerState == PLAYER_STATE_PLAYING) {
			if (this.playerState != PLAYER_STATE_PLAYING) {
				currentStreamStart = System.currentTimeMillis();
				currentStreamEventId = addStreamLogEntry("start", 0,
						streamAction);
			}
		} else if (playerState == PLAYER_STATE_STOPPED) {
			if (this.playerState == PLAYER_STATE_PLAYING) {
				addStreamLogEntry(
						"stop",
						(int) ((System.currentTimeMillis() - currentStreamStart) / 1000),
						null);
				currentStreamEventId = 0;
			}
		}
		this.playerState = playerState;
		refreshUI();
	}

	/**
	 * Refreshes the notification, then cover, album art and player UI. Everything after the
	 * notification belongs to the radio page, so it is skipped when there is no cover flow.
	 */
	public void refreshUI() {
		updateNotification();
		if (coverFlow != null) {
			// The radio page in front while not playing clears the cover.
			if (coverFlow.getVisible() && currentMainView != null
					&& currentMainView.getId() == radioLayout.getId()
					&& playerState != PLAYER_STATE_PLAYING) {
				setCover(0, null);
			}
			// Playing hands the stream's id and metadata to the album art thread; otherwise it
			// gets id 0 and null.
			if (playerState == PLAYER_STATE_PLAYING) {
				albumArtThread
						.setMetadata(streamlist.getStreams().get(
								currentStreamIndex).getId(),
								streamlist.getStreams().get(currentStreamIndex)
										.getMetadata());
			} else if (albumArtThread != null) {
				albumArtThread.setMetadata(0, null);
			}

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (playerState == PLAYER_STATE_PREPARING) {
						uiState.setStreamOpening(true);
					} else {
						uiState.setStreamOpening(false);
					}

					if (playerState == PLAYER_STATE_STOPPED) {
						videoView.setVisibility(View.GONE);
						startButton.setVisibility(View.VISIBLE);
						stopButton.setVisibility(View.GONE);
					} else {
						startButton.setVisibility(View.GONE);
						stopButton.setVisibility(View.VISIBLE);
					}

					if (playerState == PLAYER_STATE_PLAYING && isVideoPlaying()) {
						if (coverFlow != null) {
							coverFlow.setVisibility(View.GONE);
						}
					}

					// No page layouts means the UI is torn down, so the title is left alone.
					if (buttonViewMap.size() != 0) {
						titleTextView.setText(getPageTitle());
					}
				}

			});
		}
	}

	public int getPlayerState() {
		return playerState;
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * The map view is the only child of mapLayout, added in initializeUI.
	 */
	public MapView getMapView() {
		return (MapView) mapLayout.getChildAt(0);
	}

	/**
	 * Called when a web view finishes a page. Ignored while a sub-activity is open, before the UI
	 * exists, or for about:blank. A finish with no load pending hides that page unless it is
	 * current; a #mapview URL switches to the map. Otherwise, for the current page, it ends the
	 * load, slides the page in, clears history on the start URL and shows the back button if
	 * history remains.
	 */
	public void onPageFinished(WebView currentTriggeredWebView, String url) {
		Log.d(TAG, "onPageFinished called");
		if (inSubActivity || buttonViewMap.size() == 0) {
			return;
		}

		if ("about:blank".equals(url)) {
			return;
		}

		if (!uiState.isPageLoading()) {
			int finishedViewId = ((RelativeLayout) currentTriggeredWebView
					.getParent()).getId();
			if (finishedViewId != currentButtonId) {
				((RelativeLayout) currentTriggeredWebView.getParent())
						.setVisibility(View.GONE);
                if (widespaceView != null) {
                    Log.d(TAG, "setting widespace ad visibility to visible");
                    widespaceView.setVisibility(View.VISIBLE);
                    widespaceView.bringToFront();
                }
            }
			return;
		}

		if (url.endsWith("#mapview")) {
			uiState.setPageLoading(false);
			applyViewTransition(mapLayout);
			final boolean back = currentTriggeredWebView.canGoBack();
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					backButton.setVisibility(back ? View.VISIBLE : View.GONE);
				}
			});
			return;
		}

		final Button button = configuration.getButtonbar().getButtonById(
				currentButtonId);

		int finishedViewId = ((RelativeLayout) currentTriggeredWebView
				.getParent()).getId();
		if (finishedViewId != currentButtonId) {
			return;
		}
		uiState.setPageLoading(false);

		if (tickerTimer != null) {
			tickerTimer.cancel();
			tickerTimer = null;
		}
		applyViewTransition((RelativeLayout) currentTriggeredWebView
				.getParent());

		// clear history, if the opening url has been loaded, or in case of
		// the info view
		if (currentButtonId == BUTTON_INFO || button.getUrl() == null
				|| button.getUrl().equals(url)) {
			currentTriggeredWebView.clearHistory();
		}

		final boolean back = currentTriggeredWebView.canGoBack();

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				backButton.setVisibility(back ? View.VISIBLE : View.GONE);
			}

		});
		refreshUI();
	}

	/**
	 * First AppView child of the button's layout, or null for the radio page or an unknown id.
	 */
	private AppView getAppView(int buttonId) {
		RelativeLayout layout = buttonViewMap.get(buttonId);
		if (layout != null) {
			for (int i = 0; i < layout.getChildCount(); i++) {
				if (layout.getChildAt(i) instanceof AppView) {
					return (AppView) layout.getChildAt(i);
				}
			}
		}

		return null;
	}

	/**
	 * Loads url in the current page keeping its history, so back returns to the page before.
	 */
	public void loadUrl(String url) {
		loadAppView(getAppView(currentButtonId), url, false);
	}

	/**
	 * Fades the stream and blocks raiseVolume until onActivityResult or onRestart clears
	 * inSubActivity.
	 */
	public void startExternalActivityForResult(Intent intent, int requestCode) {
		inSubActivity = true;
		fadeVolume();
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		inSubActivity = false;
		raiseVolume();

	}

	public DBUtil getDBUtil() {
		return dbUtil;
	}

	public void showError(final String errorMessage) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast toast = Toast.makeText(AppActivity.this,
						errorMessage, Toast.LENGTH_LONG);
				toast.show();

			}
		});
	}

	public String getServer() {
		return server;
	}

	/**
	 * Called from the player's thread: shows the video surface on the UI thread and waits until
	 * surfaceCreated or surfaceChanged notifies its holder. Calling it on the UI thread would wait
	 * for work queued behind itself; an interrupt returns null.
	 */
	public SurfaceHolder getVideoSurface() {
		synchronized (videoView.getHolder()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					videoView.bringToFront();
					videoView.setVisibility(View.VISIBLE);
				}
			});

			try {
				videoView.getHolder().wait();
			} catch (InterruptedException ie) {
				ie.printStackTrace();
				return null;
			}
		}
		return videoView.getHolder();
	}

	/**
	 * Same handshake as getVideoSurface for the ad surface, except that the wait is bounded, after
	 * which the holder is returned whether or not the surface came up.
	 */
	public SurfaceHolder getAdSurface() {
		synchronized (adView.getHolder()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					adLayout.bringToFront();
					adLayout.setVisibility(View.VISIBLE);
					adView.setVisibility(View.VISIBLE);
				}
			});

			try {
				// wait at most five seconds for the surface
				adView.getHolder().wait(5000L);
			} catch (InterruptedException ie) {
				ie.printStackTrace();
				return null;
			}
		}
		return adView.getHolder();
	}

	/**
	 * Wakes any thread waiting in getVideoSurface or getAdSurface.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

		synchronized (holder) {
			holder.notifyAll();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		synchronized (holder) {
			holder.notifyAll();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	/**
	 * Fits an ad video into the ad layout keeping its aspect: full width first with height scaled,
	 * and if that is too tall, height capped and width scaled. E.g. 480 px wide, a 320x240 video
	 * gives 480x360, and with 300 px of room it becomes 400x300. Zero sizes are ignored.
	 */
	public void setAdVideoSize(int videoWidth, int videoHeight,
			final boolean closable, final int closedelay) {
		if (videoWidth == 0 || videoHeight == 0) {
			return;
		}

		int maxWidth = adLayout.getWidth();
		int maxHeight = adLayout.getHeight() - adControlHeight;

		if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			// Portrait uses the ad area recorded for the current page in initializeUI, less the
			// control bar.
			maxHeight = adHeightMap.get(currentButtonId) - adControlHeight;
		}

		int width = maxWidth;
		int height = maxWidth * videoHeight / videoWidth;

		if (height > maxHeight) {
			height = maxHeight;
			width = maxHeight * videoWidth / videoHeight;
		}

		final int newWidth = width;
		final int newHeight = height;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				LayoutParams params = adView.getLayoutParams();
				params.height = newHeight;
				params.width = newWidth;
				((RelativeLayout.LayoutParams) params).addRule(
						RelativeLayout.ALIGN_PARENT_BOTTOM,
						RelativeLayout.TRUE);

				// The bottom margin centres the ad and its controls on the page area above the
				// button bar (and the player controls on the radio page); e.g. area 400, margin
				// 60, ad 300, controls 40: 200 + 60 - 130 - 40 = 90.
				int marginBottom = findViewById(
						getResourceId("id.ButtonBar_LinearLayout")).getHeight();

				if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {

					if (currentMainView.getId() == radioLayout.getId()) {
						marginBottom += findViewById(
								getResourceId("id.Controls_LinearLayout"))
								.getHeight();
					}

					((RelativeLayout.LayoutParams) params).bottomMargin = adHeightMap
							.get(currentButtonId)
							/ 2
							+ marginBottom
							- (newHeight - adControlHeight) / 2
							- adControlHeight;
				} else {
					((RelativeLayout.LayoutParams) params).bottomMargin = 0;
				}

				findViewById(getResourceId("id.WebSubscreen"))
						.setBackgroundColor(Color.BLACK);

				if (currentMainView.getId() == radioLayout.getId()) {
					coverFlow.setVisibility(View.INVISIBLE);
				} else {
					currentMainView.setVisibility(View.INVISIBLE);
				}

				videoView.setVisibility(View.INVISIBLE);

				adView.setLayoutParams(params);

				// A closedelay in seconds keeps the close button hidden until closable decides; a
				// close timer already pending is left running.
				if (closedelay == 0) {
					adCloseView.setVisibility(closable ? View.VISIBLE
							: View.INVISIBLE);
				} else if (adCloseTimer == null) {
					adCloseView.setVisibility(View.INVISIBLE);

					TimerTask adCloseTimerTask = new TimerTask() {

						@Override
						public void run() {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									adCloseView
											.setVisibility(closable ? View.VISIBLE
													: View.INVISIBLE);

								}
							});

						}
					};

					adCloseTimer = new Timer();
					adCloseTimer.schedule(adCloseTimerTask, closedelay * 1000);
				}
				adControlView.setVisibility(View.VISIBLE);
				adLayout.setVisibility(View.VISIBLE);
				adLayout.bringToFront();

			}
		});

	}

	/**
	 * Fits a video to the video layout's width, capping the height at the cover flow in portrait
	 * or the layout in landscape, with the same aspect arithmetic as setAdVideoSize. Zero sizes
	 * are ignored.
	 */
	public void setVideoSize(int videoWidth, int videoHeight) {
		if (videoWidth == 0 || videoHeight == 0) {
			return;
		}

		final RelativeLayout videoLayout = (RelativeLayout) findViewById(getResourceId("id.VideoLayout"));
		final int maxWidth = videoLayout.getWidth();

		final int maxHeight = getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? coverFlow
				.getHeight() : videoLayout.getHeight();

		int width = maxWidth;
		int height = maxWidth * videoHeight / videoWidth;

		if (height > maxHeight) {
			height = maxHeight;
			width = maxHeight * videoWidth / videoHeight;
		}

		final int newWidth = width;
		final int newHeight = height;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				LayoutParams params = videoView.getLayoutParams();
				params.height = newHeight;
				params.width = newWidth;

				if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
					// center the video vertically on the cover flow
					((RelativeLayout.LayoutParams) params).addRule(
							RelativeLayout.CENTER_IN_PARENT, 0);

					// The top margin puts the video's centre on the cover flow's centre; e.g.
					// cover flow 200 px below the layout top and 300 tall, video 180 tall: 200 +
					// 150 - 90 = 260.
					int[] rootCoord = new int[2];
					videoLayout.getLocationInWindow(rootCoord);

					int[] coverFlowCoord = new int[2];
					coverFlow.getLocationInWindow(coverFlowCoord);

					int marginTop = coverFlowCoord[1] - rootCoord[1];

					((RelativeLayout.LayoutParams) params).topMargin = marginTop
							+ coverFlow.getHeight() / 2 - params.height / 2;
				} else {
					((RelativeLayout.LayoutParams) params).addRule(
							RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
					((RelativeLayout.LayoutParams) params).topMargin = 0;
				}

				videoView.setLayoutParams(params);
				videoView.bringToFront();

			}
		});

	}

	/**
	 * Asks the service to redraw the video while playing.
	 */
	public void resizeVideo(int width, int height) {
		if (playerState == PLAYER_STATE_PLAYING) {
			streamService.redisplay();
		}
	}

	/**
	 * Shrinks the video surface back to 1x1 and shows the cover flow and in-page ad again.
	 */
	public void hideVideo() {
		Log.d(TAG, "hideVideo called");
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				LayoutParams params = videoView.getLayoutParams();
				params.height = 1;
				params.width = 1;
				videoView.setLayoutParams(params);

				videoView.setVisibility(View.GONE);
				coverFlow.setVisibility(View.VISIBLE);

                if (widespaceView != null) {
                    Log.d(TAG, "setting widespace ad visibility to visible");
                    widespaceView.setVisibility(View.VISIBLE);
                }
            }
		});
	}

	/**
	 * Undoes setAdVideoSize: cancels the close-button timer, shrinks the ad surface, shows page,
	 * cover flow and in-page ad again, returns to portrait when needed and resumes the stream.
	 */
	public void hideAdView() {
		Log.d(TAG, "hideAdView called");
		if (adCloseTimer != null) {
			adCloseTimer.cancel();
			adCloseTimer = null;
		}

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				LayoutParams params = adView.getLayoutParams();
				params.height = 1;
				params.width = 1;
				adView.setLayoutParams(params);

				adLayout.setVisibility(View.INVISIBLE);
				adControlView.setVisibility(View.INVISIBLE);
				adCloseView.setVisibility(View.VISIBLE);

				adView.setVisibility(View.INVISIBLE);

				if (coverFlow != null) {
					coverFlow.setVisibility(View.VISIBLE);
				}
				if (currentMainView != null) {
					currentMainView.setVisibility(View.VISIBLE);
				}
				if (widespaceView != null) {
                    Log.d(TAG, "setting widespace ad visibility to visible");
                    widespaceView.setVisibility(View.VISIBLE);
                }

				findViewById(getResourceId("id.WebSubscreen"))
						.setBackgroundColor(Color.TRANSPARENT);

				if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

					findViewById(getResourceId("id.MainLayout"))
							.setVisibility(View.VISIBLE);

					int backgroundColor = Color
							.parseColor(configuration
									.getTheme()
									.getPalette(
											(configuration.getTheme()
													.isDarkencolors() ? "dark"
													: "normal")).getBg());
					rootLayout.setBackgroundColor(backgroundColor);
				}

				if (streamService != null) {
					streamService.resumeStreaming();
				}

			}
		});
	}

	/**
	 * Listener of the page animations set in initializeUI; on the radio page it brings the video
	 * layout above the sliding views.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {

		if (radioLayout != null && currentMainView.getId() == radioLayout.getId()) {
			RelativeLayout videoLayout = (RelativeLayout) findViewById(getResourceId("id.VideoLayout"));
			videoLayout.bringToFront();
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	public StreamList getStreamlist() {
		return streamlist;
	}

	/**
	 * Builds the ticker text from a stream title: the dictionary's playing text plus the title,
	 * or, for a stream without metadata and a blank title, the station name.
	 */
	public void handleNewTitle(String newTitle) {
		if (streamlist.getStreams().get(currentStreamIndex).getMetadata() == null) {
			if (newTitle != null && newTitle.trim().length() == 0) {
				setStreamTitle(radioNamefromWeb);
			} else {
				setStreamTitle(configuration.getDictionary().get("playing")
						+ newTitle);
			}
		} else {
			setStreamTitle(configuration.getDictionary().get("playing")
					+ newTitle);
		}

	}

	public void handleStationName(String newStation) {
		radioNamefromWeb = newStation;
	}

	/**
	 * && binds tighter than ||, so this reconnects when playing, or when preparing and the error
	 * is a StreamStartException; any other error stops playback and shows the network error.
	 */
	public void handleStreamError(final Exception e) {
		if (playerState == PLAYER_STATE_PLAYING
				|| playerState == PLAYER_STATE_PREPARING
				&& e instanceof StreamStartException) {
			streamService.stopPlayer();
			Log.v(TAG, "Stream error, reconnecting", e);
			Stream stream = streamlist.getStreams().get(currentStreamIndex);
			uiState.setStreamOpening(true);
			updateProgressDisplay();

			streamService.startPlayer(stream);
		} else {
			stopStreaming();

			Log.e(TAG, "Stream error", e);
			uiState.setStreamOpening(false);
			showError(configuration.getDictionary().get("error.network"));
		}
	}

	/**
	 * Turns sensor angles into four rotation buckets and, while a preroll ad or video is on
	 * screen, requests landscape when the device is held sideways (buckets 1 and 3) and portrait
	 * otherwise, hiding the main layout and blacking the background in landscape.
	 */
	public class AppOrientationListener extends OrientationEventListener {

		private int rotation = 0;

		public AppOrientationListener(Context context) {
			super(context);
		}

		@Override
		public void onOrientationChanged(int orientation) {

			// Monitors orientation values to determine the target rotation
			// value
			if (orientation >= 315 || orientation < 45) {
				// 315 to 44 degrees, and -1 for an unknown angle, give 0; 225 to 314 give 1; 135
				// to 224 give 2; 46 to 134 give 3. Exactly 45 matches no branch and keeps the last
				// bucket.
				rotation = 0;
			} else if (orientation < 315 && orientation >= 225) {
				rotation = 1;
			} else if (orientation < 225 && orientation >= 135) {
				rotation = 2;
			} else if (orientation < 135 && orientation > 45) {
				rotation = 3;
			}

			// if video is displayed, force landscape view for video when
			// someone rotates the device.
			if (uiState.isInitialized()) {
				// prerollad
				if (widespaceView != null && !widespaceView.isPaused() && PREROLL_SID.equals(widespaceView.getSID())) {
                    if (rotation == 1 || rotation == 3) {
                        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            findViewById(getResourceId("id.MainLayout")).setVisibility(View.GONE);
                            rootLayout.setBackgroundColor(Color.BLACK);
                        }
                    } else {
                        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            findViewById(getResourceId("id.MainLayout")).setVisibility(View.VISIBLE);
                            int backgroundColor = Color.parseColor(configuration.getTheme().getPalette(
                                    (configuration.getTheme().isDarkencolors() ? "dark" : "normal")).getBg());
                            rootLayout.setBackgroundColor(backgroundColor);
                        }
                    }
                } else if (isVideoPlaying()) {
                    if (rotation == 1 || rotation == 3) {
                        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            findViewById(getResourceId("id.MainLayout")).setVisibility(View.GONE);
                            rootLayout.setBackgroundColor(Color.BLACK);
                        }
                    } else {
                        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            findViewById(getResourceId("id.MainLayout")).setVisibility(View.VISIBLE);
                            int backgroundColor = Color.parseColor(configuration.getTheme().getPalette(
                                    (configuration.getTheme().isDarkencolors() ? "dark" : "normal")).getBg());
                            rootLayout.setBackgroundColor(backgroundColor);
                        }
                    }
                }
			}
		}

		public int getRotation() {
			return rotation;
		}

	}

	/**
	 * Fires for user drags and for the volume timer's setProgress alike; setVolume skips unchanged
	 * values.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		setVolume(progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * The ticker shows text only on a stream page while preparing or playing and while the UI is
	 * up.
	 */
	public Bitmap getTickerBitmap() {
		final Button selectedButton = configuration.getButtonbar()
				.getButtonById(currentButtonId);
		if (stopped || selectedButton == null
				|| !selectedButton.getMimetype().equals("media/stream")
				|| (playerState != PLAYER_STATE_PLAYING && playerState != PLAYER_STATE_PREPARING)) {
			return null;
		}
		return tickerBitmap;
	}

	public CoverFlow getCoverFlow() {
		return coverFlow;
	}

	/**
	 * Called once the splash ad shows, after which the 4 s timer no longer applies.
	 */
	public void onSplash() {
		System.out.println("DEBUG:SPLASH SHOWN 2:" + splashProgressTimer);
		if (splashProgressTimer != null) {
			splashProgressTimer.cancel();
		}

		uiState.setSplashWaiting(false);
		splashAdTimeout = false;
	}

	/**
	 * Preparing counts as well as playing, for video streams only.
	 */
	private boolean isVideoPlaying() {
		return (playerState == PLAYER_STATE_PLAYING || playerState == PLAYER_STATE_PREPARING)
				&& "video/stream".equals(streamlist.getStreams()
						.get(currentStreamIndex).getMimetype());
	}

	public boolean allowVideoAd() {
		return !isVideoPlaying();
	}

	public void fadeVolume() {
		if (streamService != null) {
			streamService.fadeVolume();
		}
	}

	public void raiseVolume() {
		Log.d(TAG, "raiseVolume called");
		if (streamService != null && !inSubActivity) {
			streamService.raiseVolume();
		}
	}

	/**
	 * Blanks the web views of a page that slid out by loading empty text in place of its content.
	 */
	private void resetAppView(View view) {
		if (view instanceof RelativeLayout) {
			RelativeLayout relativeLayout = (RelativeLayout) view;
			for (int i = 0; i < relativeLayout.getChildCount(); i++) {
				View childView = relativeLayout.getChildAt(i);
				if (childView instanceof AppView) {
					((AppView) childView).loadDataWithBaseURL(null, "",
							"text/plain", "utf-8", null);
				}
			}
		}
	}

    public void setAdProgress(final int seconds) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((TextView) findViewById(getResourceId("id.AdCounter"))).setText(String.valueOf(seconds));
            }
        });
    }

	public UIState getUiState() {
		return uiState;
	}

	/**
	 * Shows or hides the busy indicator according to uiState, on the UI thread.
	 */
	public void updateProgressDisplay() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				progressBar
						.setVisibility(uiState.getProgressVisibility() ? View.VISIBLE
								: View.GONE);
			}

		});
	}

	/**
	 * Starts the preroll with whatever URL startStreaming configured last.
	 */
	public void preloadPreroll() {
		Log.d(TAG, "preloadPreroll called, last preroll_sid: "
				+ PREROLL_SID);
		runSmartclipPreroll();
	}

	public void setCurrentStreamIndex(int index) {
		currentStreamIndex = index;
	}

	public void pauseStreaming() {
		if (streamService != null) {
			streamService.pauseStreaming();
		}
	}

	public void resumeStreaming() {
		if (streamService != null) {
			streamService.resumeStreaming();
		}
	}

	public void triggerLog() {
		if (logThread != null) {
			logThread.trigger();
		}
	}

	/**
	 * Each caller gets its own context sharing the persistent cookie store, so cookies set by one
	 * request are sent by the next.
	 */
	public HttpContext getHttpContext() {

		// Bind custom cookie store to the local context
		HttpContext context = new BasicHttpContext();
		context.setAttribute(ClientContext.COOKIE_STORE,
				httpContext.getAttribute(ClientContext.COOKIE_STORE));

		return context;
	}

	public int getAppId() {
		return this.getConfiguration().getId();
	}

	/**
	 * Records a cached preroll file, then trims the cache to 64 MiB: rows are read newest first
	 * and sizes summed, and once the sum passes the limit that file and every older one are
	 * deleted along with their rows. E.g. newest 30, 20 and 20 MiB sum to 30, 50, 70, so the third
	 * is removed.
	 */
	public void addPrerollFile(URI url, File file) {
		// sqlEscapeString quotes both values, as this statement is built as literal SQL.
		String sql = "INSERT INTO prerolls(URL,FILEPATH) VALUES("
				+ DatabaseUtils.sqlEscapeString(url.toASCIIString()) + ","
				+ DatabaseUtils.sqlEscapeString(file.toString()) + ")";

		getDBUtil().getDb().execSQL(sql);

		sql = "SELECT FILEPATH,URL FROM prerolls ORDER BY ID DESC";
		Cursor entryCursor = getDBUtil().getDb().rawQuery(sql,
				new String[] {});

		List<File> deleteFileList = new LinkedList<File>();

		// collect the files exceeding the cache size, newest first
		long cacheSize = 0;
		File deleteFile = null;
		while (entryCursor.moveToNext()) {
			deleteFile = new File(entryCursor.getString(0));

			if (deleteFile.exists()) {
				cacheSize += deleteFile.length();
			}

			if (cacheSize > PREROLL_CACHE_MAX_SIZE) {
				deleteFileList.add(deleteFile);
			}
		}
		entryCursor.close();

		for (File f : deleteFileList) {
			f.delete();
			sql = "DELETE FROM prerolls WHERE FILEPATH=?";
			getDBUtil().getDb().execSQL(sql,
					new String[] { f.toString() });

		}
	}

	/**
	 * Returns the cached file for url, or null; a row whose file no longer exists is deleted.
	 */
	public File getPrerollFile(URI url) {
		String sql = "SELECT FILEPATH FROM prerolls WHERE URL=?";
		Cursor entryCursor = getDBUtil().getDb().rawQuery(sql,
				new String[] { url.toASCIIString() });

		File file = null;

		if (entryCursor.moveToNext()) {
			file = new File(entryCursor.getString(0));
		}

		entryCursor.close();
		if (file == null || !file.exists()) {
			sql = "DELETE FROM prerolls WHERE URL=?";
			getDBUtil().getDb().execSQL(sql,
					new String[] { url.toASCIIString() });
			file = null;
		}

		return file;
	}

	/**
	 * Starts the stream with that id unless it is already the one playing. When nothing plays the
	 * comparison index is -1, so a start always happens; an id not in the list leaves
	 * currentStreamIndex as it was.
	 */
	public void playStreamById(int streamId) {
		int playingStreamIndex = currentStreamIndex;
		if (playerState != PLAYER_STATE_PLAYING) {
			playingStreamIndex = -1;
		}
		if (streamlist != null) {
			int index = 0;
			for (Stream stream : streamlist.getStreams()) {
				if (stream.getId() == streamId) {
					currentStreamIndex = index;
					break;
				}
				index++;
			}
		}
		if (playingStreamIndex != currentStreamIndex) {
			startStreaming(currentStreamIndex, "pushnotification");
		}
	}

	/**
	 * Package-level accessors that give other classes of this package the activity's private
	 * state.
	 */
	static TickerView getTickerView(AppActivity activity) {
		return activity.tickerView;
	}

	static View getCurrentMainView(AppActivity activity) {
		return activity.currentMainView;
	}

	static int getSplashAlpha(AppActivity activity) {
		return activity.splashAlpha;
	}

	static void setSplashAlpha(AppActivity activity, int alpha) {
		activity.splashAlpha = alpha;
	}

	static ImageView getSplashView(AppActivity activity) {
		return activity.splashView;
	}

	static View getRootLayout(AppActivity activity) {
		return activity.rootLayout;
	}

	static void startStreaming(AppActivity activity, int index, String action) {
		activity.startStreaming(index, action);
	}

	static LiquidAd getWidespaceView(AppActivity activity) {
		return (LiquidAd) activity.widespaceView;
	}

	static View getAdCloseView(AppActivity activity) {
		return activity.adCloseView;
	}

	static SeekBar getVolumeSeekBar(AppActivity activity) {
		return activity.volumeSeekBar;
	}

	public String getAppnetId() {
		return logThread != null ? logThread.getUid() : null;
	}

	/**
	 * Any ad closing cancels the splash timer; when the closed ad space is the splash ad,
	 * closeSplash runs on a new thread.
	 */
	@Override
	public void onAdClosed(AdSpace adSpace, AdType adType) {
		Log.d(TAG, "onAdClosed called, adSpace SID: "
				+ adSpace.getSID());
		if (splashProgressTimer != null) {
			splashProgressTimer.cancel();
		}

		String splashAd = configuration.getSplash().getAd();
        if (splashAd != null && splashAd.substring(WIDESPACE_TYPE_PREFIX.length()).equals(adSpace.getSID())) {
            Thread closeSplashThread = new Thread(new Runnable() {

				@Override
				public void run() {
					// closeSplash may block, so it is not run on the calling
					// thread
					closeSplash();
				}
			});
			closeSplashThread.start();
		}
	}

	@Override
	public void onAdClosing(AdSpace adSpace, AdType adType) {
		Log.d(TAG, "onAdClosing called, adSpace: " + adSpace);
	}

	/**
	 * The splash ad loading cancels the 4 s timer and schedules the ad to close after its update
	 * frequency in seconds, e.g. 8 gives 8000 ms; the in-page ad loading schedules its rerun 30 s
	 * later. Any load after initialisation also clears the debug red title.
	 */
	@Override
	public void onAdLoaded(AdSpace adSpace, AdType adType) {
		Log.d(TAG, "onAdLoaded called, adSpace: " + adSpace);
        if (adSpace.getSID() != null) {
            if (uiState.isInitialized()) {
                titleTextView.setBackgroundColor(Color.TRANSPARENT);
            }
            if (splashAdView != null && adSpace.getSID().equals(splashAdView.getSID())) {
                if (splashProgressTimer != null) {
                    splashProgressTimer.cancel();
                }
                uiState.setSplashWaiting(false);
                splashAdTimeout = false;
                TimerTask adTimerTask = new TimerTask() {

                    @Override
                    public void run() {
                        splashAdView.closeAd();
                    }
                };

                adTimer = new Timer();
                adTimer.schedule(adTimerTask, 1000L * splashAdView.getCurrentAdInfo().getUpdateFrequency());
            } else if (widespaceView != null && adSpace.getSID().equals(widespaceView.getSID())) {
                runAdHandler.postDelayed(runAdDelayed, RUN_AD_FREQUENCY);
            }
        }
    }

    @Override
    public void onAdLoading(AdSpace adSpace) {
        Log.d(TAG, "onAdLoading called, adSpace: " + adSpace);
    }

    @Override
    public void onNoAdRecieved(AdSpace adSpace) {
        Log.d(TAG, "onNoAdRecieved called, adSpace: " + adSpace);
    }

    /**
     * Only logs the ad space and the layout size of its current ad.
     */
    @Override
    public void onPrefetchAd(AdSpace adSpace, AdSpace.PrefetchStatus prefetchStatus) {
        Log.d(TAG, "onPrefetchAd called, adSpace: " + adSpace);
        Log.d(TAG,
                "width: " + adSpace.getCurrentAdInfo().getAdLayoutWidth() + ", height: "
                + adSpace.getCurrentAdInfo().getAdLayoutHeight());
    }
}
