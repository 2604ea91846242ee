/*
 * Hosts the Capacitor web shell and records startup timing for StartupTimingPlugin to read. It
 * also routes the back button through the keyboard, the web layer and then history. onCreate
 * stamps the time before and after the bridge is built. In debuggable builds it also tracks frame
 * durations on the main-thread handler until 30 seconds pass or the activity is destroyed,
 * whichever comes first.
 */
package com.solmefen.pro;

import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.FrameMetrics;
import android.view.Window;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    /**
     * This main-looper handler both delivers frame metrics and schedules the 30-second cutoff, so
     * onDestroy can cancel the pending stop with a single call.
     */
    private final Handler startupHandler = new Handler(Looper.getMainLooper());
    private Window.OnFrameMetricsAvailableListener startupFrameListener;
    /**
     * These fields are volatile because the plugin reads them from outside this class. The
     * timestamps are SystemClock.elapsedRealtime milliseconds.
     */
    volatile long startupActivityCreated;
    volatile long startupShellReady;
    volatile double startupMaxFrameMs;
    volatile int startupSlowFrames;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        startupActivityCreated = SystemClock.elapsedRealtime();
        // Plugins are registered before super.onCreate, which builds the bridge that picks them
        // up.
        registerPlugin(AppPermissionsPlugin.class);
        registerPlugin(StartupTimingPlugin.class);
        super.onCreate(savedInstanceState);
        startupShellReady = SystemClock.elapsedRealtime();
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            startupFrameListener = (window, metrics, dropped) -> {
                // TOTAL_DURATION is in nanoseconds. For example, 62_500_000 ns becomes 62.5 ms,
                // which raises the maximum and counts as a slow frame.
                double total = metrics.getMetric(FrameMetrics.TOTAL_DURATION) / 1_000_000d;
                startupMaxFrameMs = Math.max(startupMaxFrameMs, total);
                if (total > 50) startupSlowFrames++;
            };
            getWindow().addOnFrameMetricsAvailableListener(startupFrameListener, startupHandler);
            // Collection stops after 30 seconds so that only startup frames are counted.
            startupHandler.postDelayed(this::stopStartupFrames, 30_000);
        }
        // Back first hides the keyboard, then lets the web layer dismiss its own UI,
        // and only then navigates the web view history or finishes the activity.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            // Set while a JavaScript back query is pending, so repeated presses don't start
            // overlapping queries.
            private boolean waiting;

            @Override
            public void handleOnBackPressed() {
                if (waiting || bridge == null || bridge.getWebView() == null) return;
                WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(bridge.getWebView());
                if (insets != null && insets.isVisible(WindowInsetsCompat.Type.ime())) {
                    new WindowInsetsControllerCompat(getWindow(), bridge.getWebView()).hide(WindowInsetsCompat.Type.ime());
                    return;
                }
                waiting = true;
                bridge.getWebView().evaluateJavascript(
                    "Boolean(window.ShopDismissal && window.ShopDismissal.back())",
                    handled -> {
                        waiting = false;
                        // The callback receives the result as a JSON string, so "true" means the
                        // web layer dismissed its own UI. An activity that is already finishing or
                        // destroyed skips navigation.
                        if (isFinishing() || isDestroyed() || "true".equals(handled)) return;
                        if (bridge.getWebView().canGoBack()) bridge.getWebView().goBack();
                        else finish();
                    }
                );
            }
        });
    }

    private void stopStartupFrames() {
        // The null check lets this run from both the timer and onDestroy; whichever call comes
        // second does nothing.
        if (startupFrameListener == null) return;
        getWindow().removeOnFrameMetricsAvailableListener(startupFrameListener);
        startupFrameListener = null;
    }

    @Override
    public void onDestroy() {
        stopStartupFrames();
        // Drops the pending 30-second stop so it cannot run after the activity is destroyed.
        startupHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
