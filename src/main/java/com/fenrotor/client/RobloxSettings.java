/*
 * Declares static native entry points that hand a version, base URL, user agent, directories and
 * an exception-reason filename to native code, plus one that sets up fast logging.
 */
package com.fenrotor.client;

final class RobloxSettings {
    static native void nativeSetRobloxVersion(String version);

    static native void nativeSetBaseUrl(String url);

    static native void nativeSetPlatformUserAgent(String userAgent);

    static native void nativeSetCacheDirectory(String path);

    static native void nativeSetExceptionReasonFilename(String filename);

    static native void nativeInitFastLog();

    static native void nativeSetFilesDirectory(String path);
}
