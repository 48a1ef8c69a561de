/*
 * Checks whether the running app looks repackaged or installed outside expected channels by
 * comparing its package name, recorded installer and APK source directory against fixed
 * expectations. detect needs a Context and returns an empty list without one. Each check adds at
 * most one reason, and a throw ends the checks with what was found so far.
 */
package app.security

import android.content.Context
import android.os.Build
import com.veldeno.extensions.security.Detector
import com.veldeno.extensions.security.SecurityReason

class TamperDetector : Detector {

    override val name: String get() = "tamper"
    override val fast: Boolean get() = true

    companion object {
        // Installers treated as trusted; any other known installer is flagged.
        private val installerPackages = arrayOf(
            "com.android.vending",                 // Google Play
            "com.google.android.feedback",
            "com.android.packageinstaller",
            "com.google.android.packageinstaller",
            "com.sec.android.app.samsungapps",     // Samsung store
            "com.samsung.android.app.samsungapps",
            "com.xiaomi.market",                   // Xiaomi / MIUI
            "com.heytap.market",                   // OPPO
            "com.oppo.market",
            "com.bbk.appstore",                    // vivo
            "com.vivo.appstore",
            "com.huawei.appmarket",                // Huawei
            "com.amazon.venezia",                  // Amazon
        )
    }

    override fun detect(context: Context?): List<SecurityReason> {
        if (context == null) return emptyList()
        val out = ArrayList<SecurityReason>(3)
        try {
            // TAMPER_PACKAGE_NAME is added whenever the package name is non-null and differs from
            // this literal.
            if (context.packageName != null && context.packageName != "com.example.app") {
                out += SecurityReason.TAMPER_PACKAGE_NAME
            }

            val pm = context.packageManager
            val installer = try {
                // API 30 and above use getInstallSourceInfo, older releases the deprecated call;
                // any exception from either becomes a null installer.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val info = pm.getInstallSourceInfo(context.packageName)
                    info.installingPackageName
                } else {
                    @Suppress("DEPRECATION")
                    pm.getInstallerPackageName(context.packageName)
                }
            } catch (_: Throwable) { null }

            // A null installer adds nothing; a named one is flagged only if no list entry matches
            // it ignoring case.
            if (installer != null && installerPackages.none { it.equals(installer, ignoreCase = true) }) {
                out += SecurityReason.TAMPER_INSTALLER
            }

            val sourceDir = context.applicationInfo.sourceDir
            if (sourceDir != null) {
                // /data/app/~~abc/pkg-1/base.apk passes and a path under /mnt/expand/ is flagged;
                // /system_ext/ accepts anything beneath it.
                val legit = sourceDir.startsWith("/data/app/") ||
                    sourceDir.startsWith("/system/app/") ||
                    sourceDir.startsWith("/system_ext/") ||
                    sourceDir.startsWith("/product/app/") ||
                    sourceDir.startsWith("/vendor/app/")
                if (!legit) out += SecurityReason.TAMPER_APK_PATH
            }
        } catch (_: Throwable) {}
        return out
    }
}
