/*
 * Forwards one permission name, or a comma-separated list of them, from the first AIR argument to
 * PermissionManager along with the current activity, and returns the manager's result to AIR as a
 * string.
 */
package com.veldeno.extensions

import com.adobe.fre.FREContext
import com.adobe.fre.FREFunction
import com.adobe.fre.FREObject
import com.veldeno.extensions.permissions.PermissionManager

class RequestPermissionFunction : FREFunction {
    
    override fun call(context: FREContext?, args: Array<out FREObject>?): FREObject? {
        val perm = try { args?.getOrNull(0)?.getAsString() } catch (t: Throwable) { null } ?: ""
        
        if(perm.isEmpty()) {
            // Nothing to request
            return FREObject.newObject(PermissionManager.STATUS_NOT_APPLICABLE)
        }
        
        val result = try {
            val act = context?.activity
            
            // Handle multiple permissions (comma-separated)
            if (perm.contains(",")) {
                // Names are trimmed and blanks dropped, so "A, ,B" becomes [A, B]. An input such
                // as "A," still takes this list branch.
                val permissions = perm.split(",").map { it.trim() }.filter { it.isNotEmpty() }
                PermissionManager.requestPermissions(act, ArrayList(permissions))
            } else {
                PermissionManager.requestPermission(act, perm)
            }
        } catch (t: Throwable) {
            "REQUEST_FAILED:" + t.javaClass.simpleName
        }
        return FREObject.newObject(result)
    }
}
