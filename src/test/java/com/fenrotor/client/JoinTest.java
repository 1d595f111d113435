/*
 * Covers joining a place from a play link, and holds the join helpers that the other tests build
 * on. Each test runs inside a try block with a GameService built from build numbers, versions, an
 * optional download URL and, when a join should succeed, TICKET. The service is closed as the
 * block ends, so everything that needs it must finish inside. joinGame waits for the game surface
 * and then sizes it. Outcomes are read from the screen text or from the Diagnostics report.
 */
package com.fenrotor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.fenrotor.stubs.GameService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class JoinTest {
  /**
   * It is 64 lowercase characters; RulesTest shows that the same value in upper case is refused.
   */
  static final String TICKET = "0123456789abcdef".repeat(4);
  static final String LINK = "apexia://play?placeId=1818&ticket=" + TICKET;
  static final String DOWNLOAD = "https://revival.example/download";

  static ActivityGlView joinGame() throws Exception {
    return joinGame(null);
  }

  /**
   * Joins LINK through a stand-in that offers no update, in a new app or, as a link that comes
   * while it runs, in the given one, and gives the surface a size.
   */
  static ActivityGlView joinGame(ActivityGlView running) throws Exception {
    // The service is closed as soon as the surface appears and is sized, so later steps of a test
    // must not need it.
    try (GameService service = new GameService(17, 0, "0.1.16", null, null, TICKET)) {
      ActivityGlView app = running == null ? Device.start(LINK) : running;
      // A running app gets the link as a new intent, as it would when opened again from outside.
      if (running != null) app.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)));
      assertTrue(Device.runUntil(() -> Device.gameSurface(app) != null));
      Device.sizeSurface(app, 1080, 1920);
      return app;
    }
  }

  static void assertShows(ActivityGlView app, String text) throws Exception {
    boolean shown = Device.runUntil(() -> Device.screen(app).contains(text));
    // A failure carries the screen as its message, so it shows what was there instead.
    assertTrue(Device.screen(app), shown);
  }

  /** Leaves the game with Back and reads the app's Diagnostics. */
  static String leaveAndReport(ActivityGlView app) {
    // Back leaves the game for the home screen, which is where the Diagnostics button is.
    app.onBackPressed();
    Device.click(app, "Diagnostics");
    return Device.screen(app);
  }

  @Test
  public void linkJoinsThePlaceAndStartsTheEngine() throws Exception {
    String report = leaveAndReport(joinGame());
    // At density 1.0 surface pixels equal engine pixels, so the report gives 1080 x 1920 in both
    // lines.
    assertTrue(report, report.contains("\nSurface: 1080 x 1920 px | Density: 1.0 (160 dpi)\n"));
    assertTrue(report, report.matches("(?s).*\nGame: stopped \\| place 1818 \\| join [1-9][0-9]* "
        + "bytes \\| graphics off \\(started 1, shut down 0\\) \\| surface 1080 x 1920 px\n.*"));
  }

  @Test
  public void invalidAndExpiredLinksSayWhy() throws Exception {
    try (GameService service = new GameService(17, 0, "0.1.16", null, null)) {
      // A leading zero in the place ID makes the link invalid; the plain LINK then meets a service
      // built without a ticket, and the app reports the join as expired.
      ActivityGlView app = Device.start("apexia://play?placeId=01818&ticket=" + TICKET);
      assertShows(app, "This Play link is invalid. Open Apexia and try again.");
      app = Device.start(LINK);
      assertShows(app, "Join link expired. Open Apexia and tap Play again.");
    }
  }

  @Test
  public void aRestoredInstanceTellsAnInterruptedJoinExpired() throws Exception {
    try (GameService service = new GameService(17, 0, "0.1.16", null, null, TICKET)) {
      ActivityController<ActivityGlView> controller = Robolectric.buildActivity(
          ActivityGlView.class, new Intent(Intent.ACTION_VIEW, Uri.parse(LINK))).setup();
      assertShows(controller.get(), "Joining Apexia…");
      // recreate rebuilds the activity while the join is still in flight, and the restored
      // instance does not resume that join but calls the link expired.
      ActivityGlView restored = controller.recreate().get();
      assertShows(restored, "Join link expired. Open Apexia and tap Play again.");
    }
  }

  @Test
  public void placeLauncherUpgradeRequiredOffersTheUpdate() throws Exception {
    // A required version together with a download URL gives a required-update dialog that names
    // the version; clicking Update opens the download, but the dialog stays.
    try (GameService service = new GameService(17, 0, "0.1.17", "0.1.17", DOWNLOAD, TICKET)) {
      ActivityGlView app = Device.start(LINK);
      assertShows(app, "Update required\nUpdate Apexia to version 0.1.17 to keep playing.\n"
          + "Update\n");
      Device.click(Device.button(AlertDialog.BUTTON_POSITIVE));
      Intent browser = shadowOf(app).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, browser.getAction());
      assertEquals(DOWNLOAD, browser.getDataString());
      assertTrue("a required update stays", Device.dialog() != null);
    }
  }

  @Test
  public void laterDismissesAnOptionalUpdateAndTheLinkJoins() throws Exception {
    // Without a required version the update is only offered, and the join waits behind the dialog
    // until the negative button dismisses it.
    try (GameService service = new GameService(18, 0, "0.1.17", null, DOWNLOAD, TICKET)) {
      ActivityGlView app = Device.start(LINK);
      assertShows(app, "Update available\nApexia version 0.1.17 is available.\n");
      assertFalse(Device.screen(app).contains("Joining"));
      Device.click(Device.button(AlertDialog.BUTTON_NEGATIVE));
      assertTrue(Device.runUntil(() -> Device.gameSurface(app) != null));
    }
  }

  @Test
  public void requiredUpdateWithoutUrlRetriesTheCheck() throws Exception {
    ActivityGlView app;
    try (GameService service = new GameService(17, 0, "0.1.17", "0.1.17", null, TICKET)) {
      app = Device.start(LINK);
      // A required version without a URL makes the button read Retry, and it is enabled only once
      // a new check can start, hence the wait.
      assertShows(app, "Update required\nUpdate Apexia to keep playing.\nRetry\n");
      assertTrue(Device.runUntil(() -> Device.button(AlertDialog.BUTTON_POSITIVE).isEnabled()));
    }
    try (GameService service = new GameService(18, 18, "0.1.18", null, DOWNLOAD)) {
      // The retry runs against a second service, so it sees version 0.1.18 and now has a download
      // URL to offer.
      Device.click(Device.button(AlertDialog.BUTTON_POSITIVE));
      assertShows(app, "Update Apexia to version 0.1.18 to keep playing.\nUpdate\n");
    }
  }
}
