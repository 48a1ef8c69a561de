package com.veldeno.extensions

import android.app.Activity
import android.view.WindowManager
import com.adobe.fre.FREContext
import com.adobe.fre.FREFunction
import com.adobe.fre.FREObject

/**
 * Turns off sustained performance mode on the Activity window and keeps the
 * screen on. Runs on the UI thread.
 */
class SetPerformanceModeFunction : FREFunction {

    override fun call(context: FREContext?, args: Array<out FREObject>?): FREObject? {
        val activity = context?.activity ?: return null
        // Window changes run on the UI thread, so this returns null before they are applied.
        activity.runOnUiThread { disableSustainedPerformance(activity) }
        return null
    }

    companion object {
        @JvmStatic
        fun disableSustainedPerformance(activity: Activity) {
            try {
                // A failure here is swallowed so that the keep-screen-on flag below is still
                // added.
                activity.window.setSustainedPerformanceMode(false)
            } catch (t: Throwable) {
                // Best-effort; ignore failures.
            }
            // Keep the screen on while this window is visible.
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
}
