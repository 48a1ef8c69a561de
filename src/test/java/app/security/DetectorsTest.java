/*
 * Exercises each security detector and the scanner on a Robolectric activity by setting up the
 * condition a detector looks for, then asserting on the SecurityReason values it returns.
 * Conditions come from Robolectric shadows (installed packages, Build fields, sensors, system
 * features, cameras, install source), from real JVM threads, processes and sockets, and from a
 * sticky broadcast. start builds a fresh activity before each test. Several tests flip a condition
 * and run a new detector again, showing that a reason both appears and goes away.
 */
package app.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraManager;
import android.os.BatteryManager;

import air.air.veldeno.bm.apk.gpu.AIRAppEntry;

import com.veldeno.extensions.security.EmulatorDetector;
import com.veldeno.extensions.security.SecurityReason;
import com.veldeno.extensions.security.SecurityScanner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class DetectorsTest {
    private Activity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(AIRAppEntry.class).setup().get();
    }

    /**
     * Registers a PackageInfo carrying only a package name, which is enough for the detectors here
     * to see that app as installed.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    @Test
    public void quickScanOnAPlainDeviceHasNoFridaLibraryOrJdwpThread() {
        // The quick scan returns a report string, so reason names are checked by substring; on the
        // plain test JVM neither name may appear.
        String report = SecurityScanner.INSTANCE.quickScan(activity);
        assertFalse(report, report.contains("HOOK_FRIDA_LIBRARY"));
        assertFalse(report, report.contains("DEBUG_JDWP_THREAD"));
    }

    @Test
    public void debuggerDetectorFindsAJdwpThread() throws Exception {
        // The latch keeps the fake thread alive while detect runs; counting down in finally lets
        // it end and join return even if the assertion fails.
        CountDownLatch done = new CountDownLatch(1);
        // The thread only waits, so its name is all that marks it as a debugger thread.
        Thread jdwp = new Thread(() -> {
            try {
                done.await();
            } catch (InterruptedException ignored) {
            }
        }, "jdwp-handshake");
        jdwp.start();
        try {
            assertTrue(new DebuggerDetector().detect(activity).contains(SecurityReason.DEBUG_JDWP_THREAD));
        } finally {
            done.countDown();
            jdwp.join();
        }
    }

    @Test
    public void analysisToolDetectorScansProcessesWithoutFlaggingLoginShells() throws Exception {
        // The last argument becomes the script's $0, so this process's command line carries the
        // word objection. Because ':' follows sleep, sleep is not the last command, and the shell
        // stays alive with that command line.
        Process objection = new ProcessBuilder("/bin/sh", "-c", "sleep 30; :", "objection").start();
        // exec -a gives sleep an argv[0] that begins with '-', as a login shell's does; the
        // detector must not report a gdb reason for it.
        Process loginShellLike = new ProcessBuilder("/bin/bash", "-c", "exec -a -sleeper sleep 30").start();
        try {
            // Gives both processes time to start, so they are running when the detector lists
            // processes.
            Thread.sleep(300);
            List<SecurityReason> reasons = new AnalysisToolDetector().detect(activity);
            assertTrue(reasons.toString(), reasons.contains(SecurityReason.TOOL_OBJECTION));
            assertFalse(reasons.toString(), reasons.contains(SecurityReason.TOOL_GDB_RUNNING));
        } finally {
            // Destroying both in finally keeps the 30-second sleeps from outliving the test.
            objection.destroy();
            loginShellLike.destroy();
        }
    }

    @Test
    public void emulatorDetectorNamesWsa() {
        // The manufacturer string alone is enough for the emulator detector to report WSA, both as
        // a reason and as its reason name.
        ShadowBuild.setManufacturer("Microsoft Corporation");
        EmulatorDetector detector = new EmulatorDetector();
        assertTrue(detector.detect(activity).contains(SecurityReason.EMU_WSA));
        assertEquals("WSA", detector.getReasonName(activity));
    }

    @Test
    public void packageDetectorsFindTheirTools() {
        // One package per detector: the hook-tool detector must report the Lucky Patcher package
        // and the root detector the Magisk package.
        install("com.chelpus.luckypatcher");
        install("com.topjohnwu.magisk");
        assertTrue(new HookToolDetector().detect(activity).contains(SecurityReason.TOOL_LUCKY_PATCHER));
        assertTrue(new RootDetector().detect(activity).contains(SecurityReason.ROOT_APP_PRESENT));
    }

    @Test
    public void xposedDetectorTellsLsposedFromXposed() {
        // With only the classic installer present, LSPosed must not be reported; installing the
        // LSPosed manager afterwards adds HOOK_LSPOSED.
        install("de.robv.android.xposed.installer");
        List<SecurityReason> xposed = new XposedDetector().detect(activity);
        assertTrue(xposed.contains(SecurityReason.HOOK_XPOSED));
        assertFalse(xposed.contains(SecurityReason.HOOK_LSPOSED));
        install("org.lsposed.manager");
        assertTrue(new XposedDetector().detect(activity).contains(SecurityReason.HOOK_LSPOSED));
    }

    @Test
    public void tamperDetectorFlagsAnUnlistedInstaller() {
        String pkg = activity.getPackageName();
        // An installer outside the detector's accepted set flags TAMPER_INSTALLER; after switching
        // to com.android.vending, a new detector reports no installer tamper.
        shadowOf(activity.getPackageManager()).setInstallSourceInfo(pkg, "org.example.store", "org.example.store");
        assertTrue(new TamperDetector().detect(activity).contains(SecurityReason.TAMPER_INSTALLER));
        shadowOf(activity.getPackageManager()).setInstallSourceInfo(pkg, "com.android.vending", "com.android.vending");
        assertFalse(new TamperDetector().detect(activity).contains(SecurityReason.TAMPER_INSTALLER));
    }

    @Test
    public void hardwareAnomalyDetectorCountsSensorsAndReadsTheBattery() {
        SensorManager sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // Types 1 to 7 leave out proximity (type 8). With them the detector still reports sensors
        // missing, and adding proximity clears that.
        for (int type = 1; type <= 7; type++) shadowOf(sm).addSensor(ShadowSensor.newInstance(type));
        assertTrue(new HardwareAnomalyDetector().detect(activity).contains(SecurityReason.HW_SENSORS_MISSING));
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
        assertFalse(new HardwareAnomalyDetector().detect(activity).contains(SecurityReason.HW_SENSORS_MISSING));

        // No battery broadcast has been sent yet, so no anomaly is reported. A sticky
        // ACTION_BATTERY_CHANGED with voltage 0 and temperature 0 then makes it report one.
        assertFalse(new HardwareAnomalyDetector().detect(activity).contains(SecurityReason.HW_BATTERY_ANOMALY));
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 0).putExtra(BatteryManager.EXTRA_TEMPERATURE, 0));
        assertTrue(new HardwareAnomalyDetector().detect(activity).contains(SecurityReason.HW_BATTERY_ANOMALY));
    }

    @Test
    public void fridaDetectorFindsTheServerPort() throws Exception {
        // The port is bound on loopback only for the try block, and the detector must see
        // something listening there while it is open.
        try (ServerSocket frida = new ServerSocket(27042, 1, InetAddress.getLoopbackAddress())) {
            assertTrue(new FridaDetector().detect(activity).contains(SecurityReason.HOOK_FRIDA_PORT));
        }
    }

    @Test
    public void fullScanCarriesTheDeepHardwareHints() {
        PackageManager pm = activity.getPackageManager();
        // With every touchscreen feature off and no camera registered, the full scan must list
        // both hints. Names are matched with their quotes so one name cannot match inside a longer
        // one.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH, false);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT, false);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_JAZZHAND, false);
        String bare = SecurityScanner.INSTANCE.scan(activity);
        assertTrue(bare, bare.contains("\"HW_NO_CAMERA\""));
        assertTrue(bare, bare.contains("\"HW_MULTITOUCH_MISSING\""));

        // Turning only the basic touchscreen back on and adding one camera clears both hints, even
        // though the multitouch features stay off.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
        CameraManager cameras = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        String equipped = SecurityScanner.INSTANCE.scan(activity);
        assertFalse(equipped, equipped.contains("\"HW_NO_CAMERA\""));
        assertFalse(equipped, equipped.contains("\"HW_MULTITOUCH_MISSING\""));
    }
}
