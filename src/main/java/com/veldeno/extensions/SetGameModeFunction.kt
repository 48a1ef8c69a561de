package com.veldeno.extensions

import android.app.Activity
import android.app.GameManager
import android.app.GameState
import android.content.Context
import android.os.Build
import android.util.Log
import com.adobe.fre.FREContext
import com.adobe.fre.FREFunction
import com.adobe.fre.FREObject

/**
 * Reports the game's current state to the Android GameManager (API 31+).
 *
 * Call setGameMode(mode:int), where mode is mapped to a GameState mode:
 *   0 = MODE_NONE
 *   1 = MODE_GAMEPLAY_INTERRUPTIBLE
 *   2 = MODE_GAMEPLAY_UNINTERRUPTIBLE
 *   3 = MODE_CONTENT
 *   any other value = MODE_UNKNOWN
 * A missing or unreadable argument defaults to 1.
 */
class SetGameModeFunction : FREFunction {

    override fun call(context: FREContext?, args: Array<out FREObject>?): FREObject? {
        val result = setGameModeFromArgs(context, args)
        Log.i("VeldenoANE", "setGameMode -> $result")
        // If the result string cannot be wrapped, AIR receives null.
        return try { FREObject.newObject(result) } catch (t: Throwable) { null }
    }

    companion object {
        @JvmStatic
        fun setGameModeFromArgs(context: FREContext?, args: Array<out FREObject>?): String {
            val activity = context?.activity ?: return "NO_ACTIVITY"
            // setGameState needs API 31, so older devices get a status string instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return "API_TOO_OLD sdk=${Build.VERSION.SDK_INT}"
            // A missing, null or unreadable argument falls back to 1, interruptible gameplay.
            val mode = try { args?.getOrNull(0)?.asInt ?: 1 } catch (t: Throwable) { 1 }
            return try { applyGameMode(activity, mode) } catch (t: Throwable) {
                // Never crash the game over a Game Mode hint; report and move on.
                "EXC ${t.javaClass.simpleName}: ${t.message}"
            }
        }

        @JvmStatic
        fun applyGameMode(activity: Activity, mode: Int): String {
            val gm = activity.getSystemService(Context.GAME_SERVICE) as? GameManager
                ?: return "NO_GAME_SERVICE"
            val osState = when (mode) {
                0 -> GameState.MODE_NONE
                1 -> GameState.MODE_GAMEPLAY_INTERRUPTIBLE
                2 -> GameState.MODE_GAMEPLAY_UNINTERRUPTIBLE
                3 -> GameState.MODE_CONTENT
                else -> GameState.MODE_UNKNOWN
            }
            // The false argument marks the state as not loading.
            gm.setGameState(GameState(false, osState))
            // Read back the game mode the OS currently applies.
            val current = try {
                // The game mode is read only on API 33 and above; otherwise, or on failure, -1 is
                // reported.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) gm.gameMode else -1
            } catch (t: Throwable) { -1 }
            return "OK mode=$mode osMode=$current"
        }
    }
}
