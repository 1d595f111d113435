/*
 * Tests the web frames that the engine drives, end to end in Robolectric. Each test joins a game
 * and then sends numbered commands through ActivityGlView.chromeFrameCommand as the engine would.
 * It reads the outcome from the WebView's shadow or from the view tree. The command helper encodes
 * text as UTF-8 and idles the main looper afterwards, so each assertion sees that command's
 * effect. Frames are found by taking the first WebView in the content view and then the last child
 * of its parent, so every test assumes that frames share one container and that new ones are
 * appended to it.
 */
package com.fenrotor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** The engine's part is played through chromeFrameCommand, the WebView's through its shadow. */
@RunWith(RobolectricTestRunner.class)
public class ChromeFrameTest {
  /**
   * These are the opcode values that chromeFrameCommand takes as its second argument; only the
   * ones these tests send are named.
   */
  private static final int CREATE = 0, CLOSE = 1, NAVIGATE = 2, RESIZE = 3, HIDE = 4;
  private static final int RELOAD = 6, SCRIPT = 9, TOUCH = 10;
  /**
   * PAGE passes ChromeFrameNavigation.allows (https, a host, no user info), so it loads; the tests
   * derive the other allowed URLs from it.
   */
  private static final String PAGE = "https://revival.example/games";

  /**
   * Null text goes through as a null byte array, not an empty one, and idling afterwards runs
   * whatever the command posted to the main looper.
   */
  private static void command(long id, int opcode, int a, int b, int c, String text) {
    ActivityGlView.chromeFrameCommand(id, opcode, a, b, c,
        text == null ? null : text.getBytes(StandardCharsets.UTF_8));
    Device.idle();
  }

  /** The frame's WebView: the last one created. */
  private static WebView frame(ActivityGlView app) {
    // Device.find returns the first WebView depth-first and its parent is the container, so the
    // last child is the newest frame; with no frame yet, getParent throws NullPointerException.
    ViewGroup frames = (ViewGroup) Device.find(Device.content(app), WebView.class, null).getParent();
    return (WebView) frames.getChildAt(frames.getChildCount() - 1);
  }

  /**
   * Builds a main-frame GET request for any URL, so the WebViewClient callbacks can be called
   * directly.
   */
  private static WebResourceRequest request(String url) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  /**
   * Walks one frame through its whole life: create loads PAGE, navigate replaces it, the shadow
   * records reload and script, and close both destroys the WebView and detaches it from the
   * container.
   */
  @Test
  public void engineDrivesAWebFrame() throws Exception {
    ActivityGlView app = JoinTest.joinGame();
    command(1, CREATE, 400, 300, 0, PAGE);
    WebView web = frame(app);
    ShadowWebView shadow = shadowOf(web);
    assertEquals(PAGE, shadow.getLastLoadedUrl());
    command(1, NAVIGATE, 0, 0, 0, PAGE + "/2");
    assertEquals(PAGE + "/2", shadow.getLastLoadedUrl());
    command(1, RELOAD, 0, 0, 0, null);
    command(1, SCRIPT, 0, 0, 0, "go()");
    // Exactly one reload is counted, and only RELOAD asked for one.
    assertEquals(1, shadow.getReloadInvocations());
    assertEquals("go()", shadow.getLastEvaluatedJavascript());
    command(1, CLOSE, 0, 0, 0, null);
    assertTrue(shadow.wasDestroyCalled());
    assertNull(web.getParent());
  }

  /**
   * An http URL at create is refused, and the frame is left on about:blank.
   */
  @Test
  public void blockedUrlsNeverLoad() throws Exception {
    ActivityGlView app = JoinTest.joinGame();
    command(1, CREATE, 400, 300, 0, "http://revival.example/");
    WebView web = frame(app);
    assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
    command(1, NAVIGATE, 0, 0, 0, PAGE);
    // The null NAVIGATE comes last, so the final about:blank check covers it, whatever the PAGE
    // navigation did before it.
    command(1, NAVIGATE, 0, 0, 0, null);
    assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
    // The client's override decides navigations inside the frame: true stops the file URL from
    // loading in the WebView, and false lets the https page through.
    WebViewClient client = shadowOf(web).getWebViewClient();
    assertTrue(client.shouldOverrideUrlLoading(web, request("file:///data/x")));
    assertFalse(client.shouldOverrideUrlLoading(web, request(PAGE)));
  }

