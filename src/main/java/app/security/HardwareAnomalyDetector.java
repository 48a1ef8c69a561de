/*
 * Runs four independent emulator heuristics and returns one SecurityReason for each signal that
 * fires, in signal order, so the list holds zero to four entries. All checks share one outer try:
 * if any step throws, the remaining signals are skipped and whatever was found so far is returned.
 * A null context still allows the ABI check, which needs only Build.
 */
package app.security;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Build;

import com.veldeno.extensions.security.Detector;
import com.veldeno.extensions.security.SecurityReason;

import java.util.ArrayList;
import java.util.List;

/**
 * Flags hardware traits typical of emulators:
 *
 * <ul>
 *   <li>All supported ABIs are x86 / x86_64 (real phones carry arm / arm64 ABIs).
 *   <li>Very low sensor count; some emulators expose only a handful of synthetic sensors.
 *   <li>Telephony feature stripped; emulators without a telephony stack often miss
 *       {@code PackageManager.FEATURE_TELEPHONY}.
 *   <li>Battery voltage and temperature both reported as zero.
 * </ul>
 *
 * <p>Synchronous, no permissions beyond reading the sticky {@code BATTERY_CHANGED} broadcast;
 * fast = true.
 */
public final class HardwareAnomalyDetector implements Detector {

    /** Minimum sensor count as a "looks like a real device" gate (heuristic). */
    private static final int MIN_SENSOR_COUNT = 8;

    @Override
    public String getName() {
        return "hwAnomaly";
    }

    @Override
    public boolean getFast() {
        return true;
    }

    @Override
    public List<SecurityReason> detect(Context ctx) {
        // Capacity 2 is only a hint; up to four findings can be added.
        List<SecurityReason> findings = new ArrayList<>(2);
        try {

            // --- Signal 1: ABI is x86 / x86_64 only ---
            // Flagged only when every supported ABI is x86 or x86_64.
            String[] abis = Build.SUPPORTED_ABIS;
            if (abis != null && abis.length > 0) {
                boolean allX86 = true;
                for (String a : abis) {
                    // A null entry or any entry other than x86 or x86_64 clears the flag, and the
                    // comparison ignores case. E.g. {"x86_64","x86"} is flagged, while
                    // {"x86_64","arm64-v8a"} is not.
                    if (a == null || !(a.equalsIgnoreCase("x86") || a.equalsIgnoreCase("x86_64"))) {
                        allX86 = false;
                        break;
                    }
                }
                if (allX86) findings.add(SecurityReason.HW_ABI_ONLY_X86);
            }

            // --- Signal 2: SensorManager barely reports anything ---
            if (ctx != null) {
                final Object sm = ctx.getSystemService(Context.SENSOR_SERVICE);
                final SensorManager sensorManager = sm instanceof SensorManager ? (SensorManager) sm : null;
                if (sensorManager != null) {
                    List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
                    // Counts sensors of every type; e.g. 7 sensors flags the device, 8 does not.
                    if (sensors.size() < MIN_SENSOR_COUNT) {
                        findings.add(SecurityReason.HW_SENSORS_MISSING);
                    }
                }
            }

            // --- Signal 3: missing telephony feature ---
            if (ctx != null) {
                final PackageManager pm = ctx.getPackageManager();
                // Any of the generic, GSM or CDMA telephony features counts as present, so only a
                // device lacking all three is flagged.
                boolean hasTelephony = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY) || pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY_GSM) || pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY_CDMA);
                if (!hasTelephony) {
                    findings.add(SecurityReason.HW_TELEPHONY_MISSING);
                }
            }

            // --- Signal 4: battery voltage and temperature both zero ---

            if (ctx != null) {
                Intent batt = null;
                try {
                    // With a null receiver, registerReceiver returns the current sticky
                    // BATTERY_CHANGED intent without registering anything, so nothing needs
                    // unregistering later.
                    batt = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                } catch (Throwable ignored) {
                    batt = null;
                }
                if (batt != null) {
                    // The -1 defaults mean a missing extra never counts as zero; voltage and
                    // temperature must both read exactly 0 to flag.
                    int voltage = batt.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
                    int temp = batt.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
                    if (voltage == 0 && temp == 0) {
                        findings.add(SecurityReason.HW_BATTERY_ANOMALY);
                    }
                }
            }
        } catch (Throwable ignored) {
            // best effort; never throw, return what was found so far.
        }
        return findings;
    }
}
