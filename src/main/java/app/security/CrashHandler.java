/*
 * Records the latest uncaught throwable so it can be picked up on a later run. installHandler
 * wraps the existing default handler with handleUncaughtException, which calls persistCrash to
 * write one JSON object to pending_crash.json in the app's files directory and then passes the
 * throwable on. consumePendingCrash later reads that file and deletes it. Each crash overwrites
 * the file, so only the newest one survives until it is consumed.
 */
package app.security;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

/**
 * Installs a global {@link Thread.UncaughtExceptionHandler} that persists the most recent uncaught
 * JVM throwable to <code>ctx.getFilesDir()/pending_crash.json</code>. {@link #consumePendingCrash}
 * reads and deletes that file.
 *
 * <p>The handler always delegates to the previous default handler afterwards.
 */
public abstract class CrashHandler {

    /** Maximum number of stack trace characters kept in the payload. */
    private static final int MAX_STACK_CHARS = 6_000;

    /**
     * Guards installHandler so the handler chain is wrapped only once; it is set before the
     * default handler is replaced.
     */
    public static volatile boolean installed = false;

    /**
     * Installs the handler once; later calls do nothing.
     */
    public static void installHandler(final Activity act) {
        if (installed || act == null) return;
        // The lambda keeps ctx for the rest of the process, so it holds the application context
        // rather than the activity.
        final Context ctx = act.getApplicationContext();
        if (ctx == null) return;

        installed = true;

        // The current default is captured before replacement so that every crash still reaches it
        // after being persisted.
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((final Thread t, final Throwable e) -> {
            handleUncaughtException(ctx, prev, t, e);
        });

        Log.i("DemoExtension", "JavaCrashHandler installed");
    }

    /**
     * Returns the persisted crash JSON and deletes the file, or null when there is none or
     * reading fails.
     */
    public static String consumePendingCrash(final Activity act) {
        if (act == null) return null;
        final Context ctx = act.getApplicationContext();
        if (ctx == null) return null;
        try {
            final File pending = new File(ctx.getFilesDir(), "pending_crash.json");
            if (!pending.exists()) return null;
            final String content = FilesKt.readText(pending, Charsets.UTF_8);
            try {
                // A failed delete is ignored and the content is still returned, so the same crash
                // can be returned again on a later call.
                pending.delete();
            } catch (final Throwable ignored) {
            }
            Log.i("DemoExtension", "JavaCrashHandler consumed pending crash (" + content.length() + " bytes)");
            return content;
        } catch (final Throwable t) {
            Log.w("DemoExtension", "JavaCrashHandler.consumePending failed: " + t.getMessage());
            return null;
        }
    }

    public static final void handleUncaughtException(final Context ctx, final Thread.UncaughtExceptionHandler prev, final Thread t, final Throwable e) {
        try {
            // Persisting comes first because the previous handler usually ends the process; any
            // failure while writing is swallowed so delegation still happens.
            persistCrash(ctx, t, e);
        } catch (final Throwable persistErr) {

        }
        if (prev != null) {
            try {
                prev.uncaughtException(t, e);
            } catch (final Throwable ignored) {
            }
        }
    }

    /**
     * Serialises the crash (name, message, thread, stack, ts, sdk) as JSON into
     * pending_crash.json.
     */
    public static void persistCrash(final Context ctx, final Thread t, final Throwable e) throws IOException {
        final String json;
        {
            // printStackTrace writes the full trace, including causes, into sw; the writer is
            // closed before sw is read.
            StringWriter sw = new StringWriter();
            try (PrintWriter pw = new PrintWriter(sw)) {
                e.printStackTrace(pw);
            }
            String stack = sw.toString();
            StringBuilder sb = new StringBuilder(stack.length() + 256);
            // A null message becomes "" and a null thread name becomes "unknown" because quoteJson
            // cannot take null; ts is epoch milliseconds and sdk a bare number, e.g.
            // {"name":"IllegalStateException","message":"",...,"sdk":33}.
            sb.append("{\"name\":").append(quoteJson(e.getClass().getSimpleName())).append(",\"message\":").append(quoteJson(e.getMessage() == null ? "" : e.getMessage())).append(",\"thread\":").append(quoteJson(t.getName() == null ? "unknown" : t.getName())).append(",\"stack\":").append(quoteJson(truncateStack(stack))).append(",\"ts\":").append(System.currentTimeMillis()).append(",\"sdk\":").append(Build.VERSION.SDK_INT).append('}');
            json = sb.toString();
        }
        final File out = new File(ctx.getFilesDir(), "pending_crash.json");
        // Writes into the files directory of ctx; an IOException here propagates to
        // handleUncaughtException, which swallows it.
        FilesKt.writeText(out, json, Charsets.UTF_8);
        Log.e("DemoExtension", "JavaCrashHandler persisted " + e.getClass().getSimpleName() + " -> " + out.getAbsolutePath());
    }

    /** Cuts the stack to {@link #MAX_STACK_CHARS} characters and appends `...<truncated>` when longer. */
    public static String truncateStack(final String stack) {
        if (stack.length() <= MAX_STACK_CHARS) return stack;
        // E.g. a 7,000-character stack keeps its first 6,000 characters plus the 14-character
        // marker, 6,014 in all.
        return stack.substring(0, MAX_STACK_CHARS) + "...<truncated>";
    }

    /**
     * Quotes a string as a JSON string literal: quote, backslash, \n, \r and \t are escaped;
     * other control chars become a space.
     */
    public static String quoteJson(final String s) {
        // Unlike DeviceInfo.jsonEscape, this adds the surrounding quotes and has no empty
        // shortcut: "" gives a pair of quotes, a null s throws, and a<TAB>b becomes "a\tb"
        // including its quotes.
        final StringBuilder sb = new StringBuilder(s.length() + 2);
        sb.append('"');
        for (int i = 0, n = s.length(); i < n; ++i) {
            final char c = s.charAt(i);
            switch (c) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    if (c < 0x20) sb.append(' ');
                    else sb.append(c);
            }
        }
        sb.append('"');
        return sb.toString();
    }
}
