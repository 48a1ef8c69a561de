/*
 * Stand-in for the AIR runtime's com.adobe.air.AIRWindowSurfaceView (the runtime is the host
 * program and no registry serves it). In the runtime the method hands a double click to its
 * native side; here it prints what it received.
 */
package com.adobe.air;

public class AIRWindowSurfaceView {
    public boolean nativeOnDoubleClickListener(float x, float y) {
        System.out.println("doubleClick " + x + " " + y);
        return true;
    }
}
