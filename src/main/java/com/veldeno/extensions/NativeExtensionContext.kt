/*
 * Hands the runtime a table from the names the game's script calls to the functions that answer
 * them. getFunctions builds a new map with new function objects on each call.
 */
package com.veldeno.extensions

import com.adobe.fre.FREContext
import com.adobe.fre.FREFunction

/**
 * Maps each function name that the game's script calls to its function.
 */
class NativeExtensionContext : FREContext() {
    override fun getFunctions(): Map<String, FREFunction> = mapOf(
        "requestPermission" to RequestPermissionFunction(),
        "securityScan" to SecurityScanFunction(),
        "securityQuickCheck" to SecurityQuickCheckFunction(),
        "setGameMode" to SetGameModeFunction(),
        "setPerformanceMode" to SetPerformanceModeFunction(),
        "showLocalNotification" to ShowLocalNotificationFunction(),
        "thermalStatus" to ThermalStatusFunction(),
    )

    override fun dispose() {}
}
