/*
 * Looks for hook frameworks in the running process and on the device, and reports them as HOOK_*
 * reasons. detect tries to load known hook classes, checks library and module paths, scans the
 * current call stack, and walks the context's class loader chain. It then queries installed
 * manager packages and checks for substrate libraries or package. Several probes can each add
 * HOOK_XPOSED, so the list is deduplicated before return; a throw ends the probes early with what
 * was found.
 */
package app.security

import android.content.Context
import com.veldeno.extensions.security.Detector
import com.veldeno.extensions.security.SecurityReason
import java.io.File

class XposedDetector : Detector {

    override val name: String get() = "xposed"
    override val fast: Boolean get() = true

    private val hookClasses = arrayOf(
        "de.robv.android.xposed.XposedBridge",
        "de.robv.android.xposed.XposedHelpers",
        "de.robv.android.xposed.XC_MethodHook",
        "de.robv.android.xposed.XC_MethodReplacement",
        "de.robv.android.xposed.callbacks.XCallback",
        "org.lsposed.lspd.core.ApplicationServiceClient",
        "org.lsposed.lspd.nativebridge.NativeAPI",
    )

    private val hookLibraryPaths = arrayOf(
        "/system/lib/libxposed_art.so",
        "/system/lib64/libxposed_art.so",
        "/system/lib/libxposed_dalvik.so",
        "/system/framework/XposedBridge.jar",
        "/system/bin/app_process_xposed",
        "/system/bin/app_process32_xposed",
        "/data/adb/lspd",
        "/data/adb/modules/zygisk_lsposed",
        "/data/adb/modules/riru_lsposed",
        "/cache/recovery/openrecoveryscript",
    )

    private val hookManagerPackages = arrayOf(
        "de.robv.android.xposed.installer",
        "org.meowcat.edxposed.manager",
        "io.va.exposed",
        "io.va.exposed64",
        "com.solohsu.android.edxp.manager",
        "io.github.lsposed.manager",
        "org.lsposed.manager",
        "org.lsposed.lspatch",
        "com.posed.manager",
        "com.android.xposed.installer",
    )

    private val substrateLibraryPaths = arrayOf(
        "/data/data/com.saurik.substrate",
        "/system/lib/libsubstrate.so",
        "/system/lib64/libsubstrate.so",
        "/system/lib/libsubstrate-dvm.so",
    )

    override fun detect(context: Context?): List<SecurityReason> {
        val out = ArrayList<SecurityReason>(2)
        try {
            for (className in hookClasses) {
                // Any load failure skips to the next name; the first class that loads adds
                // HOOK_XPOSED and ends the loop.
                try { Class.forName(className) } catch (_: Throwable) { continue }
                out += SecurityReason.HOOK_XPOSED
                break
            }
            for (path in hookLibraryPaths) {
                // runCatching maps an error from exists to false, so one unreadable path does not
                // abort the remaining probes.
                if (runCatching { File(path).exists() }.getOrDefault(false)) {
                    out += SecurityReason.HOOK_XPOSED
                    break
                }
            }
            // Look for hook framework frames on the current call stack.
            if (hasHookStackFrame()) out += SecurityReason.HOOK_XPOSED
            // Walk the context class loader chain (at most 16 levels) looking
            // for class loaders whose class name carries a hook marker.
            if (context != null) {
                var cl: ClassLoader? = context.classLoader
                var depth = 0
                // The walk ends at the first match, at a loader whose parent is null, or after 16
                // loaders.
                walk@ while (cl != null && depth < 16) {
                    val n = cl.javaClass.name
                    if (classLoaderMarkers.any { n.contains(it, ignoreCase = true) }) {
                        out += SecurityReason.HOOK_CLASSLOADER
                        break@walk
                    }
                    cl = cl.parent
                    depth++
                }
            }
            // If the package query finds any manager, the reason is HOOK_LSPOSED when one of the
            // three packages below resolves, otherwise HOOK_XPOSED; with a null context the check
            // below yields false and HOOK_XPOSED is used.
            if (hookManagerPackages.any { PackageChecks.isPackageInstalled(context, it) }) {
                val isLsposed = arrayOf(
                    "io.github.lsposed.manager",
                    "org.lsposed.manager",
                    "org.lsposed.lspatch",
                ).any { pkg ->
                    context != null && try {
                        // getPackageInfo throws when the package is absent, which the catch maps
                        // to false.
                        context.packageManager.getPackageInfo(pkg, 0)
                        true
                    } catch (_: Throwable) {
                        false
                    }
                }
                out += if (isLsposed) SecurityReason.HOOK_LSPOSED else SecurityReason.HOOK_XPOSED
            }
            val substrate = substrateLibraryPaths.any { p ->
                runCatching { File(p).exists() }.getOrDefault(false)
            } || (context != null && try {
                context.packageManager.getPackageInfo("com.saurik.substrate", 0)
                true
            } catch (_: Throwable) {
                false
            })
            if (substrate) out += SecurityReason.HOOK_SUBSTRATE
        } catch (_: Throwable) {}
        // distinct keeps first occurrences in order, so three HOOK_XPOSED hits and one
        // HOOK_SUBSTRATE return as HOOK_XPOSED then HOOK_SUBSTRATE.
        return out.distinct()
    }

    companion object {

        private fun hasHookStackFrame(): Boolean {
            // The exception is never thrown; constructing it records the current thread's frames,
            // covering this method, detect and all callers above them, which are then matched by
            // class-name prefix.
            val frames = Exception("probe").stackTrace
            return frames.any { el ->
                val cls = el.className
                cls.startsWith("de.robv.android.xposed") ||
                    cls.startsWith("org.lsposed") ||
                    cls.startsWith("io.github.lsposed") ||
                    cls.startsWith("com.swift.sandhook") ||
                    cls.startsWith("me.weishu.epic")
            }
        }

        // Tokens that mark a class loader as injected by a hook framework;
        // matched case-insensitively against the class loader's class name.
        private val classLoaderMarkers = arrayOf(
            "LSP",
            "Xposed",
            "EdXposed",
            "XPatch",
            "LSPatch",
            "xpatchClassloader",
        )
    }
}
