/*
 * Decides whether the app runs inside an emulator, a virtual machine, a desktop Android layer or
 * an app-cloning container by testing build constants, file paths, system properties, installed
 * packages and text under /proc and /sys. detect calls the private checks in a fixed order and
 * adds one SecurityReason for each check that returns true, then adds two weaker hardware signals.
 * A single runCatching wraps the whole sequence, so an exception stops the remaining checks but
 * keeps the reasons found so far. getReasonName runs detect again and turns the first reason with
 * BLOCK severity into a short label. The class holds no state, so every call repeats every lookup.
 */
package com.veldeno.extensions.security

import android.app.Activity
import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import app.security.FileUtils
import app.security.PackageChecks
import app.security.SystemPropertyReader
import java.io.File
import java.util.Locale

class EmulatorDetector : Detector {
    override val name: String get() = "emulator"
    override val fast get() = false

    /**
     * Returns reasons in the same order as the calls below, and getReasonName relies on that
     * order. The context may be null: the safe calls in checkWsa, checkClonedApp and
     * checkBuildProps then skip their context lookups, while the Build, file and property checks
     * still run.
     */
    override fun detect(context: Context?): List<SecurityReason> {
        val reasons = mutableListOf<SecurityReason>()
        // Catches any Throwable, so detect does not throw from here. If, say, checkNox throws,
        // only the reasons added before it are returned and every later check is skipped.
        runCatching {
            if (checkWsa(context)) reasons.add(SecurityReason.EMU_WSA)
            if (checkArc(context)) reasons.add(SecurityReason.EMU_ARC)
            if (checkWaydroid()) reasons.add(SecurityReason.EMU_WAYDROID)
            if (checkGenymotion()) reasons.add(SecurityReason.EMU_GENYMOTION)
            if (checkBlueStacks(context)) reasons.add(SecurityReason.EMU_BLUESTACKS)
            if (checkNox(context)) reasons.add(SecurityReason.EMU_NOX)
            if (checkLdPlayer(context)) reasons.add(SecurityReason.EMU_LDPLAYER)
            if (checkMemu()) reasons.add(SecurityReason.EMU_MEMU)
            if (checkMuMu(context)) reasons.add(SecurityReason.EMU_MUMU)
            if (checkVmos(context)) reasons.add(SecurityReason.EMU_VMOS)
            if (checkQemuProps()) reasons.add(SecurityReason.EMU_ANDROID_STUDIO)
            if (checkGenericQemu()) reasons.add(SecurityReason.EMU_GENERIC_QEMU)
            if (checkHyperV()) reasons.add(SecurityReason.EMU_HYPERV)
            if (checkX86Host()) reasons.add(SecurityReason.EMU_X86_HOST)
            if (checkClonedApp(context)) reasons.add(SecurityReason.EMU_CLONED_APP)

            // Weak signals
            val fp = Build.FINGERPRINT
            // Any one of the six substring tests sets the reason. A fingerprint such as
            // "generic/sdk/..." matches through its prefix, and any fingerprint containing
            // "test-keys" matches regardless of its device.
            val model = Build.MODEL
            if (fp.startsWith("generic", true) || fp.startsWith("unknown", true) ||
                fp.contains("vbox", true) || fp.contains("test-keys", true) ||
                model.contains("google_sdk", true) || model.contains("Emulator", true)) {
                reasons.add(SecurityReason.HW_BUILD_FINGERPRINT)
            }
            // Unlike the checks above, this one adds points and only fires once the total reaches
            // a threshold.
            if (checkBuildProps(context)) reasons.add(SecurityReason.HW_BUILD_PROPS)
        }
        return reasons
    }

    /**
     * Returns on the first match. The Build string comparisons run first, then the package-manager
     * feature queries, then two file-existence tests.
     */
    private fun checkWsa(context: Context?): Boolean {
        if (Build.MANUFACTURER.equals("Microsoft Corporation", true)) return true
        if (Build.BRAND.equals("Windows", true)) return true
        if (Build.MODEL.contains("Subsystem for Android", true)) return true
        val hw = Build.HARDWARE
        if (hw.contains("windows", true)) return true
        if (hw.contains("subsystem", true)) return true
        if (Build.DEVICE.contains("windows", true)) return true
        if (Build.PRODUCT.contains("windows", true)) return true
        // With a null context the block yields null rather than false, so getOrDefault returns
        // null. Comparing with true treats both null and a caught exception as no match.
        if (runCatching { context?.packageManager?.hasSystemFeature("com.microsoft.windows.subsystem") }.getOrDefault(false) == true) return true
        if (runCatching { context?.packageManager?.hasSystemFeature("com.microsoft.windows.systemfeatures") }.getOrDefault(false) == true) return true
        if (runCatching { File("/system/bin/windows_subsystem_for_android").exists() }.getOrDefault(false)) return true
        if (runCatching { File("/sys/class/misc/wslg").exists() }.getOrDefault(false)) return true
        return false
    }

