/*
 * Describes a client update as a version, an https URL and a required flag. check() fetches the
 * version endpoint over HTTPS without redirects or caching, reads a bounded body and gives it to
 * parse(). parse() compares build numbers taken from a strict JSON object. required() turns a 426
 * into a mandatory update, taking the URL from a bare https body, a JSON object body or the
 * Location header, in that order. check() returns null on any IO or runtime failure.
 */
package com.fenrotor.client;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

final class ClientUpdate {
  private static final URI ENDPOINT =
      URI.create("https://revival.example/").resolve(ApexiaHttp.VERSION_PATH);
  private static final int MAX_BYTES = 8192;
  private static final TypeAdapter<JsonElement> JSON = new Gson().getAdapter(JsonElement.class);

  final String version;
  final String url;
  final boolean required;

  private ClientUpdate(String version, String url, boolean required) {
    this.version = version;
    this.url = url;
    this.required = required;
  }

  static ClientUpdate check(int currentBuildNumber) {
    HttpsURLConnection connection = null;
    try {
      connection = (HttpsURLConnection) ENDPOINT.toURL().openConnection();
      connection.setConnectTimeout(3000);
      connection.setReadTimeout(3000);
      // A 3xx is not followed, so it fails the HTTP_OK check and yields null.
      connection.setInstanceFollowRedirects(false);
      connection.setUseCaches(false);
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("User-Agent", ApexiaHttp.USER_AGENT);
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
      return parse(readBody(connection.getInputStream()), currentBuildNumber);
    } catch (IOException | RuntimeException ignored) {
      return null;
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  // Reads at most MAX_BYTES; a longer body yields an empty string.
  static String readBody(InputStream stream) throws IOException {
    if (stream == null) return "";
    try (InputStream input = stream) {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] chunk = new byte[2048];
      int read;
      while ((read = input.read(chunk)) != -1) {
        // Example: with 6144 bytes already read, a 2048-byte chunk reaches exactly 8192 and is
        // kept, but any further byte discards the whole body.
        if (read > MAX_BYTES - output.size()) return "";
        output.write(chunk, 0, read);
      }
      return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }
  }

  static ClientUpdate required(String responseBody, String locationHeader) {
    // Bodies longer than MAX_BYTES characters go straight to the Location header.
    if (responseBody.length() <= MAX_BYTES) {
      URI uri = ApexiaHttp.httpsUri(responseBody);
      if (uri != null) return new ClientUpdate(null, uri.toASCIIString(), true);
      try (JsonReader reader = new JsonReader(new StringReader(responseBody))) {
        JsonElement node = JSON.read(reader);
        // Only one JSON object with nothing after it counts. A missing or non-https url falls
        // through to the header, and a blank or non-string version becomes null.
        if (node.isJsonObject() && reader.peek() == JsonToken.END_DOCUMENT) {
          JsonObject object = node.getAsJsonObject();
          uri = ApexiaHttp.httpsUri(string(object.get("url")));
          if (uri != null) {
            JsonElement value = object.get("version");
            String advertised = value != null && value.isJsonPrimitive()
                && value.getAsJsonPrimitive().isString()
                ? value.getAsString().trim() : "";
            return new ClientUpdate(
                advertised.isEmpty() ? null : advertised,
                uri.toASCIIString(),
                true);
          }
        }
      } catch (IOException | IllegalArgumentException | IllegalStateException ignored) {
        // Fall back to the Location header.
      }
    }

    URI uri = ApexiaHttp.httpsUri(locationHeader);
    // Even with no usable URL the result is still required, with url null.
    return new ClientUpdate(null, uri == null ? null : uri.toASCIIString(), true);
  }

  ClientUpdate asRequired() {
    return required ? this : new ClientUpdate(version, url, true);
  }

  static ClientUpdate parse(String responseBody, int currentBuildNumber) {
    try (JsonReader reader = new JsonReader(new StringReader(responseBody))) {
      JsonElement node = JSON.read(reader);
      if (!node.isJsonObject() || reader.peek() != JsonToken.END_DOCUMENT) return null;
      JsonObject object = node.getAsJsonObject();
      if (!"android".equals(string(object.get("platform")))) return null;
      int build = integer(object.get("build"));
      int minimumBuild = integer(object.get("minimum_build"));
      // Example: build 20 and minimum_build 15. Current 17 gives an optional update, 12 a required
      // one, and 20 or more gives null. A minimum above build is rejected.
      if (minimumBuild < 0 || minimumBuild > build || currentBuildNumber >= build) return null;
      String version = string(object.get("version"));
      URI url = ApexiaHttp.httpsUri(string(object.get("url")));
      if (version.trim().isEmpty() || url == null) return null;
      return new ClientUpdate(
          version,
          url.toASCIIString(),
          currentBuildNumber < minimumBuild);
    } catch (IOException | IllegalArgumentException | IllegalStateException ignored) {
      return null;
    }
  }

  /**
   * Both helpers throw IllegalArgumentException for a missing or wrongly typed field. The callers
   * catch it and return null or, in required(), fall back to the header.
   */
  private static String string(JsonElement value) {
    if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
      throw new IllegalArgumentException();
    }
    return value.getAsString();
  }

  private static int integer(JsonElement value) {
    if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
      throw new IllegalArgumentException();
    }
    // Fractions and values beyond int range throw NumberFormatException, an
    // IllegalArgumentException, so they also end in null.
    return Integer.parseInt(value.getAsString());
  }
}
