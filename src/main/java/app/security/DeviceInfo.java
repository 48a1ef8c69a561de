/*
 * Builds a one-line JSON object from Build fields. toJson writes each key through appendJsonField,
 * which escapes values with jsonEscape, and inserts the separating commas itself, so a new field
 * needs both its append call and its comma kept in step.
 */
package app.security;

import android.os.Build;

/** Device fingerprint (`Build.*` + SDK + primary ABI) as JSON.
 *
 */
public abstract class DeviceInfo {
    /**
     * Emits a flat JSON object with brand, manufacturer, model, hardware, fingerprint, product,
     * device, board, sdk, release and abi.
     */
    public static String toJson() {
        // 384 is only an initial capacity; the builder grows when values such as the fingerprint
        // run longer.
        StringBuilder sb = new StringBuilder(384);
        sb.append('{');
        appendJsonField(sb, "brand", Build.BRAND);
        sb.append(',');
        appendJsonField(sb, "manufacturer", Build.MANUFACTURER);
        sb.append(',');
        appendJsonField(sb, "model", Build.MODEL);
        sb.append(',');
        appendJsonField(sb, "hardware", Build.HARDWARE);
        sb.append(',');
        appendJsonField(sb, "fingerprint", Build.FINGERPRINT);
        sb.append(',');
        appendJsonField(sb, "product", Build.PRODUCT);
        sb.append(',');
        appendJsonField(sb, "device", Build.DEVICE);
        sb.append(',');
        appendJsonField(sb, "board", Build.BOARD);
        sb.append(',');
        // sdk is written as a number, without quotes
        final int sdk = Build.VERSION.SDK_INT;
        sb.append('"').append("sdk").append("\":").append(sdk);
        sb.append(',');
        appendJsonField(sb, "release", Build.VERSION.RELEASE);
        sb.append(',');
        // abi defaults to "" so it is always written as a quoted string, never null, even when
        // SUPPORTED_ABIS is missing or reading it throws.
        String abi = "";
        try {
            String[] supported = Build.SUPPORTED_ABIS;
            // Only the first entry is kept; e.g. {"arm64-v8a","armeabi-v7a"} yields "arm64-v8a".
            if (supported != null && supported.length > 0 && supported[0] != null) abi = supported[0];
        } catch (Throwable ignored) {
        }
        appendJsonField(sb, "abi", abi);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Writes "key":"escaped value", or "key":null when the value is null; the key itself is not
     * escaped, so it must already be JSON-safe.
     */
    public static void appendJsonField(StringBuilder sb, String key, String value) {
        sb.append('"').append(key).append("\":");
        if (value == null) {
            sb.append("null");
            return;
        }
        sb.append('"').append(jsonEscape(value)).append('"');
    }

    /** Minimal JSON string escaper: quote, backslash, \n, \r and \t are escaped; other control chars become a space. */
    private static String jsonEscape(String s) {
        // Empty input is returned as is, without allocating a builder.
        if (s.isEmpty()) return s;
        StringBuilder o = new StringBuilder(s.length() + 4);
        for (int i = 0, n = s.length(); i < n; i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"':
                    o.append("\\\"");
                    break;
                case '\\':
                    o.append("\\\\");
                    break;
                case '\n':
                    o.append("\\n");
                    break;
                case '\r':
                    o.append("\\r");
                    break;
                case '\t':
                    o.append("\\t");
                    break;
                default:
                    if (c < 0x20) {
                        o.append(' ');
                    } else {
                        o.append(c);
                    }
            }
        }
        return o.toString();
    }
}
