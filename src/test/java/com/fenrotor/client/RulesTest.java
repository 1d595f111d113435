/*
 * Unit tests, run without Robolectric, for the parsing and checking rules. They cover play links,
 * update offers, required-update answers, https and join URIs, join response statuses, surface
 * scaling and report formatting. Refused inputs are run through one assertion in a loop, with each
 * input as the failure message, so a failing case names itself.
 */
package com.fenrotor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

/** The rules that the jobs rest on, a case for each branch. */
public class RulesTest {
  private static final String TICKET = "0123456789abcdef".repeat(4);

  private static void assertLinkRefused(String message, String link) {
    // The link is the failure message, and the exception's message must match exactly, which ties
    // each refusal to its reason.
    assertEquals(link, message,
        assertThrows(IllegalArgumentException.class, () -> LaunchLink.parse(link)).getMessage());
  }

  @Test
  public void launchLinkParse() {
    // A trailing slash on the path and an unknown query key x are accepted, and the largest int
    // place ID parses.
    LaunchLink link = LaunchLink.parse("apexia://play/?x&placeId=2147483647&ticket=" + TICKET);
    assertEquals(Integer.MAX_VALUE, link.placeId);
    assertEquals(TICKET, link.ticket);
    String play = "apexia://play?placeId=1818&ticket=" + TICKET;
    // A wrong scheme, host or path, a fragment, or no query at all each give the not-a-Play-link
    // message.
    for (String other : new String[] {"https://play?placeId=1", "apexia://host?placeId=1",
        "apexia://play/join?placeId=1", play + "#top", "apexia://play"}) {
      assertLinkRefused("Expected an Apexia Play link", other);
    }
    assertLinkRefused("Repeated place ID", play + "&placeId=1818");
    assertLinkRefused("Repeated Play ticket", play + "&ticket=" + TICKET);
    // A leading zero, a misspelt key, a ticket one character short, or an upper-case ticket make
    // the link invalid rather than not a Play link.
    for (String invalid : new String[] {play.replace("1818", "01818"),
        play.replace("placeId", "place"), play.substring(0, play.length() - 1),
        play.replace(TICKET, TICKET.toUpperCase())}) {
      assertLinkRefused("Invalid Apexia Play link", invalid);
    }
    // One past Integer.MAX_VALUE passes the link checks and fails in number parsing;
    // NumberFormatException is a subclass of IllegalArgumentException, but it carries none of the
    // link messages.
    assertThrows(NumberFormatException.class, () -> LaunchLink.parse(play.replace("1818",
        "2147483648")));
  }

  /**
   * Arguments are pasted in as raw JSON, so callers quote strings themselves and can pass numbers
   * or malformed values.
   */
  private static String version(String build, String minimum, String version, String url) {
    return "{\"platform\":\"android\",\"build\":" + build + ",\"minimum_build\":" + minimum
        + ",\"version\":" + version + ",\"url\":" + url + "}";
  }

  @Test
  public void clientUpdateParse() {
    // Build 20 with minimum 18: a client at build 17 is below the minimum, so the update is
    // required, while at 19 it is only offered.
    String offer = version("20", "18", "\"0.2.0\"", "\"https://revival.example/get\"");
    ClientUpdate required = ClientUpdate.parse(offer, 17);
    assertTrue(required.required);
    assertEquals("0.2.0", required.version);
    assertEquals("https://revival.example/get", required.url);
    assertFalse(ClientUpdate.parse(offer, 19).required);
    // asRequired returns the same instance when the update is already required, and a required one
    // otherwise.
    assertSame(required, required.asRequired());
    assertTrue(ClientUpdate.parse(offer, 19).asRequired().required);
    // Each case changes one thing: build 17 is no newer than client 17, another platform, minimum
    // 21 above build 20, a negative minimum, a blank version, an http URL, a fractional or quoted
    // build, trailing data, an array, or cut-off JSON.
    for (String refused : new String[] {offer.replace("20,", "17,"),
        offer.replace("android", "ios"), offer.replace("18", "21"), offer.replace("18", "-1"),
        offer.replace("\"0.2.0\"", "\" \""), offer.replace("https", "http"),
        offer.replace("20,", "20.5,"), offer.replace("20,", "\"20\","), offer + "{}", "[]",
        "{"}) {
      assertNull(refused, ClientUpdate.parse(refused, 17));
    }
  }

