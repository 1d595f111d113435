/*
 * Runs a single activity that turns Play links into running game sessions. It shows a home screen,
 * checks for a client update, and only then opens a pending link. A background worker copies the
 * packaged assets and fetches a signed join, and the main thread then hands a SurfaceView to the
 * native engine. Static entry points let native code call back in: they capture the live instance
 * in `current` and redo their checks on the main thread. Counters (`launchSequence`,
 * `updateSequence`) make late async results from superseded joins or checks drop out.
 */
package com.fenrotor.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.fmod.FMOD;

public final class ActivityGlView extends Activity {
	/**
	 * Every UI change and every native message pump runs through this main-thread handler, so the
	 * instance fields below are read and written only on that thread.
	 */
	private static final Handler MAIN = new Handler(Looper.getMainLooper());
	/**
	 * One thread for join preparation, so asset copies and join fetches never overlap. A separate
	 * thread for update checks means a slow join cannot delay an update check.
	 */
	private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
	private static final ExecutorService UPDATES = Executors.newSingleThreadExecutor();
	private static final String HOME_MESSAGE =
			"Sign in on revival.example, then choose a game and tap Play.";
	private static final String EXPIRED_MESSAGE =
			"Join link expired. Open Apexia and tap Play again.";
	private static final String PLAY_IN_PROGRESS = "playInProgress";
	private static final int MICROPHONE_REQUEST = 1;
	/**
	 * The live activity. It is volatile because native threads read it before posting to the main
	 * thread.
	 */
	private static volatile ActivityGlView current;
	/**
	 * Set once the engine library is loaded and configured. It is static, so that setup happens
	 * once per process even when the activity is recreated.
	 */
	private static boolean nativeReady;

	/**
	 * Generation counter for joins. A worker result is applied only if the counter still equals
	 * the value taken when that join began, so any later join, Back press, update or destroy
	 * cancels it.
	 */
	private int launchSequence;
	/**
	 * Saved across recreation so that a restored activity can tell the user the old link expired.
	 */
	private boolean playInProgress;
	private Uri pendingPlayLink;
	/**
	 * Volatile because native threads read it. Surface and inset callbacks compare their own frame
	 * to this field, so setting it to null makes them ignore an old frame.
	 */
	private volatile FrameLayout gameLayout;
	private EditText keyboard;
	private volatile ChromeFrameHost chromeFrames;
	private Button connectionLeaveButton;

	private boolean started;
	private boolean hasSurface;
	private boolean fmodInitialized;
	private String diagnosticAudio = "Not attempted";
	private String diagnosticSurface = "";
	private int diagnosticWidth;
	private int diagnosticHeight;
	/**
	 * Starts true so that links arriving before the first check finishes are queued, not opened.
	 */
	private boolean checkingUpdate = true;
	private ClientUpdate pendingUpdate;
	private AlertDialog updateDialog;
	/**
	 * Generation counter for update checks. It lets a timeout or a late result from an older check
	 * be ignored.
	 */
	private int updateSequence;

	static private native void nativeStartApexiaGame(
			Surface surface,
			int placeId,
			byte[] signedJoin,
			String contentDirectory,
			float density,
			String androidVersion,
			String manufacturer,
			String robloxVersion,
			String model);

	static private native void nativeStartUpGraphics(
			Surface surface,
			float density,
			String model);

	static private native boolean nativeHasFmod();

	static private native void nativeResetDiagnostics();

	static private native String nativeDiagnostics(
			int width,
			int height);

	/**
	 * The type argument is 0 for down, 1 for move, 2 for up and 3 for cancel, as sendTouch maps
	 * them. Coordinates and sizes are engine pixels.
	 */
	static private native void nativePassInput(
			int id,
			int x,
			int y,
			int type,
			int width,
			int height);

	static private native void nativeVideoAdFinished(boolean played);

	static private native void nativeInGamePurchaseFinished(
			boolean succeeded,
			long promptId,
			String receiptId);

	static private native void nativeShutDownGraphics(
			Surface surface);

	static private native void nativeStopGame();

	static private native void nativeCallMessagesFromMainThread();

	static private native void nativeSetMicrophonePermission(boolean granted);

