package com.veldeno.extensions.permissions

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

/**
 * Permission manager helper for the ANE.
 *
 * Wraps Activity.requestPermissions + Activity.checkSelfPermission. Key rules:
 *
 *  1. ALREADY-GRANTED → return "ALREADY_GRANTED" (skip the dialog).
 *  2. NOT_DECLARED on manifest → return "NOT_DECLARED" (skip the call entirely).
 *  3. Otherwise → call Activity.requestPermissions and return "DIALOG_SHOWN".
 *  4. On a status check, if shouldShowRequestPermissionRationale returns true
 *     (user denied once), we return "DENIED".
 *  5. If it returns false and the permission was already requested in this
 *     process, we return "PERMANENTLY_DENIED"; otherwise "DENIED".
 *
 * Result statuses:
 *  - "ALREADY_GRANTED"   permission already held, no dialog needed
 *  - "GRANTED"           status check: permission held
 *  - "DIALOG_SHOWN"      we asked the system, user has now seen system dialog
 *  - "DENIED"            one-time denial or never asked
 *  - "PERMANENTLY_DENIED" asked before and still denied without rationale — open settings
 *  - "NOT_DECLARED"      manifest doesn't carry this permission — DON'T call
 *  - "NOT_APPLICABLE"    no runtime permission for this alias / Android version
 *  - "NO_CONTEXT"        missing activity / context — caller error
 *  - "REQUEST_FAILED:<exception>" requestPermissions threw
 */
object PermissionManager {

  const val STATUS_ALREADY_GRANTED = "ALREADY_GRANTED"
  const val STATUS_DIALOG_SHOWN = "DIALOG_SHOWN"
  const val STATUS_DENIED = "DENIED"
  const val STATUS_GRANTED = "GRANTED"
  const val STATUS_PERMANENTLY_DENIED = "PERMANENTLY_DENIED"
  const val STATUS_NOT_DECLARED = "NOT_DECLARED"
  const val STATUS_NOT_APPLICABLE = "NOT_APPLICABLE"
  const val STATUS_NO_CONTEXT = "NO_CONTEXT"

  // Permissions requested so far in this process — used to tell "DENIED"
  // from "PERMANENTLY_DENIED" when shouldShowRequestPermissionRationale
  // returns false.
  val pendingPermissions = HashSet<String>()
  /**
   * The first call to nextRequestCode returns 0xB002.
   */
  var lastRequestCode = 0xB001

