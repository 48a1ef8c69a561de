package app.security

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Debug
import android.util.Log
import com.veldeno.extensions.security.Detector
import com.veldeno.extensions.security.SecurityReason
import java.io.File
import java.util.Locale

/**
 * Detects if a debugger is attached or device is debuggable.
 *
 * checks performed:
 * 1. Android SDK `Debug.isDebuggerConnected()` / `waitingForDebugger()`
 * 2. `/proc/self/status` `TracerPid` — anti-debug equivalent of IsDebuggerPresent (Win)
 * 3. `ApplicationInfo.FLAG_DEBUGGABLE` set at runtime
 * 4. JDWP daemon thread detection
 *
 * ## Anti-false-positive design
 * `TracerPid` may belong to legitimate OEM system daemons
 * (perfd, perfhintd, mpdecision, thermal-engine, system_server, …).
 * When the tracer's cmdline matches one of these, we treat it as benign and skip.
 *
 * If TracerPid > 0 and the tracer is NOT a known OEM daemon → real
 * tracer/debugger attached → BLOCK.
 */
class DebuggerDetector : Detector {
    override val name = "debugger"
    override val fast = true

    override fun detect(context: Context?): List<SecurityReason> {
        val reasons = ArrayList<SecurityReason>(2)
        try {
            if (Debug.isDebuggerConnected() || Debug.waitingForDebugger()) {
                reasons.add(SecurityReason.DEBUG_CONNECTED)
            }
            if (hasTracer()) reasons.add(SecurityReason.DEBUG_TRACER_PID)
            if (context != null &&
                (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
            ) {
                reasons.add(SecurityReason.DEBUG_DEBUGGABLE)
            }
            if (hasJdwpThread()) reasons.add(SecurityReason.DEBUG_JDWP_THREAD)
        } catch (_: Throwable) {
        }
        return reasons
    }

    private fun hasTracer(): Boolean {
        val status = try {
            val file = File("/proc/self/status")
            if (file.exists() && file.canRead()) file.readText() else null
        } catch (_: Throwable) {
            null
        } ?: return false
        val tracerPid = status.lineSequence()
            .firstOrNull { it.startsWith("TracerPid:") }
            ?.substringAfter(":")
            ?.trim()
            ?.toIntOrNull()
            ?: return false
        if (tracerPid <= 0) return false

        // Inspect the tracer's cmdline. Whitelist known OEM daemons.
        val cmdline = readCmdline(tracerPid)
        Log.i(
            "",
            "debugger: TracerPid=$tracerPid cmdline=$cmdline",
        )
        if (cmdline.isNullOrBlank()) return true
        val lower = cmdline.lowercase(Locale.ROOT)
        val isOemDaemon = oemDaemonNames.any { lower.contains(it) }
        if (isOemDaemon) {
            Log.i(
                "",
                "debugger: TracerPid=$tracerPid is whitelisted OEM daemon — skip",
            )
            return false
        }
        Log.w(
            "",
            "debugger: TracerPid=$tracerPid is UNKNOWN tracer — BLOCK",
        )
        return true
    }

    private fun readCmdline(pid: Int): String? = try {
        File("/proc/$pid/cmdline")
            .readBytes()
            .toString(Charsets.UTF_8)
            .replace('\u0000', ' ')
            .trim()
    } catch (_: Throwable) {
        null
    }

    /**
     * Substrings matched against the lowercased tracer cmdline.
     */
    private val oemDaemonNames = arrayOf(
        // Samsung game / perf / KNOX
        "com.samsung.android.game.gametools",
        "com.samsung.android.game.gamehome",
        "com.samsung.android.gamedriver",
        "gamedriver",
        "com.samsung.android.knox",
        "com.samsung.klmsagent",
        "com.samsung.android.sm",
        "com.samsung.android.bixby",
        // OnePlus / OPPO / Realme / Vivo / Xiaomi
        "com.oplus.gamespace",
        "com.nearme.gamecenter",
        "com.miui.securitycenter",
        "com.vivo.easyaccess",
        // Perf / power daemons
        "perfhintd",
        "perfd",
        "mpdecision",
        "thermal-engine",
        "system_server",
    )

    /** Scan threads via ThreadGroup walk — no `Thread.getAllStackTraces()` allocation. */
    private fun hasJdwpThread(): Boolean {
        return try {
            val root = Thread.currentThread().threadGroup ?: return false
            val arr = arrayOfNulls<Thread>(root.activeCount() + 16)
            val filled = root.enumerate(arr, /* recurse = */ true)
            for (i in 0 until filled) {
                val name = arr[i]?.name ?: continue
                if (name.equals("", true) ||
                    name.contains("Binder:JDWP", true) ||
                    name.contains("jdwp-handshake", true)
                ) return true
            }
            false
        } catch (_: Throwable) {
            false
        }
    }
}
