/*
 * Stand-in for the AIR runtime's com.adobe.fre.FREContext (the runtime is the host program and no
 * registry serves it). getActivity() returns the runtime's AppEntry while it runs;
 * dispatchStatusEventAsync, which hands a status event to the game, prints it on standard output.
 */
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;

import air.com.adobe.appentry.AppEntry;

public abstract class FREContext {
    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();

    public Activity getActivity() {
        return AppEntry.running;
    }

    public void dispatchStatusEventAsync(String code, String level) {
        System.out.println("status " + code + " " + level);
    }
}