  /**
   * Map a lowercase permission alias (the way game code calls it) into the
   * canonical Android permission string.
   */
  fun toManifestPermission(permission: String): String? {
    // Aliases match case-insensitively. The fallback below returns the caller's string with its
    // original case.
    return when (permission.lowercase()) {
      // Camera
      "camera" -> Manifest.permission.CAMERA
      // Microphone
      "microphone", "mic", "record_audio", "audio" -> Manifest.permission.RECORD_AUDIO
      // Location
      "location", "location_fine", "fine_location" -> Manifest.permission.ACCESS_FINE_LOCATION
      "location_coarse", "coarse_location" -> Manifest.permission.ACCESS_COARSE_LOCATION
      // Storage / media
      "storage", "files", "photos", "read_storage" -> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_IMAGES
        else Manifest.permission.READ_EXTERNAL_STORAGE
      }
      "storage_images" -> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_IMAGES
        else Manifest.permission.READ_EXTERNAL_STORAGE
      }
      "storage_video", "videos" -> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_VIDEO
        else Manifest.permission.READ_EXTERNAL_STORAGE
      }
      "storage_audio" -> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_AUDIO
        else Manifest.permission.READ_EXTERNAL_STORAGE
      }
      "write_storage" -> {
        // From API 29 this returns null, so callers get NOT_APPLICABLE rather than a dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) null  // scoped storage
        else Manifest.permission.WRITE_EXTERNAL_STORAGE
      }
      // Phone state
      "phone_state", "read_phone_state" -> Manifest.permission.READ_PHONE_STATE
      // Notifications (Android 13+)
      "notification", "notifications", "post_notifications" -> {
        // Before API 33 notifications need no runtime grant, hence null and NOT_APPLICABLE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.POST_NOTIFICATIONS
        else null  // legacy Android — no runtime permission needed
      }
      // Bluetooth
      "bluetooth", "bluetooth_connect" -> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Manifest.permission.BLUETOOTH_CONNECT
        else null
      }
      else -> {
        // Fallback: assume the caller already passed a fully-qualified
        // android.permission.* string.
        if (permission.startsWith("android.permission.", ignoreCase = true)) {
          // "android.permission.CAMERA" passes through unchanged. "ANDROID.PERMISSION.CAMERA" also
          // passes, but isPermissionDeclared compares exactly, so it yields NOT_DECLARED.
          permission
        } else {
          null
        }
      }
    }
  }

  /**
   * Check whether the host APK actually declared this permission in its
   * AndroidManifest. Every request is gated on this first.
   */
  fun isPermissionDeclared(activity: Activity, permission: String): Boolean {
    return try {
      val info = activity.packageManager.getPackageInfo(
        activity.packageName,
        PackageManager.GET_PERMISSIONS
      )
      // requestedPermissions is null when the manifest requests nothing. A failed package lookup
      // also counts as undeclared.
      val declared = info.requestedPermissions ?: emptyArray<String>()
      declared.any { it == permission }
    } catch (t: Throwable) {
      false
    }
  }

  /**
   * Request a single permission (alias-aware).
   *
   * @param activity current AIR host Activity
   * @param permission alias (legacy: "camera", "microphone") or full
   *        android.permission string.
   */
  fun requestPermission(activity: Activity?, permission: String): String {
    if (activity == null) return STATUS_NO_CONTEXT
    val manifestPermission = toManifestPermission(permission) ?: return STATUS_NOT_APPLICABLE

    // Refuse to call requestPermissions for a permission the host app didn't declare.
    if (!isPermissionDeclared(activity, manifestPermission)) {
      return STATUS_NOT_DECLARED
    }

    // Below API 23, declared permissions are granted at install time, so no dialog is needed.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return STATUS_ALREADY_GRANTED
    }

    // Already granted?
    if (activity.checkSelfPermission(manifestPermission) == PackageManager.PERMISSION_GRANTED) {
      return STATUS_ALREADY_GRANTED
    }

    val requestCode = nextRequestCode()

    // Record this permission for permanent-denial detection later.
    synchronized(this) {
      // This is recorded before requesting so that getPermissionStatus can tell a refusal after
      // asking from never-asked. The set lives only in memory, so in a new process every refusal
      // without rationale reads as DENIED.
      pendingPermissions.add(manifestPermission)
    }

    return try {
      activity.requestPermissions(arrayOf(manifestPermission), requestCode)
      STATUS_DIALOG_SHOWN
    } catch (t: Throwable) {
      "REQUEST_FAILED:${t.javaClass.simpleName}"
    }
  }

  /**
   * Look up a permission's current status without triggering a dialog.
   */
  fun getPermissionStatus(activity: Activity?, permission: String): String {
    if (activity == null) return STATUS_NO_CONTEXT
    val manifestPermission = toManifestPermission(permission) ?: return STATUS_NOT_APPLICABLE
    if (!isPermissionDeclared(activity, manifestPermission)) return STATUS_NOT_DECLARED
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return STATUS_GRANTED

    if (activity.checkSelfPermission(manifestPermission) == PackageManager.PERMISSION_GRANTED) {
      return STATUS_GRANTED
    }

    // shouldShowRequestPermissionRationale is true ONLY when the user has
    // denied this permission once. False when it's first-time-asking OR
    // permanently-denied.
    val rationale = activity.shouldShowRequestPermissionRationale(manifestPermission)
    return if (rationale) {
      // Showing the dialog was denied but the system will let us re-ask.
      STATUS_DENIED
    } else {
      // False → either we've never asked OR user picked "don't ask again".
      // Heuristic: if we've previously requested it in this process and the
      // permission still isn't granted, treat as permanently denied.
      val askedBefore = synchronized(this) {
        pendingPermissions.contains(manifestPermission)
      }
      if (askedBefore) STATUS_PERMANENTLY_DENIED else STATUS_DENIED
    }
  }

  /**
   * Request multiple permissions in a single batch. Unknown aliases and
   * permissions missing from the manifest are dropped before the request.
   */
  fun requestPermissions(activity: Activity?, permissions: ArrayList<String>): String {
    if (activity == null) return STATUS_NO_CONTEXT
    // The API check runs before any filtering, so below Android 6 even a list of only unknown
    // aliases reports ALREADY_GRANTED.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return STATUS_ALREADY_GRANTED

    // Convert + filter declared permissions only.
    val canonical = permissions.mapNotNull { toManifestPermission(it) }
    val declared = canonical.filter { isPermissionDeclared(activity, it) }

    // Which are not yet granted? Skip the dialog if everything's granted.
    val pending = declared.filter {
      activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
    }
    // This is also reached when every alias is unknown or undeclared. For example,
    // ["camera","foo"] with camera already held gives ALREADY_GRANTED.
    if (pending.isEmpty()) return STATUS_ALREADY_GRANTED

    val requestCode = nextRequestCode()
    pending.forEach { synchronized(this) { pendingPermissions.add(it) } }

    return try {
      activity.requestPermissions(pending.toTypedArray(), requestCode)
      STATUS_DIALOG_SHOWN
    } catch (t: Throwable) {
      "REQUEST_FAILED:${t.javaClass.simpleName}"
    }
  }

  /**
   * Open the app-level permission settings page.
   */
  fun openAppSettings(activity: Activity?): String {
    if (activity == null) return STATUS_NO_CONTEXT
    return try {
      val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
        // The package URI selects which app's details page the settings screen opens.
        data = Uri.parse("package:${activity.packageName}")
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
      activity.startActivity(intent)
      "OPENED"
    } catch (t: Throwable) {
      "OPEN_FAILED:${t.javaClass.simpleName}"
    }
  }

  // Next request code, capped at 0xBFFF.
  @Synchronized
  fun nextRequestCode(): Int {
    // Once 0xBFFF is reached, every later call returns 0xBFFF. Codes stay within 16 bits but stop
    // being distinct.
    lastRequestCode = (lastRequestCode + 1).coerceAtMost(0xBFFF)
    return lastRequestCode
  }
}
