/*
 * Stand-in for the AIR runtime's launcher activity air.com.adobe.appentry.AppEntry (the runtime
 * is the host program and no registry serves it). A plain Activity: from its creation until it is
 * destroyed it is the activity that FREContext.getActivity() returns.
 */
package air.com.adobe.appentry;

import android.app.Activity;
import android.os.Bundle;

public class AppEntry extends Activity {
    public static volatile AppEntry running;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        running = this;
    }

    @Override
    protected void onDestroy() {
        if (running == this) running = null;
        super.onDestroy();
    }
}
