/*
 * Drives MainActivity under Robolectric to check its startup stamps, the StartupTiming and
 * AppPermissions plugins, slow-frame counting in debuggable builds and the back-button order. Each
 * test starts the activity through launch. It then feeds frames or back presses on the main
 * looper, or posts plugin calls through the WebView's "androidBridge" interface and reads each
 * reply from the last JavaScript the WebView evaluated. Because the bridge answers on its own
 * thread, the helpers poll with idleUntil, and callbackId gives each posted call a distinct id so
 * its reply can be matched.
 */
package com.solmefen.pro;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.view.*;
import android.view.inputmethod.InputMethodManager;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.MessageHandler;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Incremented before use, so the first call in a test gets id "1"; JUnit 4 builds a fresh
     * instance per test, so ids restart each test.
     */
    private int callbackId;

    /**
     * Sets FLAG_DEBUGGABLE on the application info when asked, and installs the WebView package
     * info before setup builds the Bridge, then runs the activity from the launch intent through
     * create, start and resume.
     */
    private static ActivityController<MainActivity> launch(boolean debuggable) {
        Context app = RuntimeEnvironment.getApplication();
        if (debuggable) app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        ShadowServiceWorkerController.install();
        return Robolectric.buildActivity(MainActivity.class,
            app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
    }

    /** Plugin calls run on the bridge's own thread. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Drains pending main-looper work, then polls up to 250 times at 20 ms, about five
        // seconds, idling again after each sleep so replies posted to the main thread are
        // delivered; on timeout it returns quietly and the caller's assertions fail. With a
        // supplier that is already true it only drains once.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Posts a plugin call as the web layer does. */
    private String post(BridgeActivity activity, String pluginId, String methodName, String options) {
        // The fragment "callbackId":"N" goes into the message and is also returned, so a caller
        // can find this call's reply in the evaluated script.
        String id = "\"callbackId\":\"" + ++callbackId + "\"";
        ((MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge")).postMessage(
            "{\"type\":\"message\"," + id + ",\"pluginId\":\"" + pluginId + "\",\"methodName\":\"" + methodName
                + "\",\"options\":" + options + "}");
        return id;
    }

    private JSONObject call(BridgeActivity activity, String pluginId, String methodName) throws Exception {
        var webView = shadowOf(activity.getBridge().getWebView());
        String id = post(activity, pluginId, methodName, "{}");
        // String.valueOf turns a null script into "null", so polling does not throw before any
        // reply exists.
        idleUntil(() -> String.valueOf(webView.getLastEvaluatedJavascript()).contains(id));
        String script = webView.getLastEvaluatedJavascript();
        // Keeps the text between the first '(' and the final character, so a reply script of the
        // form f({...}) yields {...}; the data object is returned on success and the error object
        // otherwise.
        var answer = new JSONObject(script.substring(script.indexOf('(') + 1, script.length() - 1));
        return answer.getJSONObject(answer.getBoolean("success") ? "data" : "error");
    }

    /**
     * Delivers one frame with the given draw duration to the window's frame-metrics listeners,
     * then drains the looper; 62_500_000 ns is 62.5 ms.
     */
    private static void reportFrame(MainActivity activity, long nanoseconds) throws Exception {
        shadowOf(activity.getWindow()).reportOnFrameMetricsAvailable(
            new FrameMetricsBuilder().setMetric(FrameMetrics.DRAW_DURATION, nanoseconds).build());
        idleUntil(() -> true);
    }

    private static void pressBack(MainActivity activity) {
        activity.getOnBackPressedDispatcher().onBackPressed();
    }

    @Test
    public void appStarts() {
        var activity = launch(false).get();
        assertNotNull(activity.getBridge().getPlugin("StartupTiming"));
        assertNotNull(activity.getBridge().getPlugin("AppPermissions"));
        assertEquals("https://localhost", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        assertTrue(activity.startupShellReady >= activity.startupActivityCreated && activity.startupActivityCreated > 0);
    }

    @Test
    public void snapshotGivesStartupStampsAndNoFramesWhenNotDebuggable() throws Exception {
        var activity = launch(false).get();
        reportFrame(activity, 62_500_000);
        var data = call(activity, "StartupTiming", "snapshot");
        long start = android.os.Process.getStartElapsedRealtime();
        // The snapshot reports each stamp as an offset from the process start time.
        assertEquals(activity.startupActivityCreated - start, data.getLong("activityCreatedMs"));
        assertEquals(activity.startupShellReady - start, data.getLong("nativeShellReadyMs"));
        assertTrue(data.getLong("snapshotAgeMs") >= data.getLong("nativeShellReadyMs"));
        assertFalse(data.has("slowFramesOver50Ms") || data.has("maxFrameMs") || activity.startupSlowFrames > 0);

        // A plain BridgeActivity that registers the plugin itself builds a new Bridge, so the
        // WebView package is installed again; there the snapshot fails with
        // STARTUP_TIMING_UNAVAILABLE.
        ShadowServiceWorkerController.install();
        var other = Robolectric.buildActivity(BridgeActivity.class);
        other.get().registerPlugin(StartupTimingPlugin.class);
        assertEquals("STARTUP_TIMING_UNAVAILABLE", call(other.setup().get(), "StartupTiming", "snapshot").getString("code"));
    }

    @Test
    public void debuggableBuildCountsSlowStartupFramesUntilThirtySecondsOrDestroy() throws Exception {
        MainActivity activity = launch(true).get();
        reportFrame(activity, 62_500_000);
        reportFrame(activity, 16_000_000);
        var data = call(activity, "StartupTiming", "snapshot");
        // Only the 62.5 ms frame exceeds 50 ms; the 16 ms frame is not counted but was seen when
        // picking the maximum.
        assertEquals(1, data.getInt("slowFramesOver50Ms"));
        assertEquals(62.5, data.getDouble("maxFrameMs"), 0);
        // Once 30 seconds pass on the main looper, a further 80 ms frame leaves the count at 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        reportFrame(activity, 80_000_000);
        assertEquals(1, activity.startupSlowFrames);

        // Destroying the activity before any frame arrives keeps its count at 0.
        activity = launch(true).destroy().get();
        reportFrame(activity, 80_000_000);
        assertEquals(0, activity.startupSlowFrames);
    }

    @Test
    public void backHidesTheKeyboardThenAsksTheWebLayerThenGoesBackOrFinishes() throws Exception {
        var activity = launch(false).get();
        var webView = shadowOf(activity.getBridge().getWebView());
        // Shows the keyboard to the input method and in the window's insets, as the system would.
        var keyboardService = activity.getSystemService(InputMethodManager.class);
        keyboardService.showSoftInput(activity.getBridge().getWebView(), 0);
        var insets = (InsetsController) activity.getWindow().getInsetsController();
        var state = new InsetsState(insets.getState(), true);
        var keyboard = state.getOrCreateSource(InsetsSource.ID_IME, WindowInsets.Type.ime()).setVisible(true);
        insets.onStateChanged(new InsetsState(state, true));
        idleUntil(() -> true);
        // With the keyboard visible, back only hides it and evaluates no JavaScript.
        pressBack(activity);
        idleUntil(() -> true);
        assertFalse(shadowOf(keyboardService).isSoftInputVisible());
        assertNull(webView.getLastEvaluatedJavascript());

        keyboard.setVisible(false);
        insets.onStateChanged(new InsetsState(state, true));
        idleUntil(() -> true);
        pressBack(activity);
        // With the keyboard hidden, back asks the web layer first.
        assertEquals("Boolean(window.ShopDismissal && window.ShopDismissal.back())", webView.getLastEvaluatedJavascript());
        var query = webView.getLastEvaluatedJavascriptCallback();
        pressBack(activity);
        // A second press while that query is pending starts no new evaluation.
        assertSame(query, webView.getLastEvaluatedJavascriptCallback());
        // A "true" answer means the web layer handled the press.
        query.onReceiveValue("true");
        webView.setCanGoBack(true);
        pressBack(activity);
        // On "false" with history available, the WebView goes back once and the activity stays
        // open.
        webView.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertFalse(activity.isFinishing());
        assertEquals(1, webView.getGoBackInvocations());
        webView.setCanGoBack(false);
        pressBack(activity);
        // On "false" with no history, the activity finishes.
        webView.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void appPermissionsChecksAndRequestsNotifications() throws Exception {
        var activity = launch(false).get();
        // Before any request, the notifications alias reports "prompt".
        assertEquals("prompt", call(activity, "AppPermissions", "checkPermissions").get("notifications"));
        post(activity, "AppPermissions", "requestPermissions", "{\"permissions\":[\"notifications\"]}");
        // The request runs on the bridge thread, so the test waits until the activity has recorded
        // a permission request.
        idleUntil(() -> shadowOf(activity).getLastRequestedPermission() != null);
        assertEquals(POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}
