/*
 * Looks for signs of Frida using several probes in sequence: known file paths, with a `/proc`
 * cmdline scan only when no file is found; library names in `/proc/self/maps`; local TCP ports
 * parsed from `/proc/net/tcp` and `tcp6`, with direct connects as a fallback; and a DBus-style
 * handshake sent to each listed port. `listOpenPorts` is shared by the port check and the DBus
 * probe, and each one parses the files again on its own. Any exception in the first group of
 * probes returns early, so the DBus probe runs only after they finish cleanly. Each reason is
 * added at most once.
 */
package app.security

import android.content.Context
import com.veldeno.extensions.security.Detector
import com.veldeno.extensions.security.SecurityReason
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Detects Frida instrumentation framework.
 * Checks: filesystem traces, /proc/self/maps frida-agent, open ports,
 * known frida-server process names.
 */
class FridaDetector : Detector {
    override val name = "frida"
    override val fast = true

    /**
     * A path only has to exist for a hit; its contents are never read.
     */
    private val fridaFilePaths =
        arrayOf(
            "/data/local/tmp/frida-server",
            "/data/local/tmp/re.frida.server",
            "/data/local/tmp/fs",
            "/data/local/tmp/frs",
            "/data/local/tmp/frida-gadget.so",
            "/system/lib/libfrida-gadget.so",
            "/system/lib64/libfrida-gadget.so",
            "/sdcard/Android/data/re.frida.server",
            "/data/local/tmp/.frida",
        )

    /**
     * Each name is matched as a case-insensitive substring against the whole maps text, so it
     * counts anywhere in any mapped path.
     */
    private val fridaLibraryNames =
        arrayOf(
            "frida-agent",
            "frida-gadget",
            "libfrida",
            "libfrida-agent",
            "gmain",
            "gdbus",
            "gum-events",
            "_frida_init",
            "linjector",
            "re.frida.server",
        )

    override fun detect(context: Context?): List<SecurityReason> {
        val reasons = ArrayList<SecurityReason>(3)
        try {
            // File
            val fileHit = fridaFilePaths.any {
                // Each `exists()` call has its own try, so an exception on one path counts as a
                // miss and `any` goes on to the remaining paths.
                try {
                    File(it).exists()
                } catch (_: Throwable) {
                    false
                }
            }
            // Both branches add the same reason, so the slower process scan runs only when no file
            // matched.
            if (fileHit) {
                reasons.add(SecurityReason.HOOK_FRIDA_PROCESS)
            } else if (hasFridaProcess()) {
                reasons.add(SecurityReason.HOOK_FRIDA_PROCESS)
            }

            // Memory map
            val maps = try {
                // When the file is missing or unreadable, `maps` stays null and the library check
                // is skipped.
                val file = File("/proc/self/maps")
                if (file.exists() && file.canRead()) file.readText() else null
            } catch (_: Throwable) {
                null
            }
            if (maps != null && fridaLibraryNames.any { maps.contains(it, ignoreCase = true) }) {
                reasons.add(SecurityReason.HOOK_FRIDA_LIBRARY)
            }

            // Port — /proc/net/tcp 포트 중 10000 이상이 있으면 HIT
            val ports = listOpenPorts()
            // A null list means no port could be parsed, and that counts as no hit. For example, a
            // listed port 8080 does not hit, so control falls through to the direct connects.
            val portHit =
                ports != null && ports.any { p -> p in 10_000..65_535 }
            if (portHit) {
                reasons.add(SecurityReason.HOOK_FRIDA_PORT)
            } else {
                // Direct connect fallback (80ms timeout per port)
                val direct =
                    intArrayOf(27042, 27047, 27052).any { port ->
                        try {
                            // `use` closes the socket on every path. A refused or timed-out
                            // connect throws and gives false, so three timeouts cost about 240 ms
                            // in all.
                            Socket().use { s ->
                                s.connect(InetSocketAddress("", port), 80)
                                true
                            }
                        } catch (_: Throwable) {
                            false
                        }
                    }
                if (direct) reasons.add(SecurityReason.HOOK_FRIDA_PORT)
            }
        } catch (_: Throwable) {
            // An exception reaching this point returns whatever has been collected so far and
            // skips the DBus probe.
            return reasons
        }

        // DBus
        try {
            // This has its own try, so a failure during the probe keeps the reasons already found.
            if (hasFridaDbusService()) reasons.add(SecurityReason.HOOK_FRIDA_DBUS)
        } catch (_: Throwable) {
        }
        return reasons
    }

