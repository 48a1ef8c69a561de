/*
 * Runs SecurityScanner's full scan against the current activity, which may be null, and returns
 * the JSON result to AIR. Only a 120-character preview is logged, and any throwable is logged and
 * turned into a null return.
 */
package com.veldeno.extensions

import android.util.Log
import com.adobe.fre.FREContext
import com.adobe.fre.FREFunction
import com.adobe.fre.FREObject
import com.veldeno.extensions.security.SecurityScanner

class SecurityScanFunction : FREFunction {
    override fun call(context: FREContext?, args: Array<out FREObject>?): FREObject? {
        return try {
            Log.e("VeldenoANE", "securityScan: starting full scan")
            val activity = context?.activity
            val json = SecurityScanner.scan(activity)
            val preview = json.take(120)
            Log.e("VeldenoANE", "securityScan: done, json=$preview")
            FREObject.newObject(json)
        } catch (t: Throwable) {
            Log.e("VeldenoANE", "securityScan: THREW ${t.javaClass.name}: ${t.message}")
            null
        }
    }
}
