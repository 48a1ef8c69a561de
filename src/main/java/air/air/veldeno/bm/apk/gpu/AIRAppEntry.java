/*
 * Declares an empty subclass that adds nothing and inherits all behavior from AppEntry.
 */
package air.air.veldeno.bm.apk.gpu;

import air.com.adobe.appentry.AppEntry;

public class AIRAppEntry extends AppEntry {

}
