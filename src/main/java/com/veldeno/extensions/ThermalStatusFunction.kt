package com.veldeno.extensions

import android.content.Context
import android.os.Build
import android.os.PowerManager
import com.adobe.fre.FREContext
import com.adobe.fre.FREFunction
import com.adobe.fre.FREObject

/**
 * Starts (or stops) a PowerManager.OnThermalStatusChangedListener and
 * dispatches THERMAL status events (the thermal status level as a string)
 * to AIR when the thermal status of the device changes.
 * API < 29 is a no-op (returns null immediately).
 *
 * Call with "start" or no arguments to begin listening; call with "stop"
 * to remove the listener.
 */
class ThermalStatusFunction : FREFunction {

    override fun call(context: FREContext?, args: Array<out FREObject>?): FREObject? {
        val activity = context?.activity ?: return null

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null

        var action = "start"
        try {
            if (args != null && args.isNotEmpty()) {
                // Any value other than "stop", including an unreadable argument, starts listening.
                action = args[0].getAsString()
            }
        } catch (t: Throwable) {
            // keep default "start"
        }

        try {
            val pm = activity.getSystemService(Context.POWER_SERVICE) as? PowerManager
                ?: return null

            if (action == "stop") {
                // The listener is cleared even if removing it throws.
                val current = listener as? PowerManager.OnThermalStatusChangedListener
                if (current != null) {
                    try {
                        pm.removeThermalStatusListener(current)
                    } catch (t: Throwable) { }
                    listener = null
                }
            } else {
                startThermalListener(pm, context)
            }
        } catch (t: Throwable) {
            // Never surface errors to the game.
        }

        return null
    }

    companion object {
        @JvmField
        var listener: Any? = null

        @JvmStatic
        fun startThermalListener(pm: PowerManager, context: FREContext) {
            // A repeated start is ignored, so it never registers a duplicate or re-sends the
            // current level.
            if (listener != null) return
            // The listener keeps the context from the first start; later starts with another
            // context still dispatch to that first one.
            val l = PowerManager.OnThermalStatusChangedListener { status ->
                dispatchThermalStatus(context, status)
            }
            pm.addThermalStatusListener(l)
            listener = l
            // Seed the current level immediately so AIR sees the starting state.
            try {
                // The level is sent as its integer in text, e.g. "0" for THERMAL_STATUS_NONE.
                context.dispatchStatusEventAsync("THERMAL", pm.currentThermalStatus.toString())
            } catch (t: Throwable) { }
        }

        @JvmStatic
        fun dispatchThermalStatus(context: FREContext, status: Int) {
            try {
                context.dispatchStatusEventAsync("THERMAL", status.toString())
            } catch (t: Throwable) {
                // never surface
            }
        }
    }
}
