/*
 * Stand-in for the AIR runtime's com.adobe.fre.FREObject (the runtime is the host program and no
 * registry serves it). Holds one String or int value handed between the game and the extension;
 * reading it as the other type throws, as the runtime's type-mismatch error does.
 */
package com.adobe.fre;

public class FREObject {
    private final Object value;

    private FREObject(Object value) {
        this.value = value;
    }

    public static FREObject newObject(String value) {
        return new FREObject(value);
    }

    public static FREObject newObject(int value) {
        return new FREObject(value);
    }

    public String getAsString() {
        if (value instanceof String) return (String) value;
        throw new IllegalStateException("FREObject type mismatch: not a String");
    }

    public int getAsInt() {
        if (value instanceof Integer) return (Integer) value;
        throw new IllegalStateException("FREObject type mismatch: not an int");
    }
}
