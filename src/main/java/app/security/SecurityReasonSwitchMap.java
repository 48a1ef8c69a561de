/*
 * Holds a lookup table that turns a SecurityReason ordinal into a small case index, so a switch
 * over the emulator reasons can branch on the numbers 1 to 15. The table is filled once in the
 * static initializer and then read through the public array.
 */
package app.security;

import com.veldeno.extensions.security.SecurityReason;

/** Maps {@link SecurityReason} ordinals to switch case indices for the emulator reasons. */
public abstract class SecurityReasonSwitchMap {
    /**
     * Indexed by ordinal(); entries for reasons not listed below stay 0, which matches none of the
     * case indices 1 to 15.
     */
    public static final int[] EMULATOR_REASON_CASES;

    static {
        // Sized from values() so every ordinal of the enum as loaded at run time is a valid index.
        int[] map = new int[SecurityReason.values().length];
        try {
            // Each assignment has its own try, so a constant missing from the loaded enum
            // (NoSuchFieldError) leaves only its own slot at 0 while the rest still fill; e.g.
            // EMU_X86_HOST's slot gets 14.
            map[SecurityReason.EMU_WSA.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[SecurityReason.EMU_ARC.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[SecurityReason.EMU_WAYDROID.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[SecurityReason.EMU_GENYMOTION.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[SecurityReason.EMU_BLUESTACKS.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[SecurityReason.EMU_NOX.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[SecurityReason.EMU_LDPLAYER.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[SecurityReason.EMU_MEMU.ordinal()] = 8;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[SecurityReason.EMU_MUMU.ordinal()] = 9;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[SecurityReason.EMU_VMOS.ordinal()] = 10;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[SecurityReason.EMU_ANDROID_STUDIO.ordinal()] = 11;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[SecurityReason.EMU_HYPERV.ordinal()] = 12;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[SecurityReason.EMU_CLONED_APP.ordinal()] = 13;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[SecurityReason.EMU_X86_HOST.ordinal()] = 14;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[SecurityReason.EMU_GENERIC_QEMU.ordinal()] = 15;
        } catch (NoSuchFieldError ignored) {
        }
        EMULATOR_REASON_CASES = map;
    }
}
