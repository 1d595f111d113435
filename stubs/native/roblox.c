/*
 * Stand-in for the native game engine (libroblox.so), which can't be had here. It renders,
 * networks and plays nothing: it keeps what the app hands it and reports that back through
 * nativeDiagnostics, so the app's own Diagnostics shows what the engine received.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define FN(cls, name) JNICALL Java_com_fenrotor_client_##cls##_##name
#define TEXT 512

static char base_url[TEXT], version[TEXT], user_agent[TEXT], cache_dir[TEXT], files_dir[TEXT];
static char exception_file[TEXT];
static int fast_log;

/* The per-game part, cleared by nativeResetDiagnostics. */
static struct {
  int place_id, join_bytes, running, graphics, graphics_starts, graphics_stops, has_touch, has_text, microphone;
  int touch[6], selection, submitted, ad, purchase, pumps, frames;
  long long prompt, purchase_prompt, frame_id;
  char text[TEXT], receipt[TEXT];
} game;

static void keep(JNIEnv *env, jstring value, char *out) {
  out[0] = 0;
  if (value == NULL) return;
  const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
  snprintf(out, TEXT, "%s", chars);
  (*env)->ReleaseStringUTFChars(env, value, chars);
}

JNIEXPORT void FN(RobloxSettings, nativeSetRobloxVersion)(JNIEnv *env, jclass c, jstring v) {
  keep(env, v, version);
}
JNIEXPORT void FN(RobloxSettings, nativeSetBaseUrl)(JNIEnv *env, jclass c, jstring v) {
  keep(env, v, base_url);
}
JNIEXPORT void FN(RobloxSettings, nativeSetPlatformUserAgent)(JNIEnv *env, jclass c, jstring v) {
  keep(env, v, user_agent);
}
JNIEXPORT void FN(RobloxSettings, nativeSetCacheDirectory)(JNIEnv *env, jclass c, jstring v) {
  keep(env, v, cache_dir);
}
JNIEXPORT void FN(RobloxSettings, nativeSetExceptionReasonFilename)(JNIEnv *env, jclass c,
                                                                    jstring v) {
  keep(env, v, exception_file);
}
JNIEXPORT void FN(RobloxSettings, nativeInitFastLog)(JNIEnv *env, jclass c) { fast_log = 1; }
JNIEXPORT void FN(RobloxSettings, nativeSetFilesDirectory)(JNIEnv *env, jclass c, jstring v) {
  keep(env, v, files_dir);
}

JNIEXPORT void FN(ActivityGlView, nativeStartApexiaGame)(
    JNIEnv *env, jclass c, jobject surface, jint place_id, jbyteArray join, jstring content,
    jfloat density, jstring android_version, jstring manufacturer, jstring roblox_version,
    jstring model) {
  game.place_id = place_id;
  game.join_bytes = join == NULL ? 0 : (*env)->GetArrayLength(env, join);
  game.running = 1;
  game.graphics = 1;
  game.graphics_starts++;
}
JNIEXPORT void FN(ActivityGlView, nativeStartUpGraphics)(JNIEnv *env, jclass c, jobject surface,
                                                        jfloat density, jstring model) {
  game.graphics = 1;
  game.graphics_starts++;
}
JNIEXPORT void FN(ActivityGlView, nativeShutDownGraphics)(JNIEnv *env, jclass c, jobject s) {
  game.graphics = 0;
  game.graphics_stops++;
}
JNIEXPORT void FN(ActivityGlView, nativeStopGame)(JNIEnv *env, jclass c) {
  game.running = 0;
  game.graphics = 0;
}
JNIEXPORT jboolean FN(ActivityGlView, nativeHasFmod)(JNIEnv *env, jclass c) { return JNI_TRUE; }
JNIEXPORT void FN(ActivityGlView, nativeResetDiagnostics)(JNIEnv *env, jclass c) {
  memset(&game, 0, sizeof game);
}
JNIEXPORT void FN(ActivityGlView, nativePassInput)(JNIEnv *env, jclass c, jint id, jint x, jint y,
                                                  jint type, jint width, jint height) {
  int touch[6] = {id, x, y, type, width, height};
  memcpy(game.touch, touch, sizeof touch);
  game.has_touch = 1;
}
JNIEXPORT void FN(ActivityGlView, nativeVideoAdFinished)(JNIEnv *env, jclass c, jboolean played) {
  game.ad = played ? 2 : 1;
}
JNIEXPORT void FN(ActivityGlView, nativeInGamePurchaseFinished)(
    JNIEnv *env, jclass c, jboolean succeeded, jlong prompt, jstring receipt) {
  game.purchase = succeeded ? 2 : 1;
  game.purchase_prompt = prompt;
  keep(env, receipt, game.receipt);
}
JNIEXPORT void FN(ActivityGlView, nativeCallMessagesFromMainThread)(JNIEnv *env, jclass c) {
  game.pumps++;
}
JNIEXPORT void FN(ActivityGlView, nativeSetMicrophonePermission)(JNIEnv *env, jclass c,
                                                                jboolean granted) {
  game.microphone = granted ? 2 : 1;
}
JNIEXPORT void FN(ActivityGlView, nativePassText)(JNIEnv *env, jclass c, jlong prompt,
                                                 jstring text, jboolean submitted,
                                                 jint selection) {
  game.prompt = prompt;
  keep(env, text, game.text);
  game.submitted = submitted;
  game.selection = selection;
  game.has_text = 1;
}
JNIEXPORT void FN(ChromeFrameHost, nativeFrame)(JNIEnv *env, jclass c, jlong id, jobject bitmap) {
  game.frame_id = id;
  game.frames++;
}

static const char *answer(int value) { return value == 2 ? "yes" : value == 1 ? "no" : "none"; }

JNIEXPORT jstring FN(ActivityGlView, nativeDiagnostics)(JNIEnv *env, jclass c, jint width,
                                                       jint height) {
  char report[8 * TEXT];
  int n = snprintf(report, sizeof report,
      "\nEngine: version %s | base URL %s | user agent %s | fast log %s"
      "\nFiles: %s | cache %s | exception file %s"
      "\nGame: %s | place %d | join %d bytes | graphics %s (started %d, shut down %d)"
      " | surface %d x %d px",
      version, base_url, user_agent, fast_log ? "on" : "off", files_dir, cache_dir,
      exception_file, game.running ? "running" : "stopped", game.place_id, game.join_bytes,
      game.graphics ? "on" : "off", game.graphics_starts, game.graphics_stops, width, height);
  if (game.has_touch)
    n += snprintf(report + n, sizeof report - n,
        "\nTouch: pointer %d at %d,%d type %d in %d x %d", game.touch[0], game.touch[1],
        game.touch[2], game.touch[3], game.touch[4], game.touch[5]);
  if (game.has_text)
    n += snprintf(report + n, sizeof report - n,
        "\nText: prompt %lld \"%s\" submitted %s selection %d", game.prompt, game.text,
        game.submitted ? "yes" : "no", game.selection);
  snprintf(report + n, sizeof report - n,
      "\nMicrophone: %s | ad played: %s | purchase %lld %s bought: %s"
      "\nMessage pumps: %d | frames: %d (last frame %lld)",
      answer(game.microphone), answer(game.ad), game.purchase_prompt, game.receipt,
      answer(game.purchase), game.pumps, game.frames, game.frame_id);
  return (*env)->NewStringUTF(env, report);
}
