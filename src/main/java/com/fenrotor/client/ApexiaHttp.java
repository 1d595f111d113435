package com.fenrotor.client;

import java.net.URI;
import java.util.Locale;

final class ApexiaHttp {
  static final String VERSION_PATH = "/clients/android/version";
  static final int UPGRADE_REQUIRED = 426;
  static final String USER_AGENT = withVersion("");

  static String withVersion(String defaultAgent) {
    String app = "ROBLOX Android App " + BuildConfig.VERSION_NAME;
    return defaultAgent.isEmpty() ? app : defaultAgent + ' ' + app;
  }

  /**
   * Only a 426 counts, and only from an https URL on revival.example or one of its
   * subdomains. A trailing dot on the host is dropped before comparing.
   */
  static boolean requiresUpdate(String requestUrl, int status) {
    if (status != UPGRADE_REQUIRED) return false;
    URI uri = httpsUri(requestUrl);
    if (uri == null) return false;
    String host = uri.getHost().toLowerCase(Locale.ROOT);
    if (host.endsWith(".")) host = host.substring(0, host.length() - 1);
    // The version endpoint itself never counts as requiring an update.
    return (host.equals("revival.example") || host.endsWith(".revival.example"))
        && !VERSION_PATH.equals(uri.getPath());
  }

  /**
   * Returns null for null, unparsable, non-https or hostless input, and for URIs with user info.
   * Surrounding whitespace is trimmed first.
   */
  static URI httpsUri(String value) {
    if (value == null) return null;
    try {
      URI uri = URI.create(value.trim());
      return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null
          && uri.getRawUserInfo() == null ? uri : null;
    } catch (IllegalArgumentException ignored) {
      return null;
    }
  }
}
