/*
 * Joins a game, then plays the engine's part by calling ActivityGlView's static entry points
 * directly, and checks what the app does in response. It checks views on screen, permission
 * requests, started activities and, above all, the Diagnostics report. Most tests end in
 * leaveAndReport, which leaves with Back and opens Diagnostics, so each effect is asserted as a
 * line of that report instead of through app internals. Calls that post to the main thread are
 * followed by Device.idle, or by waiting on the screen, before anything is checked.
 */
package com.fenrotor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import org.fmod.FMOD;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;

/** The engine's part is played by calling ActivityGlView's static methods, as it does. */
@RunWith(RobolectricTestRunner.class)
public class InGameTest {
  private static final String HOME = "Sign in on revival.example, then choose a game and tap Play.";

  /** Leaves the game and asserts that a line of the report starts with the given text. */
  private static void assertReports(ActivityGlView app, String text) {
    String report = JoinTest.leaveAndReport(app);
    // The leading newline means the text must start a line of the report, not that it fills the
    // line.
    assertTrue(report, report.contains("\n" + text));
  }

  @Test
  public void touchReachesTheEngineAndTheSurfaceRestarts() throws Exception {
    ActivityGlView app = JoinTest.joinGame();
    SurfaceView surface = Device.gameSurface(app);
    // The touch lands at 100.9, 200 and is reported as 100,200, so the coordinate reaches the
    // engine truncated, not rounded.
    surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100.9f, 200f, 0));
    ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
    // Destroying the surface through every callback and then sizing it again restarts the
    // graphics, which the report counts as started 2, shut down 1.
    for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
      callback.surfaceDestroyed(holder);
    }
    Device.sizeSurface(app, 1080, 1920);
    String report = JoinTest.leaveAndReport(app);
    assertTrue(report, report.contains("graphics off (started 2, shut down 1)"));
    assertTrue(report, report.contains("\nTouch: pointer 1 at 100,200 type 0 in "
        + surface.getWidth() + " x " + surface.getHeight() + "\n"));
  }

  @Test
  public void leavingAGameReturnsHome() throws Exception {
    ActivityGlView app = JoinTest.joinGame();
    ActivityGlView.showLostConnectionLeave();
    Device.idle();
    Button leave = Device.find(Device.content(app), Button.class, "Leave");
    assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
        ((FrameLayout.LayoutParams) leave.getLayoutParams()).gravity);
    ViewGroup game = (ViewGroup) leave.getParent();
    int views = game.getChildCount();
    // A second call must not add a second Leave button, so the child count taken after the first
    // call stays the same.
    ActivityGlView.showLostConnectionLeave();
    Device.idle();
    assertEquals("one Leave button a game", views, game.getChildCount());
    Device.click(leave);
    assertTrue(Device.screen(app).contains(HOME));

    // The same activity joins again through a new link, so both exitGame and exitGameWithError are
    // shown ending a running game and putting their message on the home screen.
    JoinTest.joinGame(app);
    ActivityGlView.exitGame();
    JoinTest.assertShows(app, "Game closed. Open Apexia to play again.");
    JoinTest.joinGame(app);
    ActivityGlView.exitGameWithError("Lost connection to the game.");
    JoinTest.assertShows(app, "Lost connection to the game.");
  }

  @Test
  public void textEntryHandsTheTextToTheEngine() throws Exception {
    ActivityGlView app = JoinTest.joinGame();
    // Prompt 7 opens the field filled with hello; after " there" is appended, IME done submits
    // "hello there", whose length of 11 is reported as the selection, and removes the field.
    ActivityGlView.showKeyboard(7, "hello");
    Device.idle();
    EditText field = Device.find(Device.content(app), EditText.class, null);
    assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) field.getLayoutParams()).gravity);
    field.append(" there");
    field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    assertNull(Device.find(Device.content(app), EditText.class, null));

    // Prompt 8 is hidden without being submitted, so the report's Text line still belongs to
    // prompt 7.
    ActivityGlView.showKeyboard(8, "other");
    ActivityGlView.hideKeyboard();
    Device.idle();
    assertNull(Device.find(Device.content(app), EditText.class, null));
    assertReports(app, "Text: prompt 7 \"hello there\" submitted yes selection 11\n");
  }

  @Test
  public void microphoneIsAskedForOnlyInAGameWithAudio() throws Exception {
    ActivityGlView app = JoinTest.joinGame();
    // Back leaves the game first, so the request made outside a game asks for no permission and
    // the report says no.
    app.onBackPressed();
    ActivityGlView.requestMicrophonePermission();
    Device.idle();
    assertNull(shadowOf(app).getLastRequestedPermission());
    assertReports(app, "Microphone: no |");

    JoinTest.joinGame(app);
    ActivityGlView.requestMicrophonePermission();
    Device.idle();
    ShadowActivity.PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
    assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
    // Answering with the request's own code and a grant flips the report to yes.
    app.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED});
    assertReports(app, "Microphone: yes |");
  }

  @Test
  public void engineMessagesRunOnTheMainThread() throws Exception {
    ActivityGlView app = JoinTest.joinGame();
    // One pump comes from the main thread and three from the engine thread, four in all; runUntil
    // idles while it waits, which runs what the other thread posted.
    ActivityGlView.sendAppEvent(true);
    Thread engine = new Thread(() -> {
      ActivityGlView.sendAppEvent(true);
      ActivityGlView.sendAppEvent(false);
      ActivityGlView.postAppEvent();
    });
    engine.start();
    assertTrue(Device.runUntil(() -> !engine.isAlive()));
    assertReports(app, "Message pumps: 4 |");
  }

  @Test
  public void adsAndPurchasesAreAnsweredNotPlayedAndNotBought() throws Exception {
    ActivityGlView app = JoinTest.joinGame();
    // showGoogleAd answers through showAdColonyAd.
    ActivityGlView.showGoogleAd("placement");
    ActivityGlView.promptNativePurchase(9, "gems", "100");
    Device.idle();
    String report = JoinTest.leaveAndReport(app);
    assertTrue(report, report.contains("ad played: no | purchase 9 gems bought: no\n"));
    assertEquals("https://api.revival.example/", ActivityGlView.getApiUrl());
  }

  @Test
  public void engineUpgradeRequiredStopsTheGame() throws Exception {
    ActivityGlView app = JoinTest.joinGame();
    // The body is JSON that names the update URL: the game stops, the home texts show under the
    // required-update dialog, and Update opens that URL.
    ActivityGlView.onNativeHttpUpgradeRequired("https://api.revival.example/v1/x",
        "{\"url\":\"https://revival.example/get\"}".getBytes(), null);
    JoinTest.assertShows(app, HOME + "\nOpen Apexia\nDiagnostics\nUpdate required\n"
        + "Update Apexia to keep playing.\nUpdate\n");
    Device.click(Device.button(AlertDialog.BUTTON_POSITIVE));
    assertEquals("https://revival.example/get", shadowOf(app).getNextStartedActivity()
        .getDataString());
  }

  @Test
  public void audioIsSetUpForAGameAndClosedAfter() throws Exception {
    ActivityGlView app = JoinTest.joinGame();
    // FMOD is initialized while the game runs and released once Back leaves the game.
    assertTrue(FMOD.checkInit());
    String report = JoinTest.leaveAndReport(app);
    assertFalse(FMOD.checkInit());
    assertTrue(report, report.matches("(?s).*\nFMOD context: Ready \\| Media volume: \\d+/\\d+\n.*"));
  }
}
