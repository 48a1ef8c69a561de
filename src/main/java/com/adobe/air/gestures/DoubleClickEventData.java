/*
 * Stores a double-click position with its view, and sendEvent later passes that position to the
 * view's native double-click handler.
 */
package com.adobe.air.gestures;

import com.adobe.air.AIRWindowSurfaceView;

public class DoubleClickEventData implements GestureEventDataBase {
    private AIRWindowSurfaceView mView;
    private float mX;
    private float mY;
            
    public DoubleClickEventData(AIRWindowSurfaceView view, float x, float y) {
        mX = x;
        mY = y;
        mView = view;
    }
    
    /**
     * Returns the native handler's boolean unchanged; a null view fails here rather than at
     * construction.
     */
    public boolean sendEvent() {
        return mView.nativeOnDoubleClickListener(mX, mY);
    }
}