    /**
     * Succeeds when either feature is reported through PackageChecks or the library file exists; a
     * failed file test counts as absent.
     */
    private fun checkArc(context: Context?): Boolean {
        if (PackageChecks.hasSystemFeature(context, "org.chromium.arc")) return true
        if (PackageChecks.hasSystemFeature(context, "org.chromium.arc.device_management")) return true
        if (runCatching { File("/system/lib64/libarcdex.so").exists() }.getOrDefault(false)) return true
        return false
    }

    private fun checkWaydroid(): Boolean {
        if (Build.MANUFACTURER.contains("Waydroid", true)) return true
        if (Build.HARDWARE.contains("waydroid", true)) return true
        // Either path only allows the read to be tried. The verdict comes from the text of process
        // 1's cgroup file, so the binder device alone, with that file unreadable, does not return
        // true here.
        if (FileUtils.fileExists("/dev/binder-waydroid") || FileUtils.fileExists("/proc/1/cgroup")) {
            val cgroup = runCatching {
                val file = File("/proc/1/cgroup")
                // Gives null when the file is missing or unreadable, and runCatching turns read
                // errors into null as well.
                if (file.exists() && file.canRead()) file.readText(Charsets.UTF_8) else null
            }.getOrNull()
            if (cgroup != null) {
                // Case-insensitive, so a cgroup line like "0::/LXC/waydroid" matches both "lxc"
                // and "waydroid".
                if (cgroup.contains("lxc", true) || cgroup.contains("docker", true) || cgroup.contains("waydroid", true)) return true
            }
        }
        // Both properties are needed: gltransport must be non-empty and virtualcamera must contain
        // "waydroid".
        if (SystemPropertyReader.getSystemProperty("ro.boot.qemu.gltransport").isNotEmpty()) {
            if (SystemPropertyReader.getSystemProperty("ro.hardware.virtualcamera").contains("waydroid", true)) return true
        }
        return false
    }

    /**
     * Requires an exact manufacturer match, but only a substring for hardware and product. Any one
     * of the three device paths is enough.
     */
    private fun checkGenymotion(): Boolean {
        if (Build.MANUFACTURER.equals("Genymotion", true)) return true
        if (Build.HARDWARE.contains("vbox86", true)) return true
        if (Build.PRODUCT.contains("vbox86", true)) return true
        val vbox = arrayOf("/dev/vboxguest", "/dev/vboxuser", "/sys/class/misc/vboxguest")
        for (p in vbox) if (FileUtils.fileExists(p)) return true
        return false
    }

    /**
     * Order is Build strings, then marker files, then installed packages. The package queries go
     * through PackageChecks with the possibly null context and run only when nothing earlier
     * matched.
     */
    private fun checkBlueStacks(context: Context?): Boolean {
        if (Build.MANUFACTURER.contains("BlueStacks", true)) return true
        if (Build.MODEL.contains("BlueStacks", true)) return true
        if (Build.BOARD.contains("BlueStacks", true)) return true
        if (Build.FINGERPRINT.contains("bluestacks", true)) return true
        val paths = arrayOf(
            "/data/bluestacks.prop", "/system/bin/bstk", "/system/lib/libbstchannel.so",
            "/system/lib64/libbstchannel.so", "/mnt/prebundledapps/bluestacks.installer.apk",
            "/sdcard/windows/BstSharedFolder"
        )
        for (p in paths) if (FileUtils.fileExists(p)) return true
        val pkgs = arrayOf("com.bluestacks", "com.bluestacks.appmart", "com.bluestacks.bstfolder",
            "com.bluestacks.home", "com.bluestacks.settings")
        for (p in pkgs) if (PackageChecks.isPackageInstalled(context, p)) return true
        return false
    }

