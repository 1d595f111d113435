/*
 * Decides whether a web frame may load a URL by deferring entirely to ApexiaHttp.httpsUri.
 */
package com.fenrotor.client;

final class ChromeFrameNavigation {
  private ChromeFrameNavigation() {}

  /**
   * Only what ApexiaHttp.httpsUri accepts may load in a frame: https, a host, no user info. Null
   * is refused.
   */
  static boolean allows(String url) {
    return ApexiaHttp.httpsUri(url) != null;
  }
}
