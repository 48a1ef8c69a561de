/*
 * Starts the app's entry activity under Robolectric and checks that a MAIN/LAUNCHER intent within
 * its own package resolves to that activity. It also pins what the manifest declares, through the
 * permission manager.
 */
package air.air.veldeno.bm.apk.gpu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.veldeno.extensions.permissions.PermissionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AIRAppEntryTest {
    @Test
    public void startsAsTheLauncherActivityWithTheDeclaredPermissions() {
        AIRAppEntry activity = Robolectric.buildActivity(AIRAppEntry.class).setup().get();
        // Limiting the intent to this package keeps the lookup from resolving to another installed
        // app's launcher.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(activity.getPackageName());
        ResolveInfo launcher = activity.getPackageManager().resolveActivity(main, 0);
        assertEquals(AIRAppEntry.class.getName(), launcher.activityInfo.name);
        // CAMERA must stay declared and BLUETOOTH_CONNECT must stay absent; the permission tests
        // elsewhere rely on both.
        assertTrue(PermissionManager.INSTANCE.isPermissionDeclared(activity, Manifest.permission.CAMERA));
        assertFalse(PermissionManager.INSTANCE.isPermissionDeclared(activity, Manifest.permission.BLUETOOTH_CONNECT));
    }
}