    /**
     * /proc/net/tcp 의 포트 (>= 1024) 에 NUL byte + "AUTH\r\n" (DBus SASL handshake) 를 보내고,
     * 응답에 REJECTED / EXTERNAL / DBus / GUID 가 포함되면 FRIDA DBus 서버로 판단.
     * 작은 (< 1024) system port 는 skip 하여 오탐 최소화.
     * 시간초과 / connect fail 만 만나면 정상 pass.
     */
    private fun hasFridaDbusService(): Boolean {
        val ports = listOpenPorts() ?: return false
        for (port in ports) {
            if (port < 1024) continue
            val isFrida =
                try {
                    // Ports are probed one after another, each with a 200 ms connect and 200 ms
                    // read timeout, and the loop stops at the first matching reply.
                    Socket().use { socket ->
                        socket.soTimeout = 200
                        socket.connect(InetSocketAddress("", port), 200)
                        val out = socket.getOutputStream()
                        // SASL auth — DBus server 가 첫 메시지로
                        // 기대하는 \u0000... 패턴. 평범한 HTTP/SMTP 등은 다른 응답.
                        out.write(byteArrayOf(0))
                        out.write("AUTH\r\n".toByteArray())
                        out.flush()
                        val input = socket.getInputStream()
                        val buf = ByteArray(64)
                        // This is a single read of at most 64 bytes, so only the first chunk of
                        // the reply is checked. A value of -1 (end of stream) or 0 counts as no
                        // match.
                        val n = input.read(buf)
                        if (n <= 0) false else {
                            val resp = String(buf, 0, n)
                            // REJECTED/EXTERNAL/DBus/GUID 응답 패턴 매칭
                            resp.contains("REJECTED", ignoreCase = true) ||
                                resp.contains("EXTERNAL", ignoreCase = true) ||
                                resp.contains("DBus", ignoreCase = true) ||
                                resp.contains("GUID", ignoreCase = true)
                        }
                    }
                } catch (_: Throwable) {
                    false
                }
            if (isFrida) return true
        }
        return false
    }

    /** /proc/net/tcp, tcp6 파싱해서 포트들 반환. 없으면 null. */
    private fun listOpenPorts(): IntArray? {
        val result = ArrayList<Int>(8)
        for (path in arrayOf("/proc/net/tcp", "/proc/net/tcp6")) {
            val content = try {
                val file = File(path)
                if (file.exists() && file.canRead()) file.readText() else null
            } catch (_: Throwable) {
                null
            } ?: continue
            // `drop(1)` skips the column header line.
            content.lineSequence().drop(1).forEach { line ->
                val cols = line.trim().split(Regex(""))
                if (cols.size < 4 || cols[3] != "") return@forEach
                val local = cols[1].split(*charArrayOf())
                if (local.size != 2) return@forEach
                // local address 필터
                val address = local[0]
                if (address != "" && address != "00000000" &&
                    !address.endsWith("00000000000000000000000000000000") &&
                    !address.endsWith("")
                ) return@forEach
                // The port field is hexadecimal. For example, "1F90" becomes 8080, and a field
                // that is not valid hex skips the line.
                val port = local[1].toIntOrNull(16) ?: return@forEach
                result.add(port)
            }
        }
        // An empty result is turned into null, which both callers treat as "no ports".
        return if (result.isEmpty()) null else result.toIntArray()
    }

    private fun hasFridaProcess(): Boolean {
        try {
            val procDir = File("/proc")
            // Only numeric directory names, which are process IDs, are inspected.
            procDir.listFiles()?.forEach { f ->
                if (f.name.toIntOrNull() == null) return@forEach
                val cmdline = try {
                    val file = File("/proc/${f.name}/cmdline")
                    if (file.exists() && file.canRead()) file.readText() else null
                } catch (_: Throwable) {
                    null
                } ?: return@forEach
                if (cmdline.contains("frida", ignoreCase = true) ||
                    cmdline.contains("gadget", ignoreCase = true) &&
                    cmdline.contains("", ignoreCase = true)
                ) {
                    // `forEach` is inline, so this `return` leaves `hasFridaProcess` on the first
                    // match.
                    return true
                }
            }
        } catch (_: Throwable) {
        }
        return false
    }
}
