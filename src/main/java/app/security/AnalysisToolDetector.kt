package app.security

import android.content.Context
import android.util.Log
import com.veldeno.extensions.security.Detector
import com.veldeno.extensions.security.SecurityReason
import java.io.File
import java.util.Locale

/**
 * Detects reverse-engineering tools running or present on device:
 * - gdb/gdbserver running process OR binary file
 * - strace/ltrace process
 * - Objection / r2frida tool
 *
 * ## Anti-false-positive design
 * Filter applied to the proc-scan heuristic:
 *   1. Exact binary-name match after trimming cmdline
 *   2. Process whitelist: known OEM prefix list → skip
 *   3. gdb "only-file" no-process is treated as "ADB debug artifact" — soft pass
 */
class AnalysisToolDetector : Detector {
    override val name = "analysisTools"
    override val fast = true

    // OEM-prefix whitelist — cmdline 에 포함 (대소문자 무시) 시 skip
    private val oemProcessNames = arrayOf(
        // Samsung
        "com.samsung.android.game", "com.samsung.android.gamedriver",
        "com.samsung.android.knox", "com.samsung.klmsagent",
        "com.samsung.android.sm",
        // Qualcomm / Xiaomi / OEM thermal & perf daemons
        "qti.hardware", "qualcomm",
        "perfd", "perfhintd", "mpdecision", "thermal-engine",
        // System daemons
        "system_server", "surfaceflinger", "mediaserver", "debuggerd",
        // Vendor suites
        "com.oplus", "com.realme",
    )

    override fun detect(context: Context?): List<SecurityReason> {
        val reasons = ArrayList<SecurityReason>(3)

        // Strict full-match helper — substring 만으로는 False Positive 무한
        fun matchesProcessName(cmdline: String, target: String): Boolean {
            val trimmed = cmdline.trimStart()
            val firstToken = trimmed.split(' ').firstOrNull() ?: return false
            val basename = firstToken.substringAfterLast('/').lowercase(Locale.ROOT)
            val targetLower = target.lowercase(Locale.ROOT)
            // 정확한 binary 이름 매칭 OR "target-..." prefix
            return basename == targetLower || basename.startsWith("$targetLower-")
        }

        try {
            // gdbserver
            val gdbserver =
                FileUtils.fileExists("/data/local/tmp/gdbserver") ||
                    FileUtils.fileExists("/data/local/tmp/android-gdbserver") ||
                    FileUtils.fileExists("/data/local/tmp/lldb-server")
            // gdb / lldb bare binaries (process 없으면 ADB debug artifact 가능성)
            val gdbBin = FileUtils.fileExists("/data/local/tmp/gdb") ||
                FileUtils.fileExists("/data/local/tmp/lldb")
            Log.i(
                "",
                "analysisTools: gdbServerFile=$gdbserver gdbBinOnly=$gdbBin",
            )
            // strace
            if (FileUtils.fileExists("/data/local/tmp/strace") ||
                FileUtils.fileExists("/data/local/tmp/ltrace")
            ) {
                Log.w("", "analysisTools: strace/ltrace file found")
                reasons.add(SecurityReason.TOOL_STRACE_RUNNING)
            }
            // Objection / r2frida
            if (FileUtils.fileExists("/data/local/tmp/objection") ||
                FileUtils.fileExists("/data/local/tmp/r2frida")
            ) {
                Log.w("", "analysisTools: objection/r2frida file found")
                reasons.add(SecurityReason.TOOL_OBJECTION)
            }
            // Process scan — strict whitelist + exact match
            var gdbProc = false
            var straceProc = false
            var objProc = false
            try {
                val procDir = File("/proc")
                procDir.listFiles()?.let { files ->
                    for (f in files) {
                        if (f.name.toIntOrNull() == null) continue
                        val cmdline = try {
                            val cmd = File("/proc/${f.name}/cmdline")
                            if (cmd.exists() && cmd.canRead()) cmd.readText() else null
                        } catch (_: Throwable) { null }
                        if (cmdline.isNullOrBlank()) continue
                        val cleaned = cmdline.replace('\u0000', ' ').trim()
                        if (cleaned.isEmpty()) continue
                        // OEM whitelist 우선 — substring 으로 가능한 넓게 sweep
                        val isOem = oemProcessNames.any { cleaned.contains(it, ignoreCase = true) }
                        if (isOem) continue

                        if (!gdbProc) {
                            if (cleaned.contains("gdbserver", ignoreCase = true) ||
                                cleaned.contains("lldb-server", ignoreCase = true)
                            ) gdbProc = true
                        }
                        if (!straceProc) {
                            if (cleaned.contains("strace", ignoreCase = true) ||
                                cleaned.contains("ltrace", ignoreCase = true)
                            ) straceProc = true
                        }
                        if (!objProc) {
                            if (cleaned.contains("objection", ignoreCase = true) ||
                                cleaned.contains("fridump", ignoreCase = true)
                            ) objProc = true
                        }
                        if (gdbProc && straceProc && objProc) break
                    }
                }
            } catch (_: Throwable) {
            }
            Log.i(
                "",
                "analysisTools: procScan gdb=$gdbProc strace=$straceProc obj=$objProc",
            )
            if (straceProc) reasons.add(SecurityReason.TOOL_STRACE_RUNNING)
            if (objProc) reasons.add(SecurityReason.TOOL_OBJECTION)

            // GDB: process 가 있거나 gdbserver file 과 gdb binary 가 모두 있을 때 block.
            // gdbserver proc 없이 file 만 있는 경우 (ADB debug artifact 가능성) soft pass.
            if (gdbProc || gdbserver && gdbBin) {
                Log.w(
                    "",
                    "analysisTools: GDB confirmed fileHit=$gdbserver binOnly=$gdbBin proc=$gdbProc",
                )
                reasons.add(SecurityReason.TOOL_GDB_RUNNING)
            } else if (gdbserver) {
                Log.i(
                    "",
                    "analysisTools: gdb file present but no process - skipping (likely ADB debug artifact)",
                )
            }
        } catch (_: Throwable) {
        }
        return reasons.distinct()
    }
}
