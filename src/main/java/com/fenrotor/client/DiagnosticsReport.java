/*
 * Joins the app, display and FMOD lines with newlines, then appends the native report as is, or a
 * fixed line when it is empty.
 */
package com.fenrotor.client;

final class DiagnosticsReport {
  private DiagnosticsReport() {}

  static String format(
      String appAndDevice, String display, String fmod, String nativeReport) {
    return appAndDevice + "\n" + display + "\nFMOD context: " + fmod
        + (nativeReport.isEmpty() ? "\nNo engine diagnostics recorded." : nativeReport);
  }
}
