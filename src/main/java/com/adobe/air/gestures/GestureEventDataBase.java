/*
 * Shared contract letting different gesture event types be delivered alike through sendEvent.
 */
package com.adobe.air.gestures;

public interface GestureEventDataBase {
    public boolean sendEvent();
}