	static private native void nativePassText(
			long promptId,
			String text,
			boolean submitted,
			int selectionStart);

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 139: Replaces the launch intent with a plain one, so a later getIntent or a recreation
		// does not see the Play link again.
		current = this;
		final Intent intent = getIntent();
		setIntent(new Intent(ActivityGlView.this, ActivityGlView.class));
		final boolean playLink = Intent.ACTION_VIEW.equals(intent.getAction())
				&& intent.getData() != null;
		// After recreation the link is never reused. If a join was under way, the user is told it
		// expired.
		if (savedInstanceState != null) {
			showHome(savedInstanceState.getBoolean(PLAY_IN_PROGRESS)
					? EXPIRED_MESSAGE : HOME_MESSAGE);
		} else if (playLink
				&& (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {

			// A fresh link is only queued here; finishUpdateCheck opens it once the update check
			// ends without an update. A link relaunched from recents falls through to the expired
			// message.
			pendingPlayLink = intent.getData();
			showHome(HOME_MESSAGE);
		} else {
			showHome(playLink ? EXPIRED_MESSAGE : HOME_MESSAGE);
		}

		checkForUpdate();
	}

	@Override
	protected void onSaveInstanceState(final Bundle state) {
		super.onSaveInstanceState(state);
		state.putBoolean(PLAY_IN_PROGRESS, playInProgress);
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		if (Intent.ACTION_VIEW.equals(intent.getAction())
				&& intent.getData() != null
				&& (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
			// Three cases. If the check is done and no update dialog is pending, the link opens at
			// once. Otherwise it is queued unless a required update is pending, and in that case
			// it is dropped.
			if (!checkingUpdate && pendingUpdate == null) {
				openLink(intent.getData());
			} else if (pendingUpdate == null || !pendingUpdate.required) {
				pendingPlayLink = intent.getData();
			}
		}
	}

	private void checkForUpdate() {
		checkingUpdate = true;
		final int sequence = ++updateSequence;
		// Stop waiting for the update check after six seconds.
		MAIN.postDelayed(() -> finishUpdateCheck(sequence, null), 6000L);
		UPDATES.execute(() -> {
			final ClientUpdate update = ClientUpdate.check(BuildConfig.VERSION_CODE);
			MAIN.post(() -> finishUpdateCheck(sequence, update));
		});
	}

	private void finishUpdateCheck(final int sequence, final ClientUpdate update) {
		// Only the first completion of the newest check counts. For example, check 1 is superseded
		// by check 2, and then check 1's result comes back with sequence 1 while updateSequence is
		// 2, so it is ignored.
		if (!checkingUpdate || sequence != updateSequence || isFinishing() || isDestroyed()) {
			return;
		}

		checkingUpdate = false;
		// A required update stays in force. A retry that returns nothing keeps the old dialog, and
		// any fresh result is promoted to required.
		if (pendingUpdate != null && pendingUpdate.required) {
			showUpdate(update == null ? pendingUpdate : update.asRequired());
		} else if (update == null) {
			openPendingPlayLink();
		} else {
			showUpdate(update);
		}
	}

	private void showUpdate(final ClientUpdate update) {
		// The listener is removed before dismissing so the old dialog does not clear pendingUpdate
		// or open the queued link while it is being replaced.
		if (updateDialog != null) {
			updateDialog.setOnDismissListener(null);
			updateDialog.dismiss();
		}
		pendingUpdate = update;
		final String message;
		if (update.required) {
			message = update.version == null
					? "Update Apexia to keep playing."
					: "Update Apexia to version " + update.version + " to keep playing.";
		} else {
			message = "Apexia version " + update.version + " is available.";
		}
		final AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(update.required ? "Update required" : "Update available")
				.setMessage(message)
				.setCancelable(!update.required)
				.setPositiveButton(update.url == null ? "Retry" : "Update", null);
		if (update.required) {
			// A required update cancels any queued link, because play cannot continue until the
			// user updates.
			pendingPlayLink = null;
		} else {
			builder.setNegativeButton("Later", null);
		}

		final AlertDialog dialog = builder.create();
		updateDialog = dialog;
		// Only optional dialogs react to dismissal. They clear the update and then open whatever
		// link was queued behind them. Required dialogs cannot be cancelled.
		if (!update.required) {
			dialog.setOnDismissListener(ignored -> {
				updateDialog = null;
				pendingUpdate = null;
				if (!isFinishing() && !isDestroyed()) {
					openPendingPlayLink();
				}
			});
		}
		dialog.show();
		// The button is fetched after show() because AlertDialog creates its buttons only then.
		// Replacing its click listener also stops the automatic dismiss, so a required dialog
		// stays up after Update is tapped.
		final Button action = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		// While a check is running the button stays disabled. The next finishUpdateCheck calls
		// showUpdate again and builds a fresh dialog with an enabled button.
		action.setEnabled(!checkingUpdate);
		action.setOnClickListener(view -> {
			if (update.url == null) {
				action.setEnabled(false);
				checkForUpdate();
				return;
			}
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(update.url))
						.addCategory(Intent.CATEGORY_BROWSABLE));
				if (!update.required) {
					pendingPlayLink = null;
					dialog.dismiss();
				}
			} catch (final ActivityNotFoundException error) {
				Toast.makeText(ActivityGlView.this,
						"No browser is available to open the update.",
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * May be called from any thread. The activity is captured first and checked again on the main
	 * thread, so an update meant for a destroyed instance is not shown on its replacement.
	 */
	static void onRequiredUpdate(final ClientUpdate update) {
		final ActivityGlView activity = current;
		MAIN.post(() -> {
			if (activity != null && activity == current) {
				activity.requireUpdate(update);
			}
		});
	}

	static void onNativeHttpUpgradeRequired(
			final String url,
			final byte[] body,
			final String location) {
		// A null body becomes an empty string.
		if (!ApexiaHttp.requiresUpdate(url, ApexiaHttp.UPGRADE_REQUIRED)) {
			return;
		}

		onRequiredUpdate(ClientUpdate.required(
				body == null ? "" : new String(body, StandardCharsets.UTF_8),
				location));
	}

	private void requireUpdate(final ClientUpdate update) {
		if (isFinishing() || isDestroyed()) {
			return;
		}
		// A new required update is ignored when the pending one already has a URL, or when neither
		// has one. A URL-less pending update is replaced only by one that carries a URL.
		if (pendingUpdate != null && pendingUpdate.required
				&& (pendingUpdate.url != null || update.url == null)) {
			return;
		}

		// Both counters are bumped, so an in-flight join and an in-flight check are both dropped
		// before the game is torn down.
		launchSequence++;
		updateSequence++;
		checkingUpdate = false;
		stopGame();
		showHome(HOME_MESSAGE);
		// With no download URL the dialog offers Retry. The check starts before the dialog is
		// shown so its button starts out disabled.
		if (update.url == null) {
			checkForUpdate();
		}
		showUpdate(update);
	}

	private void openPendingPlayLink() {
		// The field is cleared before opening, so a link runs only once even if openLink leads
		// back here.
		final Uri link = pendingPlayLink;
		pendingPlayLink = null;
		if (link != null) {
			openLink(link);
		}
	}

	private void openLink(final Uri uri) {
		// A new sequence is taken and any running game is stopped, so only this join can apply its
		// result.
		final int sequence = ++launchSequence;
		stopGame();
		final LaunchLink request;
		try {
			request = LaunchLink.parse(uri.toString());
		} catch (final IllegalArgumentException error) {
			showHome("This Play link is invalid. Open Apexia and try again.");
			return;
		}

		showHome("Joining Apexia…");
		// This is set after showHome, which resets it to false. Swapping the order would lose the
		// in-progress mark.
		playInProgress = true;
		WORKER.execute(() -> {
			final File assets;
			final byte[] signedJoin;
			try {
				assets = prepareAssets();
				signedJoin = PlaceLaunch.fetchSignedJoin(request);
				// An empty join is treated like any other failure and leads to the generic error
				// message.
				if (signedJoin.length == 0) {
					throw new IOException("Empty join response");
				}
			} catch (final PlaceLaunch.UpdateRequiredException requirement) {
				// An update requirement is applied even if a newer join started, because
				// requireUpdate keeps its own guards.
				MAIN.post(() -> requireUpdate(requirement.update));
				return;
			} catch (final Exception error) {
				Log.w("Apexia", "Could not prepare place: " + error.getClass().getSimpleName());
				final String message = error instanceof PlaceLaunch.ExpiredLinkException
						? EXPIRED_MESSAGE
						: "Could not join this place. Open Apexia and tap Play again.";
				MAIN.post(() -> {
					// If the user has moved on (a new join, Back, or destroy), the error is not
					// shown.
					if (sequence == launchSequence && !isDestroyed()) {
						showHome(message);
					}
				});
				return;
			}

			MAIN.post(() -> {
				if (sequence == launchSequence && !isDestroyed()) {
					launchGame(request.placeId, assets, signedJoin);
				}
			});
		});
	}

	/**
	 * Copies assets into a directory keyed by the package's last update time, so each install or
	 * upgrade gets a fresh copy while later joins reuse it.
	 */
	private File prepareAssets() throws Exception {
		final PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		final File directory = new File(getFilesDir(), "player-" + packageInfo.lastUpdateTime);
		final File marker = new File(directory, ".ready");
		if (!marker.isFile()) {
			for (final String asset : new String[] {"content", "android", "shaders"}) {
				copyAssets(asset, new File(directory, asset));
			}
			copyAssets("cacert.pem", new File(getFilesDir(), "cacert.pem"));
			// The marker is created last, so a copy interrupted partway is redone on the next
			// join.
			if (!marker.createNewFile()) {
				throw new IOException("Cannot mark player assets ready");
			}
		}

		return directory;
	}

	/**
	 * Copies an asset path to disk recursively. A path that lists children is treated as a
	 * directory; anything else is streamed as a file through a 32 KiB buffer.
	 */
	private void copyAssets(final String path, final File destination) throws IOException {
		final String[] children = getAssets().list(path);
		if (children != null && children.length > 0) {
			if (!destination.isDirectory() && !destination.mkdirs()) {
				throw new IOException("Cannot prepare player asset directory");
			}
			for (final String child : children) {
				copyAssets(path + "/" + child, new File(destination, child));
			}
			return;
		}

		try (final InputStream in = getAssets().open(path);
				final FileOutputStream out = new FileOutputStream(destination)) {
			final byte[] buffer = new byte[32768];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		}
	}

	/**
	 * Rebuilds the whole home screen each time it is called. Clearing playInProgress and
	 * gameLayout here makes callbacks still attached to an old game frame ignore it.
	 */
	private void showHome(final String message) {
		playInProgress = false;
		gameLayout = null;
		final LinearLayout layout = new LinearLayout(this);
		layout.setGravity(Gravity.CENTER);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(32, 24, 32, 24);
		final TextView title = new TextView(this);
		title.setText("Apexia");
		title.setTextSize(36f);
		layout.addView(title);
		final TextView status = new TextView(this);
		status.setGravity(Gravity.CENTER);
		status.setText(message);
		status.setPadding(0, 16, 0, 16);
		layout.addView(status);
		final Button website = new Button(this);
		website.setText("Open Apexia");
		website.setOnClickListener(view -> startActivity(new Intent(
				Intent.ACTION_VIEW, Uri.parse("https://revival.example/"))));
		layout.addView(website);
		final Button diagnostics = new Button(this);
		diagnostics.setText("Diagnostics");
		diagnostics.setOnClickListener(view -> showDiagnostics());
		layout.addView(diagnostics);
		setContentView(layout);
		setFullscreen(false);
	}

	private void showDiagnostics() {
		String version;
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (final PackageManager.NameNotFoundException error) {
			version = "Unknown";
		}

		final DisplayMetrics metrics = getResources().getDisplayMetrics();
		final String appIdentity = "Apexia " + version
				+ " | " + Build.MANUFACTURER + " " + Build.MODEL
				+ " | Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
		// The surface line is filled in only after a game surface was measured; before that the
		// report shows display density instead.
		final String surface = diagnosticSurface.isEmpty()
				? "No game surface yet. Join a game, then return here with Back.\n"
						+ "Display density: " + metrics.density + " ("
						+ metrics.densityDpi + " dpi)"
				: diagnosticSurface;
		// Native diagnostics are asked for only after the engine library is loaded, because
		// calling a native method before that throws a link error.
		final String nativeReport = nativeReady
				? nativeDiagnostics(diagnosticWidth, diagnosticHeight)
				: "";
		final String report = DiagnosticsReport.format(
				appIdentity, surface, diagnosticAudio, nativeReport);
		final TextView text = new TextView(this);
		text.setText(report);
		text.setTextSize(14f);
		text.setTextIsSelectable(true);
		// The padding is 20 dp converted to pixels. At density 2.0 that is 40 px.
		final int padding = Math.round(20 * metrics.density);
		text.setPadding(padding, 0, padding, 0);
		final ScrollView scroll = new ScrollView(this);
		scroll.addView(text);
		new AlertDialog.Builder(this)
				.setTitle("Diagnostics")
				.setView(scroll)
				.setNegativeButton("Close", null)
				.setPositiveButton("Share", (dialog, which) -> startActivity(
						Intent.createChooser(new Intent(Intent.ACTION_SEND)
										.setType("text/plain")
										.putExtra(Intent.EXTRA_TEXT, report),
								"Share Apexia diagnostics")))
				.show();
	}

	/**
	 * Loads and configures the engine on first use, sets up audio, and builds the game frame. The
	 * native game starts only when its surface first reports a usable size.
	 */
	private void launchGame(final int placeId, final File assets, final byte[] signedJoin) {
		// Diagnostics are reset so the report describes this session, not the previous one.
		diagnosticAudio = "Not attempted";
		diagnosticSurface = "";
		diagnosticWidth = 0;
		diagnosticHeight = 0;
		try {
			if (!nativeReady) {
				System.loadLibrary("roblox");
				RobloxSettings.nativeSetBaseUrl("https://api.revival.example/");
				RobloxSettings.nativeSetFilesDirectory(getFilesDir().getAbsolutePath());
				RobloxSettings.nativeSetCacheDirectory(getCacheDir().getAbsolutePath());
				RobloxSettings.nativeSetExceptionReasonFilename(
						new File(getCacheDir(), "exception").getAbsolutePath());
				RobloxSettings.nativeSetRobloxVersion(BuildConfig.VERSION_NAME);
				RobloxSettings.nativeSetPlatformUserAgent(ApexiaHttp.USER_AGENT);
				RobloxSettings.nativeInitFastLog();
				nativeReady = true;
			}
			nativeResetDiagnostics();
			// Without a packaged audio library the game still launches, just without sound.
			if (!nativeHasFmod()) {
				diagnosticAudio = "Not packaged for this ABI";
				Log.i("Apexia", "FMOD not packaged for this ABI");
			} else {
				try {
					System.loadLibrary("fmod");
					FMOD.init(getApplicationContext());
					fmodInitialized = FMOD.checkInit();
					final AudioManager audio = getSystemService(AudioManager.class);
					final String mediaVolume = audio == null ? "unknown"
							: audio.getStreamVolume(AudioManager.STREAM_MUSIC)
									+ "/" + audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					diagnosticAudio = (fmodInitialized ? "Ready" : "Not initialized")
							+ " | Media volume: " + mediaVolume;
					Log.i("Apexia", "FMOD Android context initialized="
							+ fmodInitialized + ", SDK=" + Build.VERSION.SDK_INT
							+ ", media volume=" + mediaVolume);
				} catch (final Exception | LinkageError error) {
					diagnosticAudio = "Setup failed (" + error.getClass().getSimpleName() + ")";
					Log.e("Apexia", "FMOD Android context setup failed", error);
					// Rethrown so the outer catch shows the engine error and no game frame is
					// built.
					throw error;
				}
			}
		} catch (final Exception | LinkageError error) {
			showHome("Could not initialize the Apexia game engine.");
			return;
		}

		final FrameLayout gameFrame = createGameFrame();
		gameLayout = gameFrame;
		final SurfaceView surfaceView = new SurfaceView(this);
		final DisplayMetrics metrics = surfaceView.getResources().getDisplayMetrics();
		final float density = metrics.density;
		final int densityDpi = metrics.densityDpi;
		surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
			// The join bytes are held only until the first start, then released, so the game
			// cannot start with them twice.
			private byte[] pending = signedJoin;

			@Override
			public void surfaceCreated(final SurfaceHolder holder) {
			}

			@Override
			public void surfaceChanged(
					final SurfaceHolder holder,
					final int format,
					final int width,
					final int height) {
				// Events from an old frame, later size changes while a surface is held, and zero
				// sizes are all ignored.
				if (gameFrame != gameLayout || hasSurface || width <= 0 || height <= 0) {
					return;
				}
				diagnosticWidth = width;
				diagnosticHeight = height;
				diagnosticSurface = "Surface: " + width + " x " + height + " px"
						+ " | Density: " + density + " (" + densityDpi + " dpi)";
				Log.i("Apexia", "Android game surface: " + width + "x" + height
						+ " px, density=" + density + ", logical=" + GameSurface.toEnginePixels(width, density)
						+ "x" + GameSurface.toEnginePixels(height, density));
				hasSurface = true;
				// The first usable surface starts the game. If the game already started and its
				// surface was destroyed, the next one only restores graphics.
				if (!started && pending != null) {
					started = true;
					final byte[] script = pending;
					pending = null;
					nativeStartApexiaGame(holder.getSurface(), placeId, script,
							new File(assets, "content").getAbsolutePath(), density,
							Build.VERSION.RELEASE, Build.MANUFACTURER, BuildConfig.VERSION_NAME,
							Build.MODEL);
				} else if (started) {
					nativeStartUpGraphics(holder.getSurface(), density, Build.MODEL);
				}
			}

			@Override
			public void surfaceDestroyed(final SurfaceHolder holder) {
				// The native graphics are shut down only for the current frame, and only once the
				// game has started and holds a surface.
				if (gameFrame != gameLayout || !started || !hasSurface) {
					return;
				}
				hasSurface = false;
				nativeShutDownGraphics(holder.getSurface());
			}
		});
		surfaceView.setOnTouchListener((view, event) -> sendTouch(view, event, density));
		gameFrame.addView(surfaceView, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// Chrome frames are tied to this game frame, and stopGame closes them.
		chromeFrames = new ChromeFrameHost(this, gameFrame);
		setContentView(gameFrame);
		setFullscreen(true);
	}

	private FrameLayout createGameFrame() {
		final FrameLayout frame = new FrameLayout(this);
		// On API 35 and later the IME insets are applied by hand: the text field is moved up by
		// the keyboard's height so it stays visible.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
			frame.setOnApplyWindowInsetsListener((view, insets) -> {
				if (frame == gameLayout && keyboard != null) {
					keyboard.setTranslationY(-insets
							.getInsets(WindowInsets.Type.ime()).bottom);
				}
				return insets;
			});
		}
		return frame;
	}

	private void setFullscreen(final boolean fullscreen) {
		// On API 30 and later the inset controller is used. Older versions fall back to the
		// deprecated system UI flags, and a value of 0 restores the bars.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			final WindowInsetsController controller =
					getWindow().getInsetsController();
			if (controller != null) {
				if (fullscreen) {
					controller.setSystemBarsBehavior(
							WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
					controller.hide(WindowInsets.Type.systemBars());
				} else {
					controller.show(WindowInsets.Type.systemBars());
				}
			}
			return;
		}
		@SuppressWarnings("deprecation")
		final int systemUiVisibility = fullscreen
				? View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
				: 0;
		getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
	}

	private boolean sendTouch(final View view, final MotionEvent motion, final float density) {
		// Returning false when no game is drawing leaves the touch unconsumed.
		if (!started || !hasSurface) {
			return false;
		}
		final int action = motion.getActionMasked();
		switch (action) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				sendPointer(view, motion, motion.getActionIndex(), 0, density);
				break;
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_CANCEL:
				// Move and cancel events report every pointer. Down and up events report only the
				// pointer at the action index.
				for (int index = 0; index < motion.getPointerCount(); index++) {
					sendPointer(view, motion, index, action == MotionEvent.ACTION_MOVE ? 1 : 3, density);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				sendPointer(view, motion, motion.getActionIndex(), 2, density);
				break;
			default:
				return false;
		}
		return true;
	}

	private void sendPointer(
			final View view,
			final MotionEvent motion,
			final int index,
			final int type,
			final float density) {
		// Pointer ids are shifted by one, so the first finger reaches the engine as 1, not 0.
		nativePassInput(
				motion.getPointerId(index) + 1,
				GameSurface.toEnginePixels(motion.getX(index), density),
				GameSurface.toEnginePixels(motion.getY(index), density),
				type,
				GameSurface.toEnginePixels(view.getWidth(), density),
				GameSurface.toEnginePixels(view.getHeight(), density));
	}

	/**
	 * Safe to call repeatedly. Each step is guarded by its own flag or null check, so only the
	 * parts that are live get torn down.
	 */
	private void stopGame() {
		if (chromeFrames != null) {
			chromeFrames.close();
			chromeFrames = null;
		}
		if (started) {
			started = false;
			hasSurface = false;
			dismissKeyboard();
			connectionLeaveButton = null;
			nativeStopGame();
		}
		if (fmodInitialized) {
			FMOD.close();
			fmodInitialized = false;
		}
	}

	@Override
	public void onBackPressed() {
		// Back during a game returns home and cancels any join result. With no game running, Back
		// does the default and leaves the activity.
		if (started) {
			launchSequence++;
			stopGame();
			showHome(HOME_MESSAGE);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		// Bumping the sequence drops any worker result that arrives after destroy.
		launchSequence++;
		stopGame();
		// A newer instance may already have replaced current, so the field is cleared only if it
		// still points here.
		if (current == this) {
			current = null;
		}
		super.onDestroy();
	}

	static void requestMicrophonePermission() {
		MAIN.post(() -> {
			final ActivityGlView activity = current;
			// Without a running game and working audio, the request is denied at once and the user
			// is never prompted.
			if (activity == null || !activity.started || !activity.fmodInitialized) {
				nativeSetMicrophonePermission(false);
				return;
			}
			if (activity
					.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
					== PackageManager.PERMISSION_GRANTED) {
				nativeSetMicrophonePermission(true);
				return;
			}

			// The user's answer reaches native code through onRequestPermissionsResult.
			activity.requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO},
					MICROPHONE_REQUEST);
		});
	}

	@Override
	public void onRequestPermissionsResult(
			final int requestCode,
			final String[] permissions,
			final int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == MICROPHONE_REQUEST) {
			// A request cancelled with no results counts as denied.
			nativeSetMicrophonePermission(grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED);
		}
	}