  /**
   * Nine creates with distinct ids leave eight frames, so the ninth is refused, and creating id 8
   * again neither adds a frame nor resizes it.
   */
  @Test
  public void framesAreLimitedAndSizeCapped() throws Exception {
    ActivityGlView app = JoinTest.joinGame();
    for (int id = 1; id <= 9; id++) command(id, CREATE, 2048, 1024, 0, PAGE);
    ViewGroup frames = (ViewGroup) frame(app).getParent();
    assertEquals(8, frames.getChildCount());
    command(8, CREATE, 10, 10, 0, PAGE);
    assertEquals(8, frames.getChildCount());
    // The 2048 x 1024 request is shrunk to 1024 x 512, which keeps its aspect ratio, while the
    // 300-wide RESIZE below is applied unchanged.
    ViewGroup.LayoutParams size = frame(app).getLayoutParams();
    assertEquals(1024, size.width);
    assertEquals(512, size.height);
    command(8, RESIZE, 300, 600, 0, null);
    assertEquals(300, frame(app).getLayoutParams().width);
  }

  /**
   * The third argument of TOUCH selects the action: 0 is down, 1 is move and 2 is up. Coordinates
   * are halved because the frame is half the requested size, so 100,60 becomes 50,30. The first
   * move comes before any down and is dropped. The down at 300,90 arrives while a gesture is
   * running, so it first cancels that gesture and then starts at 150,45. HIDE cancels the running
   * gesture, and the touch sent while hidden is dropped. The cancels report position 0,0.
   */
  @Test
  public void touchIsScaledAndDroppedWhereItMustBe() throws Exception {
    ActivityGlView app = JoinTest.joinGame();
    command(1, CREATE, 2048, 1024, 0, PAGE);
    List<String> touches = new ArrayList<>();
    frame(app).setOnTouchListener((view, event) -> touches.add(
        event.getActionMasked() + "@" + event.getX() + "," + event.getY()));
    command(1, TOUCH, 100, 60, 1, null);
    command(1, TOUCH, 100, 60, 0, null);
    command(1, TOUCH, 200, 80, 1, null);
    command(1, TOUCH, 300, 90, 0, null);
    command(1, HIDE, 1, 0, 0, null);
    command(1, TOUCH, 100, 60, 0, null);
    command(1, HIDE, 0, 0, 0, null);
    command(1, TOUCH, 100, 60, 0, null);
    command(1, TOUCH, 100, 60, 2, null);
    assertEquals(List.of(MotionEvent.ACTION_DOWN + "@50.0,30.0", MotionEvent.ACTION_MOVE
        + "@100.0,40.0", MotionEvent.ACTION_CANCEL + "@0.0,0.0", MotionEvent.ACTION_DOWN
        + "@150.0,45.0", MotionEvent.ACTION_CANCEL + "@0.0,0.0", MotionEvent.ACTION_DOWN
        + "@50.0,30.0", MotionEvent.ACTION_UP + "@50.0,30.0"), touches);
  }

  /**
   * The dialog offers Update rather than Retry, so a URL was found, and here the only source is
   * the location header, because the body is null.
   */
  @Test
  public void upgradeRequiredPageShowsTheUpdate() throws Exception {
    ActivityGlView app = JoinTest.joinGame();
    command(1, CREATE, 400, 300, 0, PAGE);
    WebView web = frame(app);
    shadowOf(web).getWebViewClient().onReceivedHttpError(web, request(PAGE),
        new WebResourceResponse("text/html", "utf-8", 426, "Upgrade Required",
            Map.of("location", "https://revival.example/get"), null));
    JoinTest.assertShows(app, "Update required\nUpdate Apexia to keep playing.\nUpdate\n");
  }

  /**
   * onRenderProcessGone returns true to claim the crash; it destroys only the second frame and
   * frees id 2, so a new CREATE 2 puts a fresh frame in the same container.
   */
  @Test
  public void aFrameWhoseRendererIsGoneIsRemoved() throws Exception {
    ActivityGlView app = JoinTest.joinGame();
    command(1, CREATE, 400, 300, 0, PAGE);
    command(2, CREATE, 400, 300, 0, PAGE);
    WebView second = frame(app);
    ViewGroup frames = (ViewGroup) second.getParent();
    assertTrue(shadowOf(second).getWebViewClient().onRenderProcessGone(second, null));
    assertTrue(shadowOf(second).wasDestroyCalled());
    assertEquals(1, frames.getChildCount());
    command(2, CREATE, 400, 300, 0, PAGE);
    assertSame(frames, frame(app).getParent());
    assertEquals(2, frames.getChildCount());
  }
}
