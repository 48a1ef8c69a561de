/*
 * Stand-in for the AIR runtime's com.adobe.fre.FREExtension (the runtime is the host program and
 * no registry serves it). The runtime starts an extension at the class that implements it.
 */
package com.adobe.fre;

public interface FREExtension {
    void initialize();

    FREContext createContext(String contextType);

    void dispose();
}
