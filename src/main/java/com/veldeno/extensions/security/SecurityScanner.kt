package com.veldeno.extensions.security

import android.content.Context
import android.util.Log
import app.security.AnalysisToolDetector
import app.security.DebuggerDetector
import app.security.FridaDetector
import app.security.HardwareAnomalyDetector
import app.security.HookToolDetector
import app.security.MuMuDeepDetector
import app.security.RootDetector
import app.security.TamperDetector
import app.security.XposedDetector

/**
 * Orchestrator. Runs every detector against the provided Context, aggregates
 * the reasons, and emits a JSON report.
 *
 * Output schema:
 *
 *     {"blocked":true,
 *      "severity":"HIGH|MED|LOW|OK",
 *      "primary":"<code>",
 *      "reasons":["<code>", ...]}
 */
object SecurityScanner {

  // The order does NOT matter (quickScan/scan both shuffle).
  val detectors: List<Detector> = listOf(
    EmulatorDetector(),
    HardwareAnomalyDetector(),
    MuMuDeepDetector(),
    RootDetector(),
    FridaDetector(),
    XposedDetector(),
    DebuggerDetector(),
    HookToolDetector(),
    AnalysisToolDetector(),
    TamperDetector(),
  )

  /** Full scan with every detector, in shuffled order. */
  fun scan(ctx: Context?): String = buildReportJson(ctx, detectors.shuffled())

  /** Fast detectors only, in shuffled order. */
  fun quickScan(ctx: Context?): String {
    // Detector order decides reason order. When several reasons fire, the "reasons" order and
    // "primary" can differ between runs.
    val fast = detectors.filter { it.fast }.shuffled()
    return buildReportJson(ctx, fast)
  }

  // -------------------------------------------------------------------------

  fun buildReportJson(
    context: Context?,
    list: List<Detector>,
  ): String {
    val collected = ArrayList<SecurityReason>(4)
    for (d in list) {
      // A detector that throws contributes no reasons, so in the report it looks the same as a
      // clean one.
      try {
        val rs = d.detect(context)
        collected.addAll(rs)
        if (rs.isEmpty()) {
          Log.i("ExampleANE", "scan: ${d.name} = clean")
        } else {
          Log.i("ExampleANE", "scan: ${d.name} = ${rs.joinToString(",") { it.code }}")
        }
      } catch (t: Throwable) {
        // Log the failure but continue with the rest.
        Log.w("ExampleANE", "scan: ${d.name} threw ${t.javaClass.simpleName}: ${t.message}")
      }
    }

    // De-dupe, keeping first-seen order.
    val unique = if (collected.isEmpty()) collected else collected.distinct()

    // Compute aggregate flags.
    var firstBlock: SecurityReason? = null
    var firstWarn: SecurityReason? = null
    var warnCount = 0
    // Counting runs after de-duplication, so the same WARN reported by two detectors counts once.
    for (r in unique) {
      when (r.severity) {
        SecurityReason.Severity.BLOCK -> { if (firstBlock == null) firstBlock = r }
        SecurityReason.Severity.WARN  -> { if (firstWarn == null) firstWarn = r; warnCount++ }
        SecurityReason.Severity.INFO  -> {  /* not surfaced as primary */ }
      }
    }
    // Any BLOCK reason, or three or more WARN reasons, blocks.
    val blocked = firstBlock != null || warnCount >= 3
    // Two WARN reasons plus any INFO give blocked false and LOW. Three WARN give blocked true and
    // MED. Any BLOCK gives HIGH.
    val severity =
      if (firstBlock != null) "HIGH"
      else if (blocked) "MED"
      else if (firstWarn != null) "LOW"
      else "OK"
    val primary = firstBlock ?: firstWarn

    // Emit JSON manually; codes are escaped.
    val sb = StringBuilder(256)
    sb.append('{')
      .append("\"blocked\":").append(blocked)
      .append(",\"severity\":\"").append(severity).append('"')
      .append(",\"primary\":\"").append(escape(primary?.code ?: "")).append('"')
      .append(",\"reasons\":[")
    unique.forEachIndexed { i, r ->
      if (i > 0) sb.append(',')
      sb.append('"').append(escape(r.code)).append('"')
    }
    sb.append("]}")
    return sb.toString()
  }

  /**
   * Only quote, backslash, newline, carriage return and tab are escaped; every other character is
   * copied unchanged.
   */
  fun escape(s: String): String {
    if (s.isEmpty()) return s
    val out = StringBuilder(s.length + 4)
    for (c in s) {
      when (c) {
        '"' -> out.append("\\\"")
        '\\' -> out.append("\\\\")
        '\n' -> out.append("\\n")
        '\r' -> out.append("\\r")
        '\t' -> out.append("\\t")
        else -> out.append(c)
      }
    }
    return out.toString()
  }
}
