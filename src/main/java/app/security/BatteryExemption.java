/*
 * Reports whether the host activity's package is exempt from battery optimizations, and fails
 * open: every path that cannot reach PowerManager answers true, so callers see false only when the
 * system positively reports the app as optimized.
 */
package app.security;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import com.adobe.fre.FREContext;

/** Battery optimization probe for the extension's activity.
 *
 */
public abstract class BatteryExemption {
    /**
     * True when the app is exempt from battery optimizations. Also true when this cannot be
     * determined: no context or activity, API below 23, no PowerManager, or the lookup throws.
     *
     */
    public static boolean isIgnoringBatteryOptimizations(FREContext ctx) {
        if (ctx == null) return true;
        Activity act = ctx.getActivity();
        if (act == null) return true;
        // PowerManager.isIgnoringBatteryOptimizations exists from API 23 (M), so older releases
        // return true before any lookup.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        try {
            Object svc = act.getSystemService(Context.POWER_SERVICE);
            PowerManager pm = (svc instanceof PowerManager) ? (PowerManager) svc : null;
            if (pm != null) return pm.isIgnoringBatteryOptimizations(act.getPackageName());
        } catch (Throwable ignored) {
        }
        return true;
    }

}
