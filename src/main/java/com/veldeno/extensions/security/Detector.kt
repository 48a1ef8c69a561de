package com.veldeno.extensions.security

import android.content.Context

/**
 * Single contract for every security module the ANE runs.
 *
 * Each implementation is a small, focused collector that owns one concern
 * and returns zero or more [SecurityReason]s.
 */
interface Detector {
  /** Name used in the scan log lines. */
  val name: String
  /** Whether this detector should participate in [SecurityScanner.quickScan]. */
  val fast: Boolean
  /**
   * Run the detection and return the reasons found (empty when clean).
   * The scanner catches and logs anything thrown here.
   */
  fun detect(context: Context?): List<SecurityReason>
}
