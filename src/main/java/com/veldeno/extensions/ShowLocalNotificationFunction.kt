/*
 * Reads an id, title, body and launch value from the AIR arguments and posts them through
 * NotificationHelper using the current activity. The outcome comes back as a status string:
 * NO_CONTEXT, EMPTY, OK, FAILED, or FAILED: followed by the exception's class name.
 */
package com.veldeno.extensions

import com.adobe.fre.FREContext
import com.adobe.fre.FREFunction
import com.adobe.fre.FREObject
import com.veldeno.extensions.notifications.NotificationHelper

/**
 * AIR entry point that posts a local notification.
 */
class ShowLocalNotificationFunction : FREFunction {
    override fun call(context: FREContext?, args: Array<out FREObject>?): FREObject? {
        val activity = context?.activity ?: return FREObject.newObject("NO_CONTEXT")
        return try {
            val idStr = (args?.getOrNull(0)?.getAsString() ?: "").trim()
            val title = args?.getOrNull(1)?.getAsString() ?: ""
            val body = args?.getOrNull(2)?.getAsString() ?: ""
            val launch = args?.getOrNull(3)?.getAsString() ?: ""
            if (title.isEmpty() && body.isEmpty()) return FREObject.newObject("EMPTY")
            // A blank or non-numeric id falls back to the current epoch seconds, truncated to Int
            // and masked so it is never negative.
            val id = idStr.toIntOrNull() ?: ((System.currentTimeMillis() / 1000L).toInt() and 0x7FFFFFFF)
            // A blank launch value is passed on as null.
            val ok = NotificationHelper.showNotification(activity, id, title, body, launch.ifBlank { null })
            FREObject.newObject(if (ok) "OK" else "FAILED")
        } catch (t: Throwable) {
            FREObject.newObject("FAILED:" + t.javaClass.simpleName)
        }
    }
}
