/*
 * Divides display pixels by density and truncates, so 1081 at 2.0 gives 540.
 */
package com.fenrotor.client;

final class GameSurface {
  private GameSurface() {}

  static int toEnginePixels(float displayPixels, float displayDensity) {
    return (int) (displayPixels / displayDensity);
  }
}