  @Test
  public void clientUpdateRequired() {
    // A plain body is trimmed and taken as the URL, with no version.
    ClientUpdate fromBody = ClientUpdate.required(" https://revival.example/a ", null);
    assertEquals("https://revival.example/a", fromBody.url);
    assertNull(fromBody.version);
    ClientUpdate fromJson = ClientUpdate.required(
        "{\"url\":\"https://revival.example/b\",\"version\":\" 0.2 \"}", null);
    assertEquals("https://revival.example/b", fromJson.url);
    assertEquals("0.2", fromJson.version);
    // A version that is not a string is dropped while the URL is kept.
    assertNull(ClientUpdate.required("{\"url\":\"https://revival.example/b\",\"version\":2}",
        null).version);
    String location = "https://revival.example/c";
    // Trailing data, an http URL, an over-long body and non-JSON all fall back to the location
    // argument.
    for (String fallback : new String[] {"{\"url\":\"https://revival.example/b\"} {}",
        "{\"url\":\"http://revival.example/b\"}", "x".repeat(8193), "not json"}) {
      assertEquals(location, ClientUpdate.required(fallback, location).url);
    }
    // An empty body with a non-https location still gives a required update, only one without a
    // URL.
    ClientUpdate none = ClientUpdate.required("", "ftp://revival.example/");
    assertNull(none.url);
    assertTrue(none.required);
  }

  @Test
  public void apexiaHttpRequiresUpdate() {
    // Only a 426 from an https URL on the site's host or a subdomain of it counts; the host
    // matches regardless of case and with a trailing dot, a look-alike host does not, and the
    // version-check path is exempt.
    assertTrue(ApexiaHttp.requiresUpdate("https://api.revival.example/Game/x", 426));
    assertTrue(ApexiaHttp.requiresUpdate("https://REVIVAL.example./x", 426));
    assertFalse(ApexiaHttp.requiresUpdate("https://api.revival.example/Game/x", 403));
    assertFalse(ApexiaHttp.requiresUpdate("https://revival.example/clients/android/version", 426));
    assertFalse(ApexiaHttp.requiresUpdate("https://evilrevival.example/x", 426));
    assertFalse(ApexiaHttp.requiresUpdate("http://revival.example/x", 426));
  }

  @Test
  public void apexiaHttpHttpsUri() {
    // Whitespace around the URL is trimmed before parsing.
    assertEquals("https://revival.example/a", ApexiaHttp.httpsUri(" https://revival.example/a\n")
        .toString());
    // Null, http, no host, user info, a space in the host, and a URI with no host all give null.
    for (String refused : new String[] {null, "http://revival.example/", "https:///a",
        "https://user@revival.example/", "https://revival example/", "about:blank"}) {
      assertNull(refused, ApexiaHttp.httpsUri(refused));
    }
  }

  @Test
  public void chromeFrameNavigationAllows() {
    assertTrue(ChromeFrameNavigation.allows("https://revival.example/games"));
    assertFalse(ChromeFrameNavigation.allows(null));
    assertFalse(ChromeFrameNavigation.allows("javascript:alert(1)"));
  }

  @Test
  public void placeLaunchJoinUri() {
    // Join URLs on other hosts of the site, or over http, are rewritten to https on the api host
    // with path and query kept; neither host case nor path case matters.
    assertEquals("https://api.revival.example/game/join.ashx?placeId=1",
        PlaceLaunch.joinUri("http://assetgame.revival.example/game/join.ashx?placeId=1")
            .toString());
    assertEquals("https://api.revival.example/Game/Join.ashx",
        PlaceLaunch.joinUri("https://WWW.revival.example/Game/Join.ashx").toString());
    // Refused: another scheme, another domain, an explicit port, user info, a fragment, or a path
    // other than the join page.
    for (String refused : new String[] {"ftp://revival.example/Game/Join.ashx",
        "https://other.example/Game/Join.ashx", "https://revival.example:8443/Game/Join.ashx",
        "https://u@revival.example/Game/Join.ashx", "https://revival.example/Game/Join.ashx#x",
        "https://revival.example/Game/Leave.ashx"}) {
      assertThrows(refused, IllegalArgumentException.class, () -> PlaceLaunch.joinUri(refused));
    }
  }

  @Test
  public void placeLaunchCheckResponseStatus() throws IOException {
    // 200 passes, 403 means an expired link, and any other status such as 302 is a plain
    // IOException.
    PlaceLaunch.checkResponseStatus(200);
    assertThrows(PlaceLaunch.ExpiredLinkException.class,
        () -> PlaceLaunch.checkResponseStatus(403));
    IOException other = assertThrows(IOException.class, () -> PlaceLaunch.checkResponseStatus(302));
    assertFalse(other instanceof PlaceLaunch.ExpiredLinkException);
  }

  @Test
  public void gameSurfaceAndDiagnosticsReport() {
    // 1079 px at density 2 is 539.5, which comes out as 539, so the fraction is dropped.
    assertEquals(539, GameSurface.toEnginePixels(1079, 2f));
    // Empty engine text is replaced by a placeholder line; otherwise it is appended as given, its
    // own leading newline starting the line.
    assertEquals("app\ndisplay\nFMOD context: Ready\nNo engine diagnostics recorded.",
        DiagnosticsReport.format("app", "display", "Ready", ""));
    assertEquals("a\nd\nFMOD context: f\nEngine: x", DiagnosticsReport.format("a", "d", "f",
        "\nEngine: x"));
  }
}
