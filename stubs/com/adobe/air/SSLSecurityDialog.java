/*
 * Stand-in for the AIR runtime's com.adobe.air.SSLSecurityDialog (the runtime is the host program
 * and no registry serves it). In the runtime it asks the user whether to trust a server's
 * certificate; here the answer is the system property air.ssl.answer ("session" or "none"),
 * "none" when it is unset.
 */
package com.adobe.air;

public class SSLSecurityDialog {
    public String show(String host, byte[] certificate) {
        return System.getProperty("air.ssl.answer", "none");
    }
}
