/*
 * Stand-in for the AIR runtime's com.adobe.fre.FREFunction (the runtime is the host program and
 * no registry serves it). A function of a native extension that the game's script calls by name.
 */
package com.adobe.fre;

public interface FREFunction {
    FREObject call(FREContext ctx, FREObject[] args);
}
