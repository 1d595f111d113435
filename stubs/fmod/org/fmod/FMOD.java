package org.fmod;

import android.content.Context;

/**
 * Stand-in for FMOD's Java class, which no registry serves: it only keeps the context that the
 * audio engine would use, from init until close.
 */
public final class FMOD {
  private static Context context;

  private FMOD() {}

  public static void init(Context appContext) {
    context = appContext;
  }

  public static boolean checkInit() {
    return context != null;
  }

  public static void close() {
    context = null;
  }
}
