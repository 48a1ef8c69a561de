/*
 * Looks up an Android system property by name, first through the hidden SystemProperties class and
 * then by running getprop, and returns "" rather than null or an exception when both give nothing.
 */
package app.security;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

import kotlin.text.StringsKt;

/** System property lookup.
 *
 */
public abstract class SystemPropertyReader {
    /**
     * Reads a system property. Two backends in order:
     *
     * <ol>
     *   <li>{@code android.os.SystemProperties.get(String)} via reflection (no process spawn).
     *   <li>{@code /system/bin/getprop} when reflection fails or yields an empty value; the
     *       first output line is returned trimmed.
     * </ol>
     *
     * Returns an empty string when neither yields a value; never throws.
     */
    public static String getSystemProperty(String name) {
        String val = "";
        try {
            // android.os.SystemProperties is hidden, so it is reached by reflection
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method m = clazz.getMethod("get", String.class);
            Object result = m.invoke(null, name);
            // A non-String result is treated as empty so that the getprop fallback runs.
            val = (result instanceof String) ? (String) result : "";
        } catch (Throwable ignored) {
            // fall through to getprop
        }
        // Checked before any process is spawned, so a property that reflection can read never
        // costs a getprop run.
        if (val.length() > 0) return val;
        try {
            Process p = new ProcessBuilder("/system/bin/getprop", name).redirectErrorStream(true).start();
            BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
            try {
                String line = br.readLine();
                // When getprop prints nothing at all, readLine gives null, which also ends as "";
                // e.g. an unset property yields "" from both backends.
                val = line != null ? StringsKt.trim(line).toString() : "";
                return val;
            } finally {
                br.close();
                p.destroy();
            }
        } catch (Throwable ignored) {
        }
        return val;
    }
}
