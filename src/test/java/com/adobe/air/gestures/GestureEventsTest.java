/*
 * Checks that gesture event objects pass their stored values to the callback unchanged and in
 * order, and that sendEvent returns the callback's boolean. Each test overrides the callback in an
 * anonymous subclass to record what arrives.
 */
package com.adobe.air.gestures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adobe.air.AIRWindowSurfaceView;

import org.junit.Test;

public class GestureEventsTest {
    @Test
    public void doubleClickHandsItsPointToTheView() {
        StringBuilder received = new StringBuilder();
        AIRWindowSurfaceView view = new AIRWindowSurfaceView() {
            @Override
            public boolean nativeOnDoubleClickListener(float x, float y) {
                received.append(x).append(' ').append(y);
                return true;
            }
        };
        // The point arrives as x then y, and the override's true comes back from sendEvent.
        assertTrue(new DoubleClickEventData(view, 1.5f, 2.5f).sendEvent());
        assertEquals("1.5 2.5", received.toString());
    }

    @Test
    public void gestureHandsEveryValueInTheListenersOrder() {
        StringBuilder received = new StringBuilder();
        AIRGestureListener listener = new AIRGestureListener() {
            @Override
            public boolean nativeOnGestureListener(int phase, int type, boolean isTransform, float x, float y,
                    float scaleX, float scaleY, float rotation, float offsetX, float offsetY, float velocity) {
                received.append(phase).append(' ').append(type).append(' ').append(isTransform).append(' ')
                        .append(x).append(' ').append(y).append(' ').append(scaleX).append(' ').append(scaleY)
                        .append(' ').append(rotation).append(' ').append(offsetX).append(' ').append(offsetY)
                        .append(' ').append(velocity);
                // Returning false shows that sendEvent passes the listener's answer back.
                return false;
            }
        };
        // Every value is distinct, so a swapped pair of arguments would show in the recorded
        // string.
        GestureEventData event = new GestureEventData(listener, 2, 5, true,
                1.0f, 2.0f, 3.0f, 4.0f, 5.0f, 6.0f, 7.0f, 8.0f);
        assertFalse(event.sendEvent());
        assertEquals("2 5 true 1.0 2.0 3.0 4.0 5.0 6.0 7.0 8.0", received.toString());
    }
}
