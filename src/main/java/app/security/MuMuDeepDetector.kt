/*
 * Runs a fixed series of probes over network addresses, mounts, GPU driver properties and EGL
 * strings, process maps and command lines, input devices, thermal zones, sensors, display, codecs,
 * CPU frequencies and power supplies, each reduced to one boolean. detect calls the probes in a
 * set order through a local add helper, which logs each result and appends the paired
 * SecurityReason on a hit. The same reason can therefore appear twice, since HW_GPU_RENDERER_VM
 * and EMU_MUMU_PROP are each paired with two probes. Most probes return false when their file is
 * missing or unreadable or their call throws, so absent data does not flag. A Throwable escaping a
 * probe skips the remaining ones but keeps the reasons already collected, and dumpDeepDetails runs
 * last only to log raw values.
 */
package app.security

import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraManager
import android.media.MediaCodecList
import android.opengl.EGL14
import android.os.Build
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager
import com.veldeno.extensions.security.Detector
import com.veldeno.extensions.security.SecurityReason
import java.io.File
import java.util.Locale

/**
 * Deep hardware and system checks for MuMu and other emulators.
 */
internal class MuMuDeepDetector : Detector {

    override val name: String = "mumuDeep"
    override val fast: Boolean = false

    /**
     * context may be null; the probes that need it then report false instead of failing. The
     * returned list holds the hits in the order the checks run.
     */
    override fun detect(context: Context?): List<SecurityReason> {
        // The capacity of 3 is only the starting size; the list grows when more checks hit.
        val reasons = ArrayList<SecurityReason>(3)
        // Every check is logged under the same tag whether it hits or not, so the log shows the
        // full trace. Only a hit adds the reason.
        fun add(name: String, hit: Boolean, reason: SecurityReason) {
            Log.e("AcmeANE", "  mumuDeep[$name] = $hit")
            if (hit) reasons.add(reason)
        }
        try {
            add("macOUI", hasVmMacAddress(), SecurityReason.HW_MAC_VM_OUI)
            // A null result counts as no hit. Each line is tested against every shared-folder
            // token, ignoring case.
            val mountOut = FileUtils.readFirstLines("/proc/self/mountinfo", 8000)
            val mountHit = mountOut?.any { line -> mountFsTokens.any { line.contains(it, ignoreCase = true) } } ?: false
            add("mountVmFs", mountHit, SecurityReason.HW_MOUNT_VM_FS)
            add("gpuPropEgl", hasVmGpuDriverProp(), SecurityReason.HW_GPU_RENDERER_VM)
            // Looks for MuMu libraries mapped into this process.
            val mapsText: String? = try {
                val f = File("/proc/self/maps")
                if (f.exists() && f.canRead()) f.readText(Charsets.UTF_8) else null
            } catch (_: Throwable) { null }
            val mapsHit = mapsText != null && mumuMapLibs.any { mapsText.contains(it, ignoreCase = true) }
            add("nemudMaps", mapsHit, SecurityReason.EMU_MUMU_NEMUD_MAPS)
            add("inputDriver", hasInputDriverHit(), SecurityReason.HW_INPUT_VM_DRIVER)
            // A key counts when its value is non-empty, and the scan stops at the first such key.
            val propHit = mumuPropKeys.any { k -> SystemPropertyReader.getSystemProperty(k).isNotEmpty() }
            add("mumuProps", propHit, SecurityReason.EMU_MUMU_PROP)
            add("eth0", hasEthernetInterface(), SecurityReason.HW_ETH_PRIMARY)
            // This reuses the reason from gpuPropEgl, so when both hit the list carries
            // HW_GPU_RENDERER_VM twice.
            add("eglVendor", eglLooksEmulated(), SecurityReason.HW_GPU_RENDERER_VM)
            // This shares EMU_MUMU_PROP with mumuProps.
            add("nemuInit", hasNemuProcess(), SecurityReason.EMU_MUMU_PROP)
            add("thermalFew", hasFewThermalZones(), SecurityReason.HW_THERMAL_FEW)
            add("noWlan", hasNoWlan(context), SecurityReason.HW_NET_NO_WLAN)
            add("procVer", procVersionSuggestsVm(), SecurityReason.HW_PROC_VERSION_VM)
            add("cpuHw", isCpuHardwareGeneric(), SecurityReason.HW_CPUINFO_NO_HARDWARE)
            add("sensorVendor", hasSensorVendorAnomaly(context), SecurityReason.HW_SENSOR_GENERIC)
            add("displayDpi", isDisplayDpiVm(context), SecurityReason.HW_DISPLAY_DENSITY_VM)
            // This hits only when none of the four touch features is declared, plain touchscreen
            // included. A null context or a thrown exception gives false.
            add("multitouch", if (context != null) {
                val pm = context.packageManager
                try {
                    !(pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_JAZZHAND)
                        || pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT)
                        || pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH)
                        || pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN))
                } catch (_: Throwable) { false }
            } else false, SecurityReason.HW_MULTITOUCH_MISSING)
            add("noTouch", run {
                val procDevices: String? = try {
                    val f = File("/proc/bus/input/devices")
                    if (f.exists() && f.canRead()) f.readText(Charsets.UTF_8) else null
                } catch (_: Throwable) { null }
                // touchDriverNames are all lowercase, so they can be matched against the
                // lowercased dump directly. The check hits only when no name appears, and an
                // unreadable file gives false rather than a hit.
                procDevices?.lowercase()?.let { dump -> touchDriverNames.none { dump.contains(it) } } ?: false
            }, SecurityReason.HW_INPUT_NO_TOUCH)
            // This hits only when the camera service exists and reports zero camera ids. A missing
            // service or an exception gives false.
            add("noCam", if (context != null) {
                try {
                    val cam = context.getSystemService(Context.CAMERA_SERVICE) as? CameraManager
                    cam != null && cam.cameraIdList.isEmpty()
                } catch (_: Throwable) { false }
            } else false, SecurityReason.HW_NO_CAMERA)
            add("swCodec", isSoftwareCodecOnly(), SecurityReason.HW_SOFTWARE_CODEC_ONLY)
            add("cpuFreq", hasNoCpuFreqTable(), SecurityReason.HW_NO_CPU_FREQ_TABLE)
            add("batSysfs", isBatterySysfsAbsent(), SecurityReason.HW_BATTERY_SYSFS_ABSENT)
            // This runs after every check, so its logging never delays a result being added.
            dumpDeepDetails(context)
        } catch (e: Throwable) {
            Log.w("AcmeANE", "MuMuDeep.detect threw ${e.javaClass.simpleName}: ${e.message}")
        }
        return reasons
    }

    // Emulator input driver names looked for in /proc/bus/input/devices.
    private val inputDriverNames = arrayOf(
        "goldfish_events", "Nox Input", "nox_input", "MuMu Input", "mumu_input", "mumu_event",
        "qemu_input", "qemu_keyboard", "qemu_mouse", "vbox_kbd", "VBoxGuest", "ranchu", "ld_input",
        "ldplayer_input", "genymotion_input", "bluestacks_input", "bst_input", "memu_input"
    )

    // Touch controller names; a device list without any of them has no touchscreen.
    private val touchDriverNames = arrayOf(
        "synaptics", "goodix", "focaltech", "ft5x", "ft6x", "ft8x", "elan", "atmel", "novatek",
        "himax", "ilitek", "cyttsp", "raydium", "samsung_ts", "msm-", "touchscreen", "touch_panel", "ts_main",
        "qpnp_kpdpwr", "synaptics_dsx", "fts_ts", "sec_touchscreen", "sec_ts", "sec_touchkey", "sec_input",
        "s6sy761", "s6sy771", "s6sy791", "stm_ts", "stmfts", "melfas", "mms200", "mms300", "mms400", "mip4",
        "nvt-ts", "nt36", "nt38", "fp_navi", "wacom", "input_event", "gt9", "gt5", "gt1", "lge_touch",
        "huawei_touch", "xiaomi_touch", "oplus_touch", "oppo_touch", "tp_oplus", "mtk-tpd", "mediatek-tp",
        "tpd_setting", "qti-tp", "qcom_tp"
    )

    /**
     * Splits /proc/bus/input/devices into blocks and, skipping USB and Bluetooth devices,
     * looks for known emulator input driver names. Logs the matching token on a hit.
     */
    private fun hasInputDriverHit(): Boolean {
        // A missing or unreadable device list gives null, and the method returns false.
        val raw: String? = try {
            val f = File("/proc/bus/input/devices")
            if (!f.exists() || !f.canRead()) null else f.readText(Charsets.UTF_8)
        } catch (_: Throwable) { null }
        if (raw == null) return false
        // Records are split at blank lines and again before each I: and P: line. For a record "I:
        // Bus=0003 ...\nN: Name=...\nP: Phys=...\nS: ...\nU: Uniq=...", the Bus and Name lines
        // stay in one piece, while Phys, Sysfs and Uniq form the next piece.
        val blocks = raw.split("\n\n", "\nI:", "\nP:")
        for (block in blocks) {
            val lower = block.lowercase()
            // Skip USB and Bluetooth devices.
            if (lower.contains("bus=0003") || lower.contains("bus=0005")) continue
            // A piece is skipped when it has a uniq= field plus any colon and any dash anywhere in
            // its text.
            if (lower.contains("uniq=") && lower.contains(":") && lower.contains("-")) continue // MAC-like uniq
            for (tok in inputDriverNames) {
                // Each token is lowercased at comparison time, so "MuMu Input" matches "mumu
                // input".
                if (!lower.contains(tok.lowercase())) continue
                // The first matching token is logged, and it ends the whole scan.
                Log.e("AcmeANE", "  mumuDeep[inputDriver] HIT token=$tok")
                return true
            }
        }
        return false
    }

    // MAC address prefixes of virtual network adapters.
    private val ouiPrefixes = setOf(
        "02:15:b2", "02:15:B2",
        "08:00:27",
        "52:54:00",
        "00:15:5d", "00:15:5D",
        "00:50:56",
        "00:1c:42", "00:1C:42",
        "00:03:ff",
        "00:0c:29", "00:0C:29",
        "00:05:69",
        "00:1c:14", "00:1C:14"
    )

    /**
     * Walks every interface under /sys/class/net except lo and reads its address file. The
     * lowercased text is cut to its first 8 characters, for example "08:00:27:ab:cd:ef" becomes
     * "08:00:27", and compared with each lowercased prefix. Unreadable interfaces are skipped, and
     * any exception returns false.
     */
    private fun hasVmMacAddress(): Boolean {
        try {
            val root = File("/sys/class/net")
            val ifaces = root.listFiles() ?: return false
            for (iface in ifaces) {
                if (iface.name == "lo") continue
                val addrFile = File(iface, "address")
                if (!addrFile.exists() || !addrFile.canRead()) continue
                val mac = addrFile.readText().trim().lowercase()
                // An address shorter than 8 characters cannot hold a three-octet prefix, and this
                // check keeps substring from throwing.
                if (mac.length < 8) continue
                val prefix = mac.substring(0, 8)
                if (ouiPrefixes.any { it.lowercase() == prefix }) return true
            }
        } catch (_: Throwable) {}
        return false
    }

    // Host shared-folder filesystem types
    private val mountFsTokens = arrayOf(
        " 9p ", " virtiofs ", " vboxsf ", "type=9p", "type=virtiofs", "type=vboxsf"
    )

    /**
     * MuMu library names looked for in `/proc/self/maps`.
     */
    private val mumuMapLibs = arrayOf(
        "libnemud_", "libMumu", "nemud_helper", "mumu_init", "vnd_helper", "vnd_main",
        // MuMu GLES driver paths.
        "/vendor/lib64/egl/libGLES_Mumu", "/vendor/lib/egl/libGLES_Mumu"
    )

    // MuMu system properties; any non-empty value counts as a hit.
    private val mumuPropKeys = arrayOf(
        "ro.product.vbox.manufacturer",
        "ro.product.vbox.brand",
        "ro.boot.mumu.vmname",
        "ro.boot.mumu.version",
        "ro.kernel.mumu",
        "ro.nemud.app_session",
        "ro.nemud.player_session",
        "init.svc.mumud",
        "init.svc.mumu_setup",
        "init.svc.nemud",
        "persist.netease.mumu",
        "persist.mumu.enable",
        "ro.netease.machine_id"
    )

    /**
     * Checks the ro.hardware.egl and ro.hardware.vulkan driver names for software or host renderers.
     */
    private fun hasVmGpuDriverProp(): Boolean {
        // The value is lowercased with Locale.ROOT and trimmed, so "SwiftShader " compares as
        // "swiftshader". An empty value skips straight to the vulkan check.
        val eglDriver = SystemPropertyReader.getSystemProperty("ro.hardware.egl").lowercase(Locale.ROOT).trim()
        // Some names must match exactly and others as parts. For example, "host_gles" hits through
        // startsWith("host_"), while "angle_vk" misses because "angle" is only an exact match.
        if (eglDriver.isNotEmpty() && (
            eglDriver == "swiftshader" || eglDriver == "angle" ||
            eglDriver == "emulator" || eglDriver == "emulation" ||
            eglDriver == "host_egl" || eglDriver == "host" ||
            eglDriver == "translator" || eglDriver == "software" ||
            eglDriver.contains("swiftshader") || eglDriver.contains("emulator") ||
            eglDriver.contains("emulation") || eglDriver.startsWith("host_") ||
            eglDriver.endsWith("_translator")
        )) return true
        // `vulkan` also carries the driver implementation name (e.g. "swiftshader").
        val vulkan = SystemPropertyReader.getSystemProperty("ro.hardware.vulkan").lowercase(Locale.ROOT).trim()
        // An empty vulkan value never hits. Otherwise only the three exact names or any value
        // containing "swiftshader" count.
        return vulkan.isNotEmpty() && (
            vulkan == "swiftshader" || vulkan == "microsoft" ||
            vulkan == "basic" || vulkan.contains("swiftshader")
        )
    }

    /**
     * Checks the EGL vendor and version strings of the default display for VM names.
     */
    private fun eglLooksEmulated(): Boolean {
        return try {
            // The probe returns false when there is no default EGL display.
            val dpy = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
            if (dpy == EGL14.EGL_NO_DISPLAY) return false
            // ver receives the major version at index 0 and the minor at index 1. Only the success
            // of eglInitialize is used.
            val ver = IntArray(2)
            if (!EGL14.eglInitialize(dpy, ver, 0, ver, 1)) return false
            // A null query result becomes an empty string, and when both strings are empty the
            // probe gives no verdict.
            val vendor = EGL14.eglQueryString(dpy, EGL14.EGL_VENDOR)?.lowercase() ?: ""
            val version = EGL14.eglQueryString(dpy, EGL14.EGL_VERSION)?.lowercase() ?: ""
            if (vendor.isEmpty() && version.isEmpty()) return false
            // The vendor is checked for more names than the version string, which is checked only
            // for "mumu" and "nemud".
            vendor.contains("netease") || vendor.contains("mumu") || vendor.contains("nemud") ||
            vendor.contains("swiftshader") || vendor.contains("vmware") || vendor.contains("virtualbox") ||
            version.contains("mumu") || version.contains("nemud")
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * True when cpuinfo and Build.HARDWARE name no specific silicon and cpuinfo shows a generic ARM model.
     */
    private fun isCpuHardwareGeneric(): Boolean {
        val cpu = try {
            val f = File("/proc/cpuinfo")
            if (!f.exists() || !f.canRead()) null else f.readText(Charsets.UTF_8)
        } catch (_: Throwable) { null }
        // Unreadable cpuinfo returns false, so the remaining checks never run without data.
        if (cpu == null) return false
        // Explicit non-generic Hardware: line with actual silicon name → genuine Android.
        for (line in cpu.lineSequence()) {
            // Any Hardware line naming real silicon ends the probe with false. For example,
            // "Hardware : Qualcomm Technologies" qualifies, while values of three characters or
            // fewer, such as "sun", do not.
            if (line.startsWith("Hardware", ignoreCase = true) && line.contains(":")) {
                val value = line.substringAfter(":").trim()
                if (value.isNotEmpty() &&
                    !value.equals("Generic", ignoreCase = true) &&
                    value.length > 3) {
                    return false
                }
            }
        }
        // Fallback: Build.HARDWARE naming a specific silicon = real device.
        val hw = Build.HARDWARE
        // Any other Build.HARDWARE value, for example "ranchu", also returns false. So the cpuinfo
        // fallbacks below are reached only when it is empty, "Generic" or "unknown".
        if (hw.isNotEmpty() && !hw.equals("Generic", ignoreCase = true) && !hw.equals("unknown", ignoreCase = true)) {
            return false
        }
        // Cpuinfo with real silicon vocab anywhere → genuine.
        for (line in cpu.lineSequence()) {
            val lower = line.lowercase()
            // The vendor word list is rebuilt for each line. A single line mentioning any of these
            // words anywhere clears the device.
            if (listOf("qualcomm", "mediatek", "samsung", "exynos", "snapdragon", "kirin",
                       "hisilicon", "tensor", "dimensity", "helio", "unisoc", "spreadtrum")
                    .any { lower.contains(it) }) return false
        }
        // Only flag when we see explicit generic-ARM markers AND nothing real.
        for (line in cpu.lineSequence()) {
            // The probe flags only after all earlier clears fail and a model name or Processor
            // line mentions ARMv8 or Generic. A line such as "Processor : AArch64 Processor rev 4"
            // mentions neither, so it still returns false.
            if ((line.startsWith("model name", ignoreCase = true) ||
                 line.startsWith("Processor", ignoreCase = true)) &&
                (line.contains("ARMv8", ignoreCase = true) || line.contains("Generic", ignoreCase = true))) {
                return true
            }
        }
        return false
    }

    /**
     * Scans process command lines, then /proc/version, for NetEase emulator markers.
     */
    private fun hasNemuProcess(): Boolean {
        try {
            val procDir = File("/proc")
            // Only all-digit directory names are taken, which in /proc are process ids.
            val entries = procDir.listFiles { f -> f.isDirectory && f.name.all { it.isDigit() } } ?: emptyArray()
            for (entry in entries) {
                val cmdline = try {
                    // cmdline separates arguments with NUL bytes, which become spaces so the
                    // markers can be matched as plain text. A read failure skips that pid.
                    File(entry, "cmdline").readText(Charsets.UTF_8).replace('\u0000', ' ').trim().lowercase()
                } catch (_: Throwable) { continue }
                if (cmdline.isEmpty()) continue
                if (cmdline.contains("nemuinit") || cmdline.contains("nemud") ||
                    cmdline.contains("nemu_") || cmdline.contains("mumu_init") ||
                    cmdline.contains("netease.mumu")) {
                    // The first matching process is logged with its pid and command line, and it
                    // ends the scan.
                    Log.e("AcmeANE", "  mumuDeep[nemuScan] HIT pid=${entry.name} cmd=$cmdline")
                    return true
                }
            }
            // Falls back to the kernel version string.
            val v = try {
                val f = File("/proc/version")
                if (!f.exists() || !f.canRead()) null else f.readText(Charsets.UTF_8)
            } catch (_: Throwable) { null }
            // A missing or unreadable version file becomes an empty string, which can never hit.
            val lower = v?.lowercase() ?: ""
            val versionHit = lower.contains("nemu") || lower.contains("nemud") || lower.contains("netease")
            // The whole lowercased kernel version text is logged on every call that gets this far.
            Log.e("AcmeANE", "  mumuDeep[nemuVer] procVer=$lower hit=$versionHit")
            return versionHit
        } catch (_: Throwable) { return false }
    }

    /**
     * True when only one or two thermal zones exist.
     */
    private fun hasFewThermalZones(): Boolean {
        return try {
            val root = File("/sys/class/thermal")
            if (!root.exists() || !root.canRead()) return false
            val zones = root.listFiles { f -> f.name.startsWith("thermal_zone") } ?: return false
            // Only one or two zones hit. Zero zones returns false, and so do three or more, so a
            // device exposing thermal_zone0 and thermal_zone1 only is flagged.
            zones.size in 1..2
        } catch (_: Throwable) { false }
    }

    /**
     * True when an eth0 or eth1 interface exists.
     */
    private fun hasEthernetInterface(): Boolean {
        val netdev: String? = try {
            val f = File("/proc/net/dev")
            if (!f.exists() || !f.canRead()) null else f.readText(Charsets.UTF_8)
        } catch (_: Throwable) { null }
        try {
            // When /proc/net/dev cannot be read, interface directory names are used instead, and
            // an unlistable directory returns false.
            if (netdev == null) {
                // Fallback: /sys/class/net enumeration.
                val root = File("/sys/class/net")
                val entries = root.listFiles() ?: return false
                return entries.any { it.name == "eth0" || it.name == "eth1" }
            }
            for (line in netdev.lines()) {
                val trimmed = line.trimStart()
                // The name is the text before the first colon. For example, "  eth0: 1234 ..."
                // gives "eth0". Header lines have no colon, so their whole trimmed text is
                // compared and never equals an interface name.
                val name = trimmed.substringBefore(":").trim()
                if (name == "eth0" || name == "eth1") return true
            }
        } catch (_: Throwable) {}
        return false
    }

    /**
     * True for an mdpi/hdpi display on an x86 ABI with a common emulator resolution.
     */
    private fun isDisplayDpiVm(context: Context?): Boolean {
        if (context == null) return false
        return try {
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager ?: return false
            val metrics = DisplayMetrics()
            val display = wm.defaultDisplay
            display.getMetrics(metrics)
            // densityDpi must equal 160 (mdpi) or 240 (hdpi) exactly. Any other density returns
            // false before the ABI and size checks.
            val dpi = metrics.densityDpi
            val w = metrics.widthPixels
            val h = metrics.heightPixels
            if (dpi != DisplayMetrics.DENSITY_MEDIUM && dpi != DisplayMetrics.DENSITY_HIGH) return false
            // Requires an x86 ABI.
            val abis = Build.SUPPORTED_ABIS ?: return false
            // Any listed x86 or x86_64 ABI counts, not only the primary one.
            if (!abis.any { it.equals("x86", ignoreCase = true) || it.equals("x86_64", ignoreCase = true) }) return false
            // Resolution in a known emulator preset list (either orientation)
            (w == 1080 && h == 1920) || (w == 1920 && h == 1080) ||
                (w == 720 && h == 1280) || (w == 1280 && h == 720) ||
                (w == 800 && h == 1280) || (w == 1280 && h == 800) ||
                (w == 540 && h == 960)
        } catch (_: Throwable) { false }
    }

    /**
     * True when at least five sensors exist and every populated vendor name is a generic placeholder.
     */
    private fun hasSensorVendorAnomaly(context: Context?): Boolean {
        if (context == null) return false
        val sm = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager ?: return false
        val sensors = sm.getSensorList(Sensor.TYPE_ALL)
        // With fewer than five sensors the probe always returns false, however generic their
        // vendors are.
        if (sensors.size < 5) return false
        // Blank vendor names are dropped, and when every vendor is blank the probe returns false.
        val vendors = sensors.map { (it.vendor ?: "").trim() }.filter { it.isNotEmpty() }
        if (vendors.isEmpty()) return false
        // Every remaining vendor must equal a generic name, ignoring case. For example, ["AOSP",
        // "goldfish"] hits, but adding "Bosch" clears it. The empty entry in genericVendors is
        // never used here.
        return vendors.all { v -> genericVendors.any { it.isNotEmpty() && it.equals(v, ignoreCase = true) } }
    }

    /**
     * True when Wi-Fi is not a system feature and no interface carries a Wi-Fi name.
     */
    private fun hasNoWlan(context: Context?): Boolean {
        try {
            val prefixes = listOf("wlan", "wifi", "p2p", "ap0", "softap", "tiwlan", "eth_wifi")
            val pm = context?.packageManager
            // A declared Wi-Fi feature clears the device at once. A null context skips this test
            // and relies on interface names alone.
            if (pm != null && pm.hasSystemFeature(PackageManager.FEATURE_WIFI)) return false
            val procNet: String? = try {
                val f = File("/proc/net/dev")
                if (!f.exists() || !f.canRead()) null else f.readText(Charsets.UTF_8)
            } catch (_: Throwable) { null }
            if (procNet != null) {
                val names = procNet.lines().map { it.trimStart().substringBefore(":").trim() }.filter { it.isNotEmpty() }
                if (names.isNotEmpty()) {
                    // The probe hits when no interface name starts with a Wi-Fi prefix, ignoring
                    // case. For example, names "lo" and "eth0" give true.
                    return !names.any { n -> prefixes.any { p -> n.startsWith(p, ignoreCase = true) } }
                }
                // A readable /proc/net/dev that yields no names at all counts as a hit.
                return true
            }
            // Fallback: /sys/class/net enumeration.
            val entries = File("/sys/class/net").listFiles() ?: return false
            // An empty or unlistable /sys/class/net returns false rather than a hit.
            if (entries.isEmpty()) return false
            return !entries.any { f -> prefixes.any { f.name.startsWith(it, ignoreCase = true) } }
        } catch (_: Throwable) { return false }
    }

    /**
     * True when cpu0 lists fewer than two scaling frequencies.
     */
    private fun hasNoCpuFreqTable(): Boolean {
        return try {
            val f = File("/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_frequencies")
            // A missing frequency file returns false, so a kernel without cpufreq is not flagged
            // by this probe.
            if (!f.exists() || !f.canRead()) return false
            val raw = f.readText().trim()
            val entries = raw.split(Regex("\\s+")).filter { it.isNotBlank() }
            // Zero or one listed frequency hits. For example, "1800000" alone gives true, while
            // "300000 1800000" gives false.
            entries.size < 2
        } catch (_: Throwable) { false }
    }

    /**
     * Walks /sys/class/power_supply; any battery- or charger-like entry returns false.
     */
    private fun isBatterySysfsAbsent(): Boolean {
        return try {
            val root = File("/sys/class/power_supply")
            // A missing or unreadable power_supply directory returns false.
            if (!root.exists() || !root.canRead()) return false
            val entries = root.listFiles()
            if (entries == null) return false
            for (bat in entries) {
                val name = bat.name.lowercase()
                // Names are matched as substrings, so short tokens such as "ac", "usb" and "bat"
                // clear the device for many entry names.
                val known = listOf("bat", "bms", "fuel", "gauge", "mtk", "max17", "max77",
                                   "smb", "charger", "usb", "ac", "pmic", "pm8", "samsung",
                                   "sec_", "qcom", "qti", "oplus", "oppo", "xiaomi", "huawei",
                                   "hl70", "hl71", "bq25", "bq27", "sm5", "rt95", "pca9", "ds27")
                if (known.any { name.contains(it) }) return false
                // Names starting with "s2m" also count.
                if (name.startsWith("s2m") || name.startsWith("s2mu") || name.startsWith("s2mp")) return false
                // Otherwise check the entry's type file.
                val typeFile = File(bat, "type")
                // When the name does not clear the device, a type of Battery, Mains, USB, Wireless
                // or UPS does, ignoring case.
                if (typeFile.exists() && typeFile.canRead()) {
                    val t = typeFile.readText().trim()
                    if (t.equals("Battery", true) || t.equals("Mains", true) ||
                        t.equals("USB", true) || t.equals("Wireless", true) ||
                        t.equals("UPS", true)) return false
                }
            }
            // True is reached only when no entry cleared the device. An empty directory also gives
            // true, because the loop never runs.
            true
        } catch (_: Throwable) { false }
    }

    /**
     * True when no decoder name carries a vendor hardware prefix.
     */
    private fun isSoftwareCodecOnly(): Boolean {
        return try {
            // Only decoders are considered, drawn from the full codec list.
            val list = MediaCodecList(MediaCodecList.ALL_CODECS)
            val decoders = list.codecInfos.filter { !it.isEncoder }
            // A decoder counts as hardware when it is not an AOSP software codec and either
            // carries a listed vendor prefix or is any other c2 component. For example,
            // "c2.goldfish.h264.decoder" counts, while "omx.ffmpeg.h264" does not.
            val hw = decoders.any { dec ->
                val nm = dec.name.lowercase()
                // AOSP software codecs never count
                !(nm.startsWith("c2.android.") || nm.startsWith("omx.google.")) && (
                    // Vendor H/W prefixes
                    nm.startsWith("c2.qti") || nm.startsWith("c2.mtk") || nm.startsWith("c2.exynos") ||
                    nm.startsWith("c2.sec.") || nm.startsWith("c2.oplus") || nm.startsWith("c2.oppo") ||
                    nm.startsWith("c2.dolby") ||
                    nm.startsWith("omx.qcom") || nm.startsWith("omx.exynos") || nm.startsWith("omx.mtk") ||
                    nm.startsWith("omx.hisi") || nm.startsWith("omx.img") || nm.startsWith("omx.rk") ||
                    nm.startsWith("omx.sprd") || nm.startsWith("omx.ms") ||
                    // Any other non-AOSP Codec2 component
                    (nm.startsWith("c2.") && !nm.startsWith("c2.android."))
                )
            }
            // The probe is true when no decoder qualifies, which includes an empty decoder list. A
            // MediaCodecList failure gives false.
            !hw
        } catch (_: Throwable) { false }
    }

    /**
     * True when /proc/version names a known emulator or VM.
     */
    private fun procVersionSuggestsVm(): Boolean {
        // A missing or unreadable version file returns false before any matching.
        val v = try {
            val f = File("/proc/version")
            if (!f.exists() || !f.canRead()) null else f.readText(Charsets.UTF_8)
        } catch (_: Throwable) { null } ?: return false
        val lower = v.lowercase()
        // All names are matched as substrings of the lowercased text. WSL counts only when
        // "microsoft" and "wsl" both appear.
        return lower.contains("mumu") || lower.contains("nemud") || lower.contains("netease") ||
               lower.contains("bluestacks") || lower.contains("ldplayer") ||
               lower.contains("genymotion") || lower.contains("microvirt") ||
               lower.contains("anbox") || lower.contains("waydroid") ||
               lower.contains("qemu") || lower.contains("virtualbox") ||
               lower.contains("vbox") || lower.contains("vmware") ||
               (lower.contains("microsoft") && lower.contains("wsl"))
    }

    /**
     * Sensor vendor names treated as generic placeholders.
     */
    private val genericVendors = setOf("", "Goldfish", "AOSP", "Unknown", "Android", "Emulator", "Generic")

    /**
     * Gathers raw values behind several probes and logs them as seven detail lines. Each value
     * falls back to a marker such as "null", "err" or -1 on failure. When the network block
     * throws, the method returns without logging anything.
     */
    private fun dumpDeepDetails(context: Context?) {
        // Logs raw values behind several of the signals above.
        val procVer: String = run {
            val v = try {
                val f = File("/proc/version")
                if (!f.exists() || !f.canRead()) null else f.readText(Charsets.UTF_8)
            } catch (_: Throwable) { null }
            // Only the first 120 characters of the kernel version are kept.
            v?.take(120) ?: "null"
        }
        // The strings are queried without calling eglInitialize here. Errors become "err:"
        // followed by the message.
        val egl = runCatching {
            val dpy = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
            if (dpy == EGL14.EGL_NO_DISPLAY) "NO_DISPLAY"
            else {
                val vendor = EGL14.eglQueryString(dpy, EGL14.EGL_VENDOR) ?: "?"
                val version = EGL14.eglQueryString(dpy, EGL14.EGL_VERSION) ?: "?"
                "$vendor | $version"
            }
        }.getOrElse { "err:${it.message}" }
        val nets = try {
            val raw: String? = try {
                val f = File("/proc/net/dev")
                if (!f.exists() || !f.canRead()) null else f.readText(Charsets.UTF_8)
            } catch (_: Throwable) { null }
            // Interface names are taken as the text before each line's colon, joined with commas,
            // or "null" when the file is unreadable.
            raw?.lines()?.map { it.trimStart().substringBefore(":").trim() }?.filter { it.isNotBlank() && it != "Inter-|" && it != "face" }?.joinToString(",") ?: "null"
        } catch (_: Throwable) { return }
        val thermal = try {
            // -1 marks a thermal directory that could not be listed.
            File("/sys/class/thermal").listFiles { f -> f.name.startsWith("thermal_zone") }?.size ?: -1
        } catch (_: Throwable) { -1 }
        val sensorVendors = try {
            val sm = context?.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
            // Only the first five sensor vendors are logged, and a null context gives "null".
            sm?.getSensorList(Sensor.TYPE_ALL)?.take(5)?.map { it.vendor ?: "" }?.joinToString(",") ?: "null"
        } catch (_: Throwable) { "err" }
        val codecNames = try {
            // Only the first six decoder names are logged.
            MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos.filter { !it.isEncoder }.take(6).joinToString(",") { it.name }
        } catch (_: Throwable) { "err" }
        val cmd1 = try {
            val raw = try {
                val f = File("/proc/1/cmdline")
                if (!f.exists() || !f.canRead()) null else f.readText(Charsets.UTF_8)
            } catch (_: Throwable) { null }
            // The command line of process 1 has NUL separators turned into spaces and is cut to 60
            // characters.
            raw?.replace('\u0000', ' ')?.trim()?.take(60) ?: "null"
        } catch (_: Throwable) { "null" }
        Log.e("AcmeANE", "  mumuDeep[detail] egl=$egl")
        Log.e("AcmeANE", "  mumuDeep[detail] procVer=$procVer")
        Log.e("AcmeANE", "  mumuDeep[detail] netIfaces=$nets")
        Log.e("AcmeANE", "  mumuDeep[detail] thermalZones=$thermal")
        Log.e("AcmeANE", "  mumuDeep[detail] sensorVendors(5)=$sensorVendors")
        Log.e("AcmeANE", "  mumuDeep[detail] decoders(6)=$codecNames")
        Log.e("AcmeANE", "  mumuDeep[detail] proc1cmdline=$cmd1")
    }
}