	private void dismissKeyboard() {
		if (keyboard == null) {
			return;
		}
		final InputMethodManager input = getSystemService(InputMethodManager.class);
		input.hideSoftInputFromWindow(keyboard.getWindowToken(), 0);
		gameLayout.removeView(keyboard);
		keyboard = null;
	}

	/**
	 * On the main thread the message pump runs directly. With synchronous set, another thread
	 * posts it and blocks until it has run; otherwise it is posted without waiting.
	 */
	static void sendAppEvent(final boolean synchronous) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			nativeCallMessagesFromMainThread();
		} else if (synchronous) {
			final CountDownLatch finished = new CountDownLatch(1);
			MAIN.post(() -> {
				try {
					nativeCallMessagesFromMainThread();
				} finally {
					// The latch is released in finally, so the waiting thread resumes even if the
					// native call throws.
					finished.countDown();
				}
			});
			try {
				finished.await();
			} catch (final InterruptedException error) {
				// An interrupted waiter keeps its interrupt flag and returns without waiting for
				// the pump.
				Thread.currentThread().interrupt();
			}
		} else {
			postAppEvent();
		}
	}

	static void postAppEvent() {
		MAIN.post(ActivityGlView::nativeCallMessagesFromMainThread);
	}

	static String getApiUrl() {
		return "https://api.revival.example/";
	}

	/**
	 * Shows a one-line text field at the bottom of the game frame, replacing any field already
	 * shown. Pressing Done sends the text and cursor position for this prompt id, then removes the
	 * field.
	 */
	static void showKeyboard(final long promptId, final String currentText) {
		MAIN.post(() -> {
			final ActivityGlView activity = current;
			if (activity == null || !activity.started || activity.gameLayout == null) {
				return;
			}
			activity.dismissKeyboard();
			final EditText field = new EditText(activity);
			activity.keyboard = field;
			field.setSingleLine();
			// These flags keep the IME from taking over the screen with its own extract view, so
			// the field stays inline above the game.
			field.setImeOptions(EditorInfo.IME_ACTION_DONE
					| EditorInfo.IME_FLAG_NO_EXTRACT_UI
					| EditorInfo.IME_FLAG_NO_FULLSCREEN);
			field.setText(currentText);
			field.setSelection(field.length());
			activity.gameLayout.addView(field, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
					Gravity.BOTTOM));
			// Requesting insets again triggers the listener from createGameFrame, which moves the
			// new field above the keyboard.
			activity.gameLayout.requestApplyInsets();
			field.setOnEditorActionListener((view, action, event) -> {
				nativePassText(promptId, field.getText().toString(), true,
						field.getSelectionStart());
				activity.dismissKeyboard();
				return true;
			});
			field.requestFocus();
			activity.getSystemService(InputMethodManager.class)
					.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
		});
	}

	static void hideKeyboard() {
		MAIN.post(() -> {
			if (current != null) {
				current.dismissKeyboard();
			}
		});
	}

	/**
	 * The ad is never shown; the engine is told on the main thread that it did not play.
	 */
	static void showAdColonyAd() {
		MAIN.post(() -> nativeVideoAdFinished(false));
	}

	static void showGoogleAd(final String placementId) {
		showAdColonyAd();
	}

	static void promptNativePurchase(
			final long promptId,
			final String productKey,
			final String productValue) {
		// The purchase is reported as not completed, with the product key passed back as the
		// receipt id.
		MAIN.post(() -> nativeInGamePurchaseFinished(false, promptId, productKey));
	}

	static void listenToMotionEvents(final String action) {
	}

	/**
	 * The activity and frame are captured on the calling thread and checked again on the main
	 * thread, so the button appears only on the same running game and at most once.
	 */
	static void showLostConnectionLeave() {
		final ActivityGlView activity = current;
		final FrameLayout layout = activity == null ? null : activity.gameLayout;
		if (layout == null) {
			return;
		}
		MAIN.post(() -> {
			if (current != activity || !activity.started
					|| activity.gameLayout != layout
					|| activity.connectionLeaveButton != null) {
				return;
			}

			activity.dismissKeyboard();
			final Button leave = new Button(activity);
			leave.setText("Leave");
			leave.setOnClickListener(view -> activity.onBackPressed());
			// The button is 48 dp tall and sits 16 dp above the bottom. At density 2.0 that is 96
			// px tall with a 32 px margin.
			final float density = activity.getResources().getDisplayMetrics().density;
			final FrameLayout.LayoutParams position =
					new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.WRAP_CONTENT,
							Math.round(48 * density),
							Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
			position.bottomMargin = Math.round(16 * density);
			activity.connectionLeaveButton = leave;
			layout.addView(leave, position);
		});
	}

	static void exitGame() {
		exitGameWithError("Game closed. Open Apexia to play again.");
	}

	static void exitGameWithError(final String message) {
		MAIN.post(() -> {
			// Does nothing unless a game is running, so a home screen that is already showing
			// keeps its message.
			if (current == null || !current.started) {
				return;
			}
			current.stopGame();
			current.showHome(message);
		});
	}

	static void chromeFrameCommand(
			final long frameId,
			final int command,
			final int x,
			final int y,
			final int width,
			final byte[] text) {
		// The host is captured before posting and compared after, so commands for a frame set that
		// was closed or replaced are dropped.
		final ActivityGlView activity = current;
		final ChromeFrameHost host = activity == null ? null : activity.chromeFrames;
		if (host == null) {
			return;
		}

		MAIN.post(() -> {
			if (activity != current || host != activity.chromeFrames) {
				return;
			}
			// The text bytes are decoded as UTF-8; null text stays null.
			host.command(frameId, command, x, y, width,
					text == null ? null : new String(text, StandardCharsets.UTF_8));
		});
	}
}
