/*
 * Plays the device's and the user's part for the app under Robolectric. It starts ActivityGlView
 * from a launcher or view intent, runs the main looper, finds and clicks views, sizes the game
 * surface and reads the screen back as text. click idles after acting, and runUntil keeps idling
 * while it polls in real time, so work on other threads can finish. Views are matched by type and
 * exact text in depth-first, parent-first order. The screen is read in the same order, visible
 * views only, with the showing dialog last.
 */
package com.fenrotor.client;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Does the device's part for the app in Robolectric: runs it, sizes its surface, reads it. */
final class Device {
  private Device() {}

  /**
   * A null link starts the app the way a launcher does, and any other link as a view intent for
   * that URI; setup takes the activity through create, start and resume.
   */
  static ActivityGlView start(String link) {
    Intent intent = link == null
        ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    return Robolectric.buildActivity(ActivityGlView.class, intent).setup().get();
  }

  /** Runs the main looper until done holds, for at most 20 seconds; says whether it held. */
  static boolean runUntil(BooleanSupplier done) throws InterruptedException {
    // It idles before each check, so done always gets at least one look after posted work has run,
    // and the sleep between rounds gives other threads time.
    long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
    while (true) {
      idle();
      if (done.getAsBoolean()) return true;
      if (System.nanoTime() > deadline) return false;
      Thread.sleep(20);
    }
  }

  /**
   * The first match in depth-first order wins: the view must be of the given type and, when text
   * is given, a TextView whose text equals it exactly; Buttons and EditTexts count as TextViews.
   */
  static <T extends View> T find(View view, Class<T> type, String text) {
    if (type.isInstance(view) && (text == null
        || view instanceof TextView && text.contentEquals(((TextView) view).getText()))) {
      return type.cast(view);
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        T found = find(group.getChildAt(i), type, text);
        if (found != null) return found;
      }
    }
    return null;
  }

  static View content(Activity activity) {
    return activity.findViewById(android.R.id.content);
  }

  static void click(Activity activity, String text) {
    // With no TextView showing that text, find returns null and the click throws
    // NullPointerException.
    click(find(content(activity), TextView.class, text));
  }

  static void click(View view) {
    view.performClick();
    idle();
  }

  /** Runs what is due on the main looper. */
  static void idle() {
    shadowOf(getMainLooper()).idle();
  }

  /** A button of the dialog that shows: AlertDialog.BUTTON_POSITIVE or BUTTON_NEGATIVE. */
  static Button button(int which) {
    // Throws when no dialog shows, because dialog() is then null, or when the showing dialog is
    // not an AlertDialog.
    return ((AlertDialog) dialog()).getButton(which);
  }

  static SurfaceView gameSurface(Activity activity) {
    return find(content(activity), SurfaceView.class, null);
  }

  /** Robolectric never sizes a surface itself; a device does once the surface is laid out. */
  static void sizeSurface(Activity activity, int width, int height) {
    // Fires surfaceChanged on the surface's registered callbacks with the given size; this fails
    // if the content holds no SurfaceView.
    shadowOf(gameSurface(activity)).getFakeSurfaceHolder()
        .emitSurfaceChanged(PixelFormat.RGBA_8888, width, height);
  }

  static Dialog dialog() {
    // Only the latest dialog counts: once it is dismissed or hidden this returns null, even if an
    // older dialog is still up.
    Dialog dialog = ShadowDialog.getLatestDialog();
    return dialog != null && dialog.isShowing() ? dialog : null;
  }

  /** The texts that the screen shows, a line each: the activity's, then any dialog's. */
  static String screen(Activity activity) {
    StringBuilder texts = new StringBuilder();
    texts(content(activity), texts);
    if (dialog() != null) texts(dialog().getWindow().getDecorView(), texts);
    return texts.toString();
  }

  private static void texts(View view, StringBuilder out) {
    // An invisible or gone view hides its whole subtree, and an empty TextView adds no line.
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView && ((TextView) view).length() > 0) {
      out.append(((TextView) view).getText()).append('\n');
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        texts(((ViewGroup) view).getChildAt(i), out);
      }
    }
  }
}
