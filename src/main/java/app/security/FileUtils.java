/*
 * Wraps java.io and Kotlin file reads so that every failure becomes false or null instead of an
 * exception; callers must treat null as "no data", which is distinct from an empty file.
 */
package app.security;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.List;

import kotlin.io.FilesKt;
import kotlin.io.TextStreamsKt;
import kotlin.sequences.SequencesKt;
import kotlin.text.Charsets;

/** File helpers that never throw.
 *
 */
public abstract class FileUtils {

    /** {@link File#exists()} that returns false instead of throwing. */
    public static boolean fileExists(String path) {
        try {
            return new File(path).exists();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Reads a UTF-8 text file off disk returning null when the file does not exist, is
     * unreadable, or reading throws.
     */
    public static String readFileText(String path) {
        try {
            File f = new File(path);
            // Existence and readability are checked first so common misses return null without
            // throwing; the whole file is then read into memory at once.
            if (!f.exists() || !f.canRead()) return null;
            return FilesKt.readText(f, Charsets.UTF_8);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Reads up to {@code maxLines} lines from the head of a file. Returns {@code null} when the
     * file is missing, unreadable, or the stream throws.
     */
    public static List<String> readFirstLines(String path, int maxLines) {
        try {
            File f = new File(path);
            if (!f.exists() || !f.canRead()) return null;
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), Charsets.UTF_8));
            try {
                // lineSequence is lazy, so toList must run inside the try before finally closes
                // the reader. take(0) gives an empty list, and a negative maxLines throws, which
                // the outer catch turns into null.
                return SequencesKt.toList(SequencesKt.take(TextStreamsKt.lineSequence(br), maxLines));
            } finally {
                br.close();
            }
        } catch (Throwable ignored) {
            return null;
        }
    }

}
