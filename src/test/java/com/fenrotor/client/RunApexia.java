/*
 * Runs the app once under Robolectric as a manual tool, with no assertions. It reads an optional
 * link from the link system property and serves it through a GameService that accepts the link's
 * ticket. It waits until the app settles on a game, a dialog or a message, then prints the screen.
 */
package com.fenrotor.client;

import android.app.Activity;
import android.net.Uri;

import com.fenrotor.stubs.GameService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: starts the app in Robolectric, its host here, with the game-service stand-in, and
 * prints what the screen shows. Run it by name, given a play link or none:
 * mvn test -Dtest=RunApexia [-Dlink='apexia://play?placeId=…&ticket=…']
 */
@RunWith(RobolectricTestRunner.class)
public class RunApexia {
  @Test
  public void run() throws Exception {
    String link = System.getProperty("link", "");
    // A link with no ticket parameter gets the same service as no link, one built without a
    // ticket.
    String ticket = link.isEmpty() ? null : Uri.parse(link).getQueryParameter("ticket");
    try (GameService service = ticket == null
        ? new GameService(17, 0, "0.1.16", null, null)
        : new GameService(17, 0, "0.1.16", null, null, ticket)) {
      Activity app = Device.start(link.isEmpty() ? null : link);
      // The result is not checked: after 20 seconds whatever shows is printed, and "again" matches
      // the home messages that end a failed or closed game.
      Device.runUntil(() -> Device.gameSurface(app) != null || Device.dialog() != null
          || link.isEmpty() || Device.screen(app).contains("again"));
      if (Device.gameSurface(app) != null) {
        Device.sizeSurface(app, 1080, 1920);
        System.out.println("[game screen, its surface sized 1080 x 1920 px]");
      }
      System.out.print(Device.screen(app));
    }
  }
}
