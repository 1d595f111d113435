/*
 * Keeps a set of WebViews keyed by a long frame id inside an offscreen FrameLayout that draws
 * nothing and refuses real touches. Callers drive everything through command(): CREATE admits a
 * new Page, CLOSE removes one, and every other opcode acts on an existing Page. Each Page redraws
 * its WebView about 15 times a second into a bitmap capped at 1024 pixels per side and passes it
 * to nativeFrame. Each Page also turns touch phases into MotionEvents in view coordinates. The
 * pages map, the offscreen container and the target view are shared by all Pages, and capture
 * callbacks are posted on target.
 */
package com.fenrotor.client;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

// One hidden WebView per frame id. Each page is periodically drawn into a bitmap that is
// handed to native code; input is synthesized from native touch commands.
final class ChromeFrameHost {
  /**
   * Opcode values for command(). Any other value does nothing, because the switch has no default.
   */
  private static final int CREATE = 0, CLOSE = 1, NAVIGATE = 2, RESIZE = 3, HIDE = 4, FOCUS = 5;
  private static final int RELOAD = 6, BACK = 7, FORWARD = 8, SCRIPT = 9, TOUCH = 10;
  /**
   * Cap on live pages. A CREATE past it is dropped silently.
   */
  private static final int MAX_PAGES = 8;
  private static final int MAX_SIZE = 1024;
  /**
   * Static, so the data directory suffix is set at most once per process, before the first WebView
   * is built.
   */
  private static boolean profileReady;

  private final Context context;
  private final FrameLayout target;
  private final FrameLayout offscreen;
  private final Map<Long, Page> pages = new HashMap<>();

  ChromeFrameHost(Context context, FrameLayout target) {
    this.context = context;
    this.target = target;
    // Attaching WebViews here keeps them in the window so they lay out and can be drawn. The empty
    // dispatchDraw keeps them off screen, and returning false from dispatchTouchEvent stops real
    // touches; input only arrives through Page.touch.
    offscreen = new FrameLayout(context) {
      @Override protected void dispatchDraw(Canvas canvas) {}
      @Override public boolean dispatchTouchEvent(MotionEvent event) { return false; }
    };
    offscreen.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    // Focus returns to target when a page blurs, so target must be focusable in touch mode.
    target.setFocusableInTouchMode(true);
    target.addView(offscreen, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
  }

  private static void prepareProfile() {
    if (profileReady) return;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) WebView.setDataDirectorySuffix("chromeframe");
    profileReady = true;
  }

  // Rendering/input/text commands target an existing frame only. Creation owns resource admission,
  // so a stale or forged id can never allocate browser state.
  void command(long id, int opcode, int a, int b, int c, String text) {
    if (opcode == CREATE) {
      // A full table or a duplicate id ignores the request rather than replacing the page. The
      // page is stored before resize and navigate, so remove() in the catch can close it if either
      // step throws.
      if (pages.size() >= MAX_PAGES || pages.containsKey(id)) return;
      try {
        prepareProfile();
        Page page = new Page(id);
        pages.put(id, page);
        page.resize(a, b);
        page.navigate(text);
      } catch (RuntimeException error) {
        remove(id);
        Log.w("Apexia", "Could not create ChromeFrame (" + error.getClass().getSimpleName() + ")");
      }
      return;
    }
    if (opcode == CLOSE) {
      remove(id);
      return;
    }

    // Unknown ids, including pages already closed or dropped after a renderer crash, make every
    // other opcode a no-op.
    Page page = pages.get(id);
    if (page == null) return;
    switch (opcode) {
      case NAVIGATE: page.navigate(text); break;
      case RESIZE: page.resize(a, b); break;
      case HIDE: page.hide(a != 0); break;
      case FOCUS:
        // A zero argument uses blur, which also cancels an open gesture and hides the keyboard.
        if (a != 0) page.web.requestFocus(); else page.blur();
        break;
      case RELOAD: page.web.reload(); break;
      case BACK: page.web.goBack(); break;
      case FORWARD: page.web.goForward(); break;
      case SCRIPT: page.web.evaluateJavascript(text == null ? "" : text, null); break;
      case TOUCH: page.touch(a, b, c); break;
    }
  }