    /**
     * The hardware, product and board tests look for the three letters anywhere, ignoring case, so
     * a product value such as "equinox" also returns true.
     */
    private fun checkNox(context: Context?): Boolean {
        if (Build.HARDWARE.contains("nox", true)) return true
        if (Build.PRODUCT.contains("nox", true)) return true
        if (Build.BOARD.contains("nox", true)) return true
        val paths = arrayOf("/system/bin/nox-prop", "/system/bin/noxd",
            "/system/lib/libnoxspeedup.so", "/system/lib64/libnoxspeedup.so", "/dev/socket/noxapi")
        for (p in paths) if (FileUtils.fileExists(p)) return true
        val pkgs = arrayOf("com.bignox.app", "com.bignox.app.store.hd")
        for (p in pkgs) if (PackageChecks.isPackageInstalled(context, p)) return true
        return false
    }

    /**
     * Same three-stage order as checkBlueStacks: model, hardware and product strings, then files,
     * then the two packages.
     */
    private fun checkLdPlayer(context: Context?): Boolean {
        if (Build.MODEL.contains("LDPlayer", true)) return true
        if (Build.HARDWARE.contains("ldplayer", true)) return true
        if (Build.PRODUCT.contains("ldplayer", true)) return true
        val paths = arrayOf("/system/bin/ldinit", "/system/bin/androVM-prop",
            "/data/.bootanim.zip", "/dev/socket/ldnetwork",
            "/system/lib/libldutils.so", "/system/lib64/libldutils.so")
        for (p in paths) if (FileUtils.fileExists(p)) return true
        val pkgs = arrayOf("com.ldmnq.launcher3", "com.ldcloud.openapk")
        for (p in pkgs) if (PackageChecks.isPackageInstalled(context, p)) return true
        return false
    }

    /**
     * One short-circuit expression. The manufacturer is tested first, then any stops at the first
     * path whose existence test succeeds. It uses File directly, and a thrown exception counts as
     * missing.
     */
    private fun checkMemu(): Boolean {
        return Build.MANUFACTURER.contains("Microvirt", true) ||
                arrayOf("/system/bin/microvirt-prop", "/system/bin/microvirtd",
                    "/system/lib/libdroid4x.so", "/system/lib64/libdroid4x.so").any {
                    runCatching { File(it).exists() }.getOrDefault(false)
                }
    }

    /**
     * A "Netease" manufacturer or brand is enough on its own, even if no MuMu file or package is
     * present.
     */
    private fun checkMuMu(context: Context?): Boolean {
        if (Build.MANUFACTURER.contains("MuMu", true)) return true
        if (Build.MODEL.contains("MuMu", true)) return true
        if (Build.PRODUCT.contains("mumu", true)) return true
        if (Build.MANUFACTURER.contains("Netease", true)) return true
        if (Build.BRAND.contains("Netease", true)) return true
        val paths = arrayOf(
            "/system/bin/mumu-prop", "/system/bin/mumu_init", "/system/bin/nemud_init",
            "/system/etc/mumu_init.sh", "/data/mumu.prop", "/data/local/tmp/.mumu_marker",
            "/system/lib/libnemud_helper.so", "/system/lib64/libnemud_helper.so",
            "/system/lib/libnemud_hook.so", "/system/lib64/libnemud_hook.so",
            "/system/lib/libMumuMain.so", "/system/lib64/libMumuMain.so",
            "/dev/mumu_input", "/dev/mumu_video"
        )
        for (p in paths) if (FileUtils.fileExists(p)) return true
        val pkgs = arrayOf("com.netease.mumu.csp", "com.mumu.launcher", "com.mumu.store", "com.netease.mumu.pro")
        for (p in pkgs) if (PackageChecks.isPackageInstalled(context, p)) return true
        return false
    }

    /**
     * Build product or manufacturer substrings, then four marker files, then three packages; the
     * first hit wins.
     */
    private fun checkVmos(context: Context?): Boolean {
        if (Build.PRODUCT.contains("vmos", true)) return true
        if (Build.MANUFACTURER.contains("vmos", true)) return true
        val paths = arrayOf("/data/vmos.prop", "/system/lib/libvmos.so",
            "/system/lib64/libvmos.so", "/system/bin/vmos_initd")
        for (p in paths) if (FileUtils.fileExists(p)) return true
        val pkgs = arrayOf("com.vmos.app", "com.vmos.pro", "com.vmos.assistant")
        for (p in pkgs) if (PackageChecks.isPackageInstalled(context, p)) return true
        return false
    }

