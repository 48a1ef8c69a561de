/*
 * Runs SecurityScanner's quick scan on the current activity and returns its JSON string to AIR,
 * logging only the first 120 characters. Any throwable is logged with its class and message, and
 * the call then returns null instead of a string.
 */
package com.veldeno.extensions

import android.util.Log
import com.adobe.fre.FREContext
import com.adobe.fre.FREFunction
import com.adobe.fre.FREObject
import com.veldeno.extensions.security.SecurityScanner

class SecurityQuickCheckFunction : FREFunction {
    override fun call(context: FREContext?, args: Array<out FREObject>?): FREObject? {
        return try {
            Log.e("VeldenoANE", "securityQuickCheck: starting quick scan")
            val activity = context?.activity
            val json = SecurityScanner.quickScan(activity)
            val preview = json.take(120)
            Log.e("VeldenoANE", "securityQuickCheck: done, json=$preview")
            FREObject.newObject(json)
        } catch (t: Throwable) {
            Log.e("VeldenoANE", "securityQuickCheck: THREW ${t.javaClass.name}: ${t.message}")
            null
        }
    }
}
