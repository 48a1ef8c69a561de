package com.veldeno.extensions.notifications

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log

/**
 * Helper untuk paparkan system notification.
 *
 * Behavior:
 *  1. Pastikan notification channel wujud (Android 8+).
 *  2. Build a Notification — pakai app icon sebagai small icon.
 *  3. Click handler: buka launch activity app dengan extra `boomzbm.notification.deepLink`
 *     dan deep link sebagai intent data.
 *  4. notify() via NotificationManager.
 */
object NotificationHelper {

  /**
   * Paparkan notification.
   *
   * @param activity host activity
   * @param notificationId UID for this notification (caller-managed; same ID replaces existing)
   * @param title content title text
   * @param text content text
   * @param deepLink optional deep link to attach
   * @return true kalau berjaya
   */
  fun showNotification(
    activity: Activity,
    notificationId: Int,
    title: String,
    text: String,
    deepLink: String?,
  ): Boolean {
    // The result is true whenever nothing threw. If the notification service lookup yields null,
    // nothing is posted and true is still returned.
    return try {
      ensureNotificationChannel(activity)

      // Build intent untuk open app bila diklik
      val launchIntent = activity.packageManager
        .getLaunchIntentForPackage(activity.packageName)
        ?.apply {
          addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
          )
          if (!deepLink.isNullOrBlank()) {
            putExtra("boomzbm.notification.deepLink", deepLink)
            // If parsing throws, the deep-link extra stays on the intent and the intent carries no
            // data.
            data = try {
              Uri.parse(deepLink)
            } catch (t: Throwable) {
              null
            }
          }
        }

      // FLAG_IMMUTABLE only exists from API 23, so older releases get FLAG_UPDATE_CURRENT alone.
      val pendingFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      } else {
        PendingIntent.FLAG_UPDATE_CURRENT
      }
      val pendingIntent = launchIntent?.let {
        // The notificationId doubles as the request code, which keeps one PendingIntent per
        // notification. With FLAG_UPDATE_CURRENT, reusing an id overwrites the earlier deep-link
        // extra.
        PendingIntent.getActivity(activity, notificationId, it, pendingFlags)
      }

      val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // This channel id must match the one created in ensureNotificationChannel, because on
        // Android 8+ a notification on a missing channel is not shown.
        Notification.Builder(activity, "boomzbm_news")
      } else {
        @Suppress("DEPRECATION")
        Notification.Builder(activity).setPriority(Notification.PRIORITY_DEFAULT)
      }

      builder
        .setSmallIcon(activity.applicationInfo.icon)
        .setContentTitle(title)
        .setContentText(text)
        .setStyle(Notification.BigTextStyle().bigText(text))
        .setAutoCancel(true)
        .setOnlyAlertOnce(true)

      // With no launch activity the notification is still posted, just without a click action.
      if (pendingIntent != null) {
        builder.setContentIntent(pendingIntent)
      }

      // Post
      val nm = activity.getSystemService(Activity.NOTIFICATION_SERVICE)
        as? NotificationManager
      nm?.notify(notificationId, builder.build())
      true
    } catch (t: Throwable) {
      Log.e(TAG, "NotificationHelper.show failed", t)
      false
    }
  }

  /**
   * Make sure our notification channel exists. No-op on Android < 8.
   */
  fun ensureNotificationChannel(activity: Activity) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val nm = activity.getSystemService(Activity.NOTIFICATION_SERVICE)
      as? NotificationManager ?: return
    // Once the channel exists, its importance, lights and vibration belong to the user. Edits
    // below only reach fresh installs.
    if (nm.getNotificationChannel("boomzbm_news") != null) return

    val channel = NotificationChannel(
      "boomzbm_news",
      "Berita & Notis",
      NotificationManager.IMPORTANCE_DEFAULT,
    ).apply {
      description = "Pengumuman dari ExampleApp"
      enableLights(true)
      enableVibration(true)
      setShowBadge(true)
    }
    nm.createNotificationChannel(channel)
  }

  private const val TAG = "ExampleApp"
}
