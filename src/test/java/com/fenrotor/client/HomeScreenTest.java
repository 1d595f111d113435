/*
 * Checks the home screen after a plain launch: its texts in screen order, the Open Apexia button
 * opening the site in a browser, and Diagnostics showing a report that its positive button shares
 * through a chooser.
 */
package com.fenrotor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
  @Test
  public void startsToTheHomeScreen() {
    // A null link launches the app the way the launcher does, with no game to join.
    ActivityGlView app = Device.start(null);
    assertEquals("Apexia\nSign in on revival.example, then choose a game and tap Play.\n"
        + "Open Apexia\nDiagnostics\n", Device.screen(app));
  }

  @Test
  public void openApexiaBrowsesTheSite() {
    ActivityGlView app = Device.start(null);
    Device.click(app, "Open Apexia");
    Intent browser = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals("https://revival.example/", browser.getDataString());
  }

  @Test
  public void diagnosticsShowsTheReportAndSharesIt() {
    ActivityGlView app = Device.start(null);
    Device.click(app, "Diagnostics");
    String screen = Device.screen(app);
    assertTrue(screen, screen.contains("\nDiagnostics\nApexia 0.1.16 | "));
    // No game has been joined, so the report's FMOD line reads Not attempted.
    assertTrue(screen, screen.contains("\nFMOD context: Not attempted"));

    Device.click(Device.button(AlertDialog.BUTTON_POSITIVE));
    Intent chooser = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals(Intent.ACTION_SEND, share.getAction());
    // The shared text must appear within the dialog's text, so the share carries the report that
    // is shown and not some other text.
    assertTrue(screen.contains(share.getStringExtra(Intent.EXTRA_TEXT)));
  }
}
