/*
 * Stand-in for the AIR runtime's com.adobe.air.gestures.AIRGestureListener (the runtime is the
 * host program and no registry serves it). In the runtime the method hands a gesture to its
 * native side; here it prints what it received.
 */
package com.adobe.air.gestures;

public class AIRGestureListener {
    public boolean nativeOnGestureListener(int phase, int type, boolean isTransform, float x, float y,
            float scaleX, float scaleY, float rotation, float offsetX, float offsetY, float velocity) {
        System.out.println("gesture " + phase + " " + type + " " + isTransform + " " + x + " " + y + " "
                + scaleX + " " + scaleY + " " + rotation + " " + offsetX + " " + offsetY + " " + velocity);
        return true;
    }
}
