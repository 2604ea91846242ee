/*
 * Gives JavaScript a snapshot of MainActivity's startup stamps, each turned into milliseconds
 * since the process started.
 */
package com.solmefen.pro;

import android.content.pm.ApplicationInfo;
import android.os.SystemClock;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "StartupTiming")
public class StartupTimingPlugin extends Plugin {
    @PluginMethod
    public void snapshot(PluginCall call) {
        // Rejects the call when the host activity is not MainActivity, since the timings live in
        // its fields.
        if (!(getActivity() instanceof MainActivity activity)) {
            call.reject("Native startup timing is unavailable.", "STARTUP_TIMING_UNAVAILABLE");
            return;
        }
        // Process start uses the same elapsedRealtime clock as the stamps, so each difference is
        // milliseconds since launch. max(0, …) turns the negative result from an unset stamp of 0
        // into 0.
        long start = android.os.Process.getStartElapsedRealtime();
        JSObject data = new JSObject();
        data.put("activityCreatedMs", Math.max(0, activity.startupActivityCreated - start));
        data.put("nativeShellReadyMs", Math.max(0, activity.startupShellReady - start));
        data.put("snapshotAgeMs", Math.max(0, SystemClock.elapsedRealtime() - start));
        // Frame statistics are reported only in debuggable builds, the only builds where
        // MainActivity collects them.
        if ((getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            data.put("slowFramesOver50Ms", activity.startupSlowFrames);
            data.put("maxFrameMs", activity.startupMaxFrameMs);
        }
        call.resolve(data);
    }
}
