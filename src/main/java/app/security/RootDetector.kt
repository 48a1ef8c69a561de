/*
 * Checks the device for signs of root access and reports each kind of evidence as a
 * SecurityReason. detect runs a fixed sequence of probes: known binary paths, /system mount flags,
 * build tags, system properties, the process mount table, the SELinux enforce file and installed
 * packages. Each probe that matches appends one reason. The path lists are read only by detect,
 * while the companion helpers read /proc and system properties directly. Any exception stops the
 * sequence, and the reasons gathered so far are returned.
 */
package app.security

import android.content.Context
import android.os.Build
import com.veldeno.extensions.security.Detector
import com.veldeno.extensions.security.SecurityReason
import java.io.File

class RootDetector : Detector {

    override val name: String get() = "root"
    override val fast: Boolean get() = true

    private val suPaths = arrayOf(
        "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su",
        "/su/bin/su", "/data/local/su", "/data/local/bin/su",
        "/data/local/xbin/su", "/system/sd/xbin/su",
        "/system/bin/.ext/.su", "/system/usr/we-need-root/su-backup",
        "/system/xbin/mu", "/vendor/bin/su",
        "/system/etc/init.d/99SuperSUDaemon", "/dev/com.koushikdutta.superuser.daemon/",
    )

    private val magiskPaths = arrayOf(
        "/sbin/.magisk", "/sbin/magisk", "/cache/.disable_magisk",
        "/dev/.magisk.unblock", "/data/adb/magisk", "/data/adb/magisk.db",
        "/data/adb/modules", "/data/adb/post-fs-data.d", "/data/adb/service.d",
        "/init.magisk.rc", "/system/etc/init/magisk.rc", "/cache/magisk.log",
        "/data/magisk", "/data/magisk.img",
    )

    private val busyboxPaths = arrayOf(
        "/system/bin/busybox", "/system/xbin/busybox", "/sbin/busybox",
        "/data/local/xbin/busybox", "/data/local/bin/busybox",
    )

    private val rootPackages = arrayOf(
        "com.topjohnwu.magisk", "io.github.huskydg.magisk", "io.github.vvb2060.magisk",
        "eu.chainfire.supersu", "com.kingroot.kinguser", "com.kingo.root",
        "com.kingoapp.apk", "com.koushikdutta.superuser", "com.noshufou.android.su",
        "com.noshufou.android.su.elite", "com.thirdparty.superuser", "com.yellowes.su",
        "com.ramdroid.appquarantine", "com.zachspong.temprootremovejb",
        "me.weishu.kernelsu", "com.rmprestige.appopsx",
        "stericson.busybox", "stericson.busybox.donate",
    )

    /**
     * Each probe adds at most one reason, so the list never holds duplicates; because a throw
     * abandons the remaining probes, a failure in the property check means the mount, SELinux and
     * package checks never run.
     */
    override fun detect(context: Context?): List<SecurityReason> {
        val out = ArrayList<SecurityReason>(3)
        try {
            // Each loop stops at the first existing path, so several su binaries still yield
            // ROOT_SU_BINARY once.
            for (p in suPaths) if (FileUtils.fileExists(p)) { out += SecurityReason.ROOT_SU_BINARY; break }
            for (p in magiskPaths) if (FileUtils.fileExists(p)) { out += SecurityReason.ROOT_MAGISK; break }
            for (p in busyboxPaths) if (FileUtils.fileExists(p)) { out += SecurityReason.ROOT_BUSYBOX; break }
            if (isSystemWritable()) out += SecurityReason.ROOT_RW_SYSTEM

            // Build.TAGS may be null, and the safe call compared with true treats that as no
            // match.
            if (Build.TAGS?.contains("test-keys") == true) {
                out += SecurityReason.ROOT_TEST_KEYS
            }
            if (hasDangerousProps()) out += SecurityReason.ROOT_DANGEROUS_PROPS
            if (hasMagiskMounts()) out += SecurityReason.ROOT_BIND_MOUNT

            // SELinux enforce value 0 means SELinux is permissive.
            val selinuxEnforce = runCatching {
                // A missing or unreadable file, or a read error caught by runCatching, gives null
                // and adds nothing; trim lets a file reading "0\n" match.
                File("/sys/fs/selinux/enforce").takeIf { it.exists() && it.canRead() }?.readText()
            }.getOrNull()
            if (selinuxEnforce?.trim() == "0") out += SecurityReason.ROOT_SELINUX_PERMISSIVE

            if (rootPackages.any { PackageChecks.isPackageInstalled(context, it) }) {
                out += SecurityReason.ROOT_APP_PRESENT
            }
        } catch (_: Throwable) {
            // Return whatever was collected before the failure.
        }
        return out
    }

    companion object {
        private fun hasDangerousProps(): Boolean {
            val debuggable = SystemPropertyReader.getSystemProperty("ro.debuggable") == "1"
            val secure0 = SystemPropertyReader.getSystemProperty("ro.secure") == "0"
            val adbRoot = SystemPropertyReader.getSystemProperty("service.adb.root") == "1"
            val buildType = SystemPropertyReader.getSystemProperty("ro.build.type")
            val debugBuild = buildType == "userdebug" || buildType == "eng"
            val magiskProp = SystemPropertyReader.getSystemProperty("init.svc.magisk_pfs") == "running"
            // Any single property suffices, so ro.build.type of userdebug alone returns true.
            return debuggable || secure0 || adbRoot || debugBuild || magiskProp
        }

        private fun hasMagiskMounts(): Boolean {
            // Only the first 2000 lines are scanned, and a null result from the reader counts as
            // no match.
            val lines = FileUtils.readFirstLines("/proc/self/mountinfo", 2000) ?: return false
            for (line in lines) {
                if (line.contains("magisk", ignoreCase = true)) return true
                if (line.contains("KSU")) return true
                // In mountinfo the filesystem type follows the " - " separator, so this matches
                // tmpfs mounted at /sbin or /debug_ramdisk whose optional fields carry a master:
                // propagation tag.
                if (line.contains(" - tmpfs ") && (line.contains("/sbin") || line.contains("/debug_ramdisk"))) {
                    if (line.contains("master:")) return true
                }
            }
            return false
        }

        private fun isSystemWritable(): Boolean {
            val lines = FileUtils.readFirstLines("/proc/mounts", 2000) ?: return false
            for (line in lines) {
                // For "/dev/block/dm-0 /system ext4 rw,seclabel 0 0", parts[1] is /system and
                // parts[3] splits into rw and seclabel, so this returns true; ro,seclabel does
                // not, since only an exact rw token counts.
                val parts = line.split(' ')
                if (parts.size >= 4 && (parts[1] == "/system" || parts[1] == "/system_root")) {
                    if (parts[3].split(',').contains("rw")) return true
                }
            }
            return false
        }
    }
}
