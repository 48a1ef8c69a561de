package app.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.PowerManager;

import air.air.veldeno.bm.apk.gpu.AIRAppEntry;

import com.adobe.fre.FREContext;
import com.veldeno.extensions.NativeExtension;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    @Test
    public void deviceInfoEscapesValuesAndWritesSdkAsANumber() {
        ShadowBuild.setBrand("a\"b");
        ShadowBuild.setModel("c\\d");
        ShadowBuild.setDevice("e\u0001f");
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a", "armeabi-v7a"});
        String json = DeviceInfo.toJson();
        assertTrue(json, json.startsWith("{\"brand\":\"a\\\"b\","));
        assertTrue(json, json.contains(",\"model\":\"c\\\\d\","));
        assertTrue(json, json.contains(",\"device\":\"e f\","));
        assertTrue(json, json.contains(",\"sdk\":35,"));
        assertTrue(json, json.endsWith(",\"abi\":\"arm64-v8a\"}"));
    }

    @Test
    public void crashHandlerPersistsAnUncaughtCrashOnceAndHandsItOn() throws Exception {
        Activity activity = Robolectric.buildActivity(AIRAppEntry.class).setup().get();
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        AtomicReference<Throwable> handedOn = new AtomicReference<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.set(e));
        CrashHandler.installed = false;
        try {
            CrashHandler.installHandler(activity);
            IllegalStateException crash = new IllegalStateException("boom");
            StackTraceElement[] deep = new StackTraceElement[400];
            Arrays.fill(deep, new StackTraceElement("game.Loop", "tick", "Loop.java", 42));
            crash.setStackTrace(deep);
            Thread worker = new Thread(() -> {
                throw crash;
            }, "worker");
            worker.start();
            worker.join();
            assertSame(crash, handedOn.get());

            String json = CrashHandler.consumePendingCrash(activity);
            assertTrue(json, json.startsWith(
                    "{\"name\":\"IllegalStateException\",\"message\":\"boom\",\"thread\":\"worker\",\"stack\":"));
            assertTrue(json, json.contains("...<truncated>\",\"ts\":"));
            assertNull(CrashHandler.consumePendingCrash(activity));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
            CrashHandler.installed = false;
        }
    }

    @Test
    public void batteryExemptionReadsThePowerManagerAndFailsOpen() {
        Activity activity = Robolectric.buildActivity(AIRAppEntry.class).setup().get();
        FREContext context = new NativeExtension().createContext(null);
        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        shadowOf(pm).setIgnoringBatteryOptimizations(activity.getPackageName(), false);
        assertFalse(BatteryExemption.isIgnoringBatteryOptimizations(context));
        shadowOf(pm).setIgnoringBatteryOptimizations(activity.getPackageName(), true);
        assertTrue(BatteryExemption.isIgnoringBatteryOptimizations(context));
        assertTrue(BatteryExemption.isIgnoringBatteryOptimizations(null));
    }
}
