/*
 * Captures one gesture's phase, type, transform flag, position, scale, rotation, offset and
 * velocity at construction. sendEvent later hands them to the listener's native gesture handler.
 * Fields are set only in the constructor, so repeated calls forward identical values.
 */
package com.adobe.air.gestures;

public class GestureEventData implements GestureEventDataBase {
    private AIRGestureListener mListener;
    private int mGesturePhase;
    private int mGestureType;
    private boolean mIsTransform;
    private float mX;
    private float mY;
    private float mScaleX;
    private float mScaleY;
    private float mRotation;
    private float mOffsetX;
    private float mOffsetY;
    private float mVelocity;  
    /**
     * Values are stored as given without checks, so a null listener surfaces only when sendEvent
     * runs.
     */
    public GestureEventData(AIRGestureListener listener, int gesturePhase, int gestureType, boolean isTransform,
                float x, float y, float scaleX, float scaleY, float rotation, float offsetX, float offsetY, float velocity) {
        mListener = listener;
        mGesturePhase = gesturePhase;
        mGestureType = gestureType;
        mIsTransform = isTransform;
        mX = x;
        mY = y;
        mScaleX = scaleX;
        mScaleY = scaleY;
        mRotation = rotation;
        mOffsetX = offsetX;
        mOffsetY = offsetY;
        mVelocity = velocity;
    }
    
    /**
     * Argument order must match the native handler's parameter list; its boolean result is
     * returned unchanged.
     */
    public boolean sendEvent() {
        return mListener.nativeOnGestureListener(mGesturePhase, mGestureType, mIsTransform,
                                             mX, mY, mScaleX, mScaleY, mRotation, 
                                             mOffsetX, mOffsetY, mVelocity);
    }
}
