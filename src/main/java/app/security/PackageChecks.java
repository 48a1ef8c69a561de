/*
 * Wraps PackageManager lookups so callers get a plain boolean: a null context or any thrown error
 * becomes false, never an exception.
 */
package app.security;

import android.content.Context;
import android.content.pm.PackageManager;

/** Package manager probes that never throw.
 *
 */
public abstract class PackageChecks {
    /**
     * True when a package with this name is installed; false when it is not, when the context
     * is null, or when the lookup fails.
     */
    public static boolean isPackageInstalled(Context ctx, String pkg) {
        if (ctx == null) return false;
        try {
            // getPackageInfo with flags 0 serves only as an existence test: success means
            // installed, and NameNotFoundException means not installed.
            ctx.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException notFound) {
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Wraps {@link PackageManager#hasSystemFeature}; false when the context is null or the call
     * throws.
     */
    public static boolean hasSystemFeature(Context ctx, String feature) {
        if (ctx == null) return false;
        try {
            // Returns the system answer directly; any exception from the manager maps to false,
            // the same as an absent feature.
            return ctx.getPackageManager().hasSystemFeature(feature);
        } catch (Throwable ignored) {
            return false;
        }
    }

}