    /**
     * A true result is reported as EMU_ANDROID_STUDIO. The first block matches Build values such
     * as a product "sdk_gphone64_x86_64" or a model "Android SDK built for x86".
     */
    private fun checkQemuProps(): Boolean {
        val product = Build.PRODUCT
        if (product.startsWith("sdk_gphone", true) ||
            product.equals("google_sdk", true) ||
            product.contains("emulator", true) ||
            Build.MODEL.contains("Android SDK built for", true)) return true
        // Trimming lets a value such as "1\n" still equal "1".
        if (SystemPropertyReader.getSystemProperty("ro.kernel.qemu").trim() == "1") return true
        if (SystemPropertyReader.getSystemProperty("ro.boot.qemu").trim() == "1") return true
        if (SystemPropertyReader.getSystemProperty("init.svc.qemud").trim() == "running") return true
        // Any non-empty value counts, whatever it contains.
        if (SystemPropertyReader.getSystemProperty("qemu.sf.fake_camera").isNotEmpty()) return true
        // Both conditions must hold, compared exactly, without trimming and case-sensitively.
        if (SystemPropertyReader.getSystemProperty("ro.bootmode") == "unknown" &&
            SystemPropertyReader.getSystemProperty("ro.boot.hardware") == "goldfish") return true
        return false
    }

    /**
     * Tests Build.HARDWARE substrings, then device and library paths, then the ro.hardware
     * property against the same four substrings.
     */
    private fun checkGenericQemu(): Boolean {
        if (Build.HARDWARE.contains("goldfish", true)) return true
        if (Build.HARDWARE.contains("ranchu", true)) return true
        if (Build.HARDWARE.contains("qemu", true)) return true
        if (Build.HARDWARE.contains("cutf", true)) return true
        val qemuPaths = arrayOf("/dev/socket/qemud", "/dev/qemu_pipe",
            "/system/lib/libc_malloc_debug_qemu.so", "/sys/qemu_trace",
            "/system/bin/qemu-props", "/dev/socket/genyd", "/dev/socket/baseband_genyd")
        for (p in qemuPaths) if (FileUtils.fileExists(p)) return true
        val hwProp = SystemPropertyReader.getSystemProperty("ro.hardware")
        if (hwProp.contains("goldfish", true) || hwProp.contains("ranchu", true) ||
            hwProp.contains("qemu", true) || hwProp.contains("cutf", true)) return true
        return false
    }

    /**
     * Matches the DMI vendor against several hypervisor names, not only Microsoft, then the DMI
     * product name, then whether the vmbus device directory exists. A missing DMI file gives null
     * and skips its test.
     */
    private fun checkHyperV(): Boolean {
        val sysVendor = FileUtils.readFileText("/sys/class/dmi/id/sys_vendor")?.trim()
        // For example, a vendor of "innotek GmbH" matches through "innotek".
        if (sysVendor != null && (
            sysVendor.contains("Microsoft", true) ||
            sysVendor.contains("VMware", true) ||
            sysVendor.contains("VirtualBox", true) ||
            sysVendor.contains("Xen", true) ||
            sysVendor.contains("KVM", true) ||
            sysVendor.contains("QEMU", true) ||
            sysVendor.contains("innotek", true))) return true
        val productName = FileUtils.readFileText("/sys/class/dmi/id/product_name")?.trim()
        if (productName != null && (
            productName.contains("Virtual Machine", true) ||
            productName.contains("HVM domU", true) ||
            productName.contains("VirtualBox", true))) return true
        // The directory existing is enough, even if it is empty.
        if (FileUtils.fileExists("/sys/bus/vmbus/devices")) return true
        return false
    }

