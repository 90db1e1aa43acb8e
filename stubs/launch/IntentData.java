/*
 * Declaration-only stand-in: AdMob's launcher intent info (a ready intent, or the URL, type, package, component and flags to build one), merged by the optimizer into app/overlay/IntentLauncher under this name.
 * No job of the app reaches it.
 */
package launch;

import android.content.Intent;

public class IntentData {
    public boolean useDataUri;
    public Intent intent;
    public String url;
    public String mimeType;
    public String packageName;
    public String componentName;
    public String flags;
}