  private void remove(long id) {
    Page page = pages.remove(id);
    if (page != null) page.close();
  }

  /**
   * Closes every page, then detaches the offscreen container from target.
   */
  void close() {
    for (Page page : pages.values()) page.close();
    pages.clear();
    target.removeView(offscreen);
  }

  /**
   * Holds three sizes. The logical size is given by the caller and used for touch mapping. The
   * bitmap size is capped by MAX_SIZE. The view size is the bitmap size times display density.
   */
  private final class Page {
    final long id;
    final WebView web;
    final Runnable capture = this::paint;
    Bitmap bitmap;
    int logicalWidth, logicalHeight, width, height, viewWidth, viewHeight;
    boolean hidden;
    /**
     * Uptime of the open gesture's ACTION_DOWN, or 0 when no pointer is down.
     */
    long downTime;

    Page(long id) {
      this.id = id;
      web = new WebView(context) {
        @Override public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
          InputConnection connection = super.onCreateInputConnection(outAttrs);
          outAttrs.imeOptions |=
              EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN;
          return connection;
        }
      };
      WebSettings settings = web.getSettings();
      settings.setUserAgentString(ApexiaHttp.withVersion(settings.getUserAgentString()));
      settings.setJavaScriptEnabled(true);
      settings.setDomStorageEnabled(true);
      settings.setAllowFileAccess(false);
      settings.setAllowContentAccess(false);
      settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
      settings.setJavaScriptCanOpenWindowsAutomatically(false);
      settings.setSupportMultipleWindows(false);
      settings.setMediaPlaybackRequiresUserGesture(true);
      // Third-party cookies are refused for this WebView.
      CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
      web.setVerticalScrollBarEnabled(false);
      web.setHorizontalScrollBarEnabled(false);
      web.setFocusableInTouchMode(true);
      web.setBackgroundColor(Color.WHITE);
      web.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
      web.setWebViewClient(new WebViewClient() {
        @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
          // Returning true cancels the navigation, so a URL that ChromeFrameNavigation rejects is
          // not followed.
          return !ChromeFrameNavigation.allows(request.getUrl().toString());
        }
        @Override public void onReceivedHttpError(WebView view, WebResourceRequest request,
            WebResourceResponse response) {
          // Only a qualifying 426 gets past this. The first Location header, matched
          // case-insensitively, supplies the URL, and required() keeps it only if it is https.
          // Without that header the update is reported with no URL.
          if (!ApexiaHttp.requiresUpdate(request.getUrl().toString(), response.getStatusCode())) return;
          Map<String, String> headers = response.getResponseHeaders();
          if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
              if ("Location".equalsIgnoreCase(header.getKey())) {
                ActivityGlView.onRequiredUpdate(ClientUpdate.required("", header.getValue()));
                return;
              }
            }
          }
          ActivityGlView.onRequiredUpdate(ClientUpdate.required("", null));
        }
        @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
          // The WebView must be destroyed before returning true; remove() does this, and later
          // commands for this id are ignored.
          remove(id);
          return true; // Contain every WebView renderer failure to this frame.
        }
      });
      // Starts at 1x1; resize() installs the real layout size.
      offscreen.addView(web, new FrameLayout.LayoutParams(1, 1));
    }

    void navigate(String url) {
      web.loadUrl(ChromeFrameNavigation.allows(url) ? url : "about:blank");
    }

    void resize(int w, int h) {
      // Non-positive sizes are ignored. Until the first valid resize, logicalWidth stays 0 and
      // touch() does nothing.
      if (w <= 0 || h <= 0) return;
      logicalWidth = w;
      logicalHeight = h;
      // Example: 2048x1024 at density 2.0 gives scale 0.5, a 1024x512 bitmap and a 2048x1024 view.
      // A request of 640x480 keeps scale 1.0.
      double scale = Math.min(1.0, (double) MAX_SIZE / Math.max(w, h));
      width = Math.max(1, (int) (w * scale));
      height = Math.max(1, (int) (h * scale));
      float density = web.getResources().getDisplayMetrics().density;
      viewWidth = Math.max(1, Math.round(width * density));
      viewHeight = Math.max(1, Math.round(height * density));
      web.setLayoutParams(new FrameLayout.LayoutParams(viewWidth, viewHeight));
      schedule();
    }

    void schedule() {
      target.removeCallbacks(capture);
      // Removing the callback before posting keeps at most one capture pending. 1000 / 15 is 66
      // ms, and a hidden page posts none.
      if (!hidden) target.postDelayed(capture, 1000 / 15);
    }

    void paint() {
      // Capturing stops while the page is hidden or detached.
      if (hidden || !web.isAttachedToWindow()) return;
      // The new layout params may not be applied yet, so drawing now would capture the wrong size;
      // try again on the next tick.
      if (web.getWidth() != viewWidth || web.getHeight() != viewHeight) {
        schedule();
        return;
      }

      // The bitmap is reused and only reallocated after a size change, recycling the old one.
      if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
        if (bitmap != null) bitmap.recycle();
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      }
      bitmap.eraseColor(Color.WHITE);
      Canvas canvas = new Canvas(bitmap);
      // Shrinks the density-scaled view into the bitmap. For a 1024x512 bitmap and a 2048x1024
      // view, both factors are 0.5.
      canvas.scale((float) width / viewWidth, (float) height / viewHeight);
      web.draw(canvas);
      nativeFrame(id, bitmap);
      schedule();
    }

    void hide(boolean value) {
      // Blur runs before hidden is set, because touch() ignores hidden pages and the cancel inside
      // blur must still get through.
      if (value) blur();
      hidden = value;
      web.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
      schedule();
    }

    void blur() {
      if (downTime != 0) touch(0, 0, 3); // Cancel so the WebView cannot keep a pointer captured.
      // Only a focused WebView hides the keyboard and hands focus back to target.
      if (web.hasFocus()) {
        InputMethodManager input = context.getSystemService(InputMethodManager.class);
        if (input != null) input.hideSoftInputFromWindow(web.getWindowToken(), 0);
        target.requestFocus();
      }
    }

    void touch(int x, int y, int phase) {
      // Also avoids dividing by a zero logical size before the first valid resize.
      if (hidden || logicalWidth == 0 || logicalHeight == 0) return;
      long now = SystemClock.uptimeMillis();
      int action;
      switch (phase) {
        case 0:
          // A new down while a gesture is open first cancels it, so the WebView never sees two
          // overlapping downs.
          if (downTime != 0) touch(0, 0, 3);
          downTime = now;
          web.requestFocus();
          action = MotionEvent.ACTION_DOWN;
          break;
        case 1: action = MotionEvent.ACTION_MOVE; break;
        case 2: action = MotionEvent.ACTION_UP; break;
        case 3: action = MotionEvent.ACTION_CANCEL; break;
        default: return;
      }
      // Move, up or cancel with no open gesture is dropped, since the event needs a down time.
      if (downTime == 0) return;

      // Example: with logical width 640 and view width 1280, x = 100 maps to 200.0.
      MotionEvent event = MotionEvent.obtain(
          downTime,
          now,
          action,
          (float) x * viewWidth / logicalWidth,
          (float) y * viewHeight / logicalHeight,
          0);
      event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
      web.dispatchTouchEvent(event);
      event.recycle();
      // Resetting here keeps blur or a later down from sending a second cancel.
      if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
        downTime = 0;
      }
    }

    /**
     * The pending capture is removed first, so paint cannot draw a destroyed WebView or a recycled
     * bitmap.
     */
    void close() {
      target.removeCallbacks(capture);
      blur();
      offscreen.removeView(web);
      web.destroy();
      if (bitmap != null) bitmap.recycle();
    }
  }

  private static native void nativeFrame(long id, Bitmap bitmap);
}