    /**
     * Any x86 vendor or model string in /proc/cpuinfo counts. If the file cannot be read, the
     * check returns false at once.
     */
    private fun checkX86Host(): Boolean {
        val cpuInfo = runCatching { File("/proc/cpuinfo").readText() }.getOrNull() ?: return false
        if (cpuInfo.contains("GenuineIntel", true)) return true
        if (cpuInfo.contains("AuthenticAMD", true)) return true
        if (cpuInfo.contains("Intel(R) Core", true)) return true
        if (cpuInfo.contains("Intel(R) Xeon", true)) return true
        // Case-insensitive, so "model name : intel(r) atom" matches.
        if (Regex("model name\\s*:\\s*.*Intel", RegexOption.IGNORE_CASE).containsMatchIn(cpuInfo)) return true
        // Unlike the substring tests above, this regex is case-sensitive.
        if (Regex("vendor_id\\s*:\\s*(GenuineIntel|AuthenticAMD)").containsMatchIn(cpuInfo)) return true
        // Lowercasing lets "Flags" lines match too. A line such as "flags : fpu vme ...
        // hypervisor" returns true, and a line starting with "flags" but lacking a colon is
        // skipped.
        for (line in cpuInfo.lineSequence()) {
            val lower = line.lowercase(Locale.ROOT)
            if (!lower.startsWith("flags")) continue
            if (!lower.contains(":")) continue
            if (lower.contains("hypervisor")) return true
        }
        return false
    }

    /**
     * The app's own package name is tested. For example, "com.example.twinview" contains "twin"
     * and returns true before the data directory is read. A null context returns false.
     */
    private fun checkClonedApp(context: Context?): Boolean {
        val pkg = context?.packageName ?: return false
        for (ind in arrayOf("parallel", "dualapp", "twin", "clone", "dualspace", "32va", "va.exposed")) {
            if (pkg.contains(ind, true)) return true
        }
        // Any exception while reading applicationInfo becomes null, which skips the path tests.
        val dataDir = runCatching { context?.applicationInfo?.dataDir }.getOrNull()
        if (dataDir != null) {
            // The first three segments are matched case-sensitively; "/parallel/" ignores case.
            if (dataDir.contains("/Plugin/", false)) return true
            if (dataDir.contains("/cloned/", false)) return true
            if (dataDir.contains("/virtual/", false)) return true
            if (dataDir.contains("/parallel/", true)) return true
        }
        return false
    }

    /**
     * Adds weighted points and returns true at 3 or more. A product "sdk_x86" scores 2 + 1 = 3 and
     * fires. A generic brand and device alone score 2 and need one operator-name hit to reach 3. A
     * Genymotion manufacturer alone scores 3.
     */
    private fun checkBuildProps(context: Context?): Boolean {
        var weak = 0
        if (Build.BRAND.startsWith("generic", true) && Build.DEVICE.startsWith("generic", true)) weak += 2
        val product = Build.PRODUCT
        if (product.contains("simulator", true)) weak += 2
        if (product.equals("sdk", true) || product.startsWith("sdk_", true)) weak += 2
        if (product.endsWith("_x86", true) || product.endsWith("_x86_64", true)) weak++
        if (Build.MANUFACTURER.equals("Genymotion", true)) weak += 3

        // A throw here keeps the points already counted and skips only the remaining operator
        // test.
        runCatching {
            // A null context or a non-TelephonyManager service gives null. Then String?.equals
            // compares null with "Android" and yields false, so no point is added.
            val tm = context?.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            if (tm?.networkOperatorName.equals("Android", true)) weak++
            if (tm?.simOperatorName.equals("Android", true)) weak++
        }
        return weak >= 3
    }

    /**
     * Runs the full detect again, with the activity as context, and takes the first BLOCK-severity
     * reason in detection order, so earlier checks such as EMU_WSA win over later ones.
     */
    fun getReasonName(activity: Activity): String {
        val emu = detect(activity).firstOrNull {
            it.severity == SecurityReason.Severity.BLOCK
        }
        return when (emu) {
            // Empty when nothing was detected or no detected reason has BLOCK severity.
            null -> ""
            SecurityReason.EMU_WSA -> "WSA"
            SecurityReason.EMU_ARC -> "ARC"
            SecurityReason.EMU_WAYDROID -> "WAYDROID"
            SecurityReason.EMU_GENYMOTION -> "GENYMOTION"
            SecurityReason.EMU_BLUESTACKS -> "BLUESTACKS"
            SecurityReason.EMU_NOX -> "NOX"
            SecurityReason.EMU_LDPLAYER -> "LDPLAYER"
            SecurityReason.EMU_MEMU -> "MEMU"
            SecurityReason.EMU_MUMU -> "MUMU"
            SecurityReason.EMU_VMOS -> "VMOS"
            SecurityReason.EMU_ANDROID_STUDIO -> "ANDROID_STUDIO"
            SecurityReason.EMU_HYPERV -> "HYPERV"
            SecurityReason.EMU_CLONED_APP -> "CLONED_APP"
            else -> "GENERIC_EMULATOR"
        }
    }
}
