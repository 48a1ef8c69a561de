/*
 * Calls each function that NativeExtensionContext publishes, as the game's script would, and
 * checks the returned strings and the Android side effects seen through Robolectric shadows. start
 * resets state that outlives a test: it installs AppRun's game-service proxy, clears the
 * permission manager's pending permissions and drops any thermal listener. System.out is captured
 * in printed, because the thermal test checks printed lines, and restore puts the real stream
 * back. The context is created the way the runtime creates it, through createContext(null).
 */
package com.veldeno.extensions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.GameState;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.WindowManager;

import air.air.veldeno.bm.apk.gpu.AIRAppEntry;
import air.air.veldeno.bm.apk.gpu.AppRun;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.veldeno.extensions.permissions.PermissionManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class NativeExtensionContextTest {
    /**
     * Every scan result must match this shape in full: a blocked flag, one of four severities, a
     * primary reason that may be empty and a reason list that may be empty. For example,
     * {"blocked":false,"severity":"OK","primary":"","reasons":[]} matches.
     */
    private static final String SCHEMA =
            "\\{\"blocked\":(true|false),\"severity\":\"(HIGH|MED|LOW|OK)\",\"primary\":\"[A-Z0-9_]*\","
            + "\"reasons\":\\[(\"[A-Z0-9_]+\"(,\"[A-Z0-9_]+\")*)?\\]\\}";

    private ActivityController<AIRAppEntry> controller;
    private Activity activity;
    private FREContext context;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream stdout;

    @Before
    public void start() {
        AppRun.addGameService();
        // The pending set lives on a singleton, so a request made in one test would otherwise
        // carry into the next.
        PermissionManager.INSTANCE.getPendingPermissions().clear();
        // The listener is a static field, so it is cleared before each test.
        ThermalStatusFunction.listener = null;
        controller = Robolectric.buildActivity(AIRAppEntry.class).setup();
        activity = controller.get();
        context = new NativeExtension().createContext(null);
        stdout = System.out;
        // Autoflush makes each println reach the buffer at once.
        System.setOut(new PrintStream(printed, true));
    }

    @After
    public void restore() {
        System.setOut(stdout);
    }

    /**
     * A null result stays null, which is how the tests check functions that return nothing.
     */
    private String call(String name, FREObject... args) {
        FREObject result = context.getFunctions().get(name).call(context, args);
        return result == null ? null : result.getAsString();
    }

    private static FREObject s(String value) {
        return FREObject.newObject(value);
    }

    @Test
    public void requestPermissionShowsTheDialogOnceThenReportsGranted() {
        // The first call shows the system dialog for CAMERA; once it is granted, the same call
        // answers ALREADY_GRANTED without asking again.
        assertEquals("DIALOG_SHOWN", call("requestPermission", s("camera")));
        assertArrayEquals(new String[] {Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertEquals("ALREADY_GRANTED", call("requestPermission", s("camera")));
    }

    @Test
    public void requestPermissionAsksForAListInOneRequest() {
        // Blank entries are dropped and the rest are trimmed, so CAMERA and RECORD_AUDIO are asked
        // for in one request, in list order.
        assertEquals("DIALOG_SHOWN", call("requestPermission", s("camera, ,microphone")));
        assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void requestPermissionRefusesUndeclaredAndUnknownPermissions() {
        // bluetooth is known but not declared by this app. An empty or unknown name gives
        // NOT_APPLICABLE, and none of the three calls asks the user.
        assertEquals("NOT_DECLARED", call("requestPermission", s("bluetooth")));
        assertEquals("NOT_APPLICABLE", call("requestPermission", s("")));
        assertEquals("NOT_APPLICABLE", call("requestPermission", s("foo")));
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void permissionStatusTellsGrantedDeniedAndPermanentlyDenied() {
        // microphone maps to RECORD_AUDIO. Before any request the status is DENIED, after an
        // ungranted request it is PERMANENTLY_DENIED, and once granted it is GRANTED.
        assertEquals("DENIED", PermissionManager.INSTANCE.getPermissionStatus(activity, "microphone"));
        call("requestPermission", s("microphone"));
        assertEquals("PERMANENTLY_DENIED", PermissionManager.INSTANCE.getPermissionStatus(activity, "microphone"));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals("GRANTED", PermissionManager.INSTANCE.getPermissionStatus(activity, "microphone"));
    }

    @Test
    public void openAppSettingsStartsTheAppDetailsPage() {
        // The app details page opens for the app's own package, given as a package: URI.
        assertEquals("OPENED", PermissionManager.INSTANCE.openAppSettings(activity));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next.getAction());
        assertEquals("package:air.air.veldeno.bm.apk.gpu", next.getDataString());
    }

    @Test
    public void securityScanReportsWhatOnlyTheFullScanReads() {
        // The WSA manufacturer makes the full scan report EMU_WSA, while the quick check must not
        // include that reason.
        ShadowBuild.setManufacturer("Microsoft Corporation");
        String full = call("securityScan");
        String quick = call("securityQuickCheck");
        assertTrue(full, full.matches(SCHEMA));
        assertTrue(quick, quick.matches(SCHEMA));
        assertTrue(full, full.contains("\"EMU_WSA\""));
        assertFalse(quick, quick.contains("\"EMU_WSA\""));
    }

    @Test
    public void setGameModeHandsTheStateToTheGameService() {
        // An int 2 is taken as the mode and reported next to the OS mode, which the proxy answers
        // as standard (1). The service receives uninterruptible gameplay.
        assertEquals("OK mode=2 osMode=1", call("setGameMode", FREObject.newObject(2)));
        assertEquals(GameState.MODE_GAMEPLAY_UNINTERRUPTIBLE, AppRun.lastGameState.getMode());
        // No argument and a string "2" both give mode 1, which hands the service interruptible
        // gameplay.
        assertEquals("OK mode=1 osMode=1", call("setGameMode"));
        assertEquals("OK mode=1 osMode=1", call("setGameMode", s("2")));
        assertEquals(GameState.MODE_GAMEPLAY_INTERRUPTIBLE, AppRun.lastGameState.getMode());
        // Once the activity is destroyed, the function answers NO_ACTIVITY.
        controller.pause().stop().destroy();
        assertEquals("NO_ACTIVITY", call("setGameMode", FREObject.newObject(2)));
    }

    @Test
    public void setPerformanceModeKeepsTheScreenOn() {
        // The function returns nothing and sets FLAG_KEEP_SCREEN_ON on the activity's window.
        assertNull(call("setPerformanceMode"));
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void showLocalNotificationPostsOnTheChannelWithTheDeepLink() {
        // The arguments are id, title, body and link. The notification is posted as id 7 on an
        // existing channel, and its tap intent carries the link both as data and as an extra.
        assertEquals("OK", call("showLocalNotification", s("7"), s("Title"), s("Body"), s("game://news")));
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(7);
        assertNotNull(nm.getNotificationChannel(n.getChannelId()));
        assertEquals("Title", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body", n.extras.getString(Notification.EXTRA_TEXT));
        Intent launch = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("game://news", launch.getDataString());
        assertEquals("game://news", launch.getStringExtra("boomzbm.notification.deepLink"));
    }

    @Test
    public void showLocalNotificationRejectsEmptyTextAndTakesAnyId() {
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // An empty title with an empty body posts nothing. A non-numeric id such as news is still
        // accepted and posts one notification.
        assertEquals("EMPTY", call("showLocalNotification", s("8"), s(""), s(""), s("")));
        assertEquals(0, shadowOf(nm).size());
        assertEquals("OK", call("showLocalNotification", s("news"), s("Title"), s(""), s("")));
        assertEquals(1, shadowOf(nm).size());
    }

    @Test
    public void thermalStatusDispatchesLevelsUntilStopped() {
        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        ShadowPowerManager shadow = shadowOf(pm);
        // The first line reports status 0 from the start and status 3 follows the change. After
        // stop no listener remains, so status 4 prints nothing.
        assertNull(call("thermalStatus"));
        shadow.setCurrentThermalStatus(3);
        assertNull(call("thermalStatus", s("stop")));
        assertTrue(shadow.getThermalStatusListeners().isEmpty());
        shadow.setCurrentThermalStatus(4);
        assertEquals("status THERMAL 0\nstatus THERMAL 3\n", printed.toString());
    }
}
