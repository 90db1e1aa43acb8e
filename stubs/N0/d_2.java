/*
 * Declaration-only stand-in: AndroidX WebKit's web message listener, merged by the optimizer into app/wrapper/TaggedWrapper under this name.
 * No job of the app reaches it.
 */
package N0;

import android.net.Uri;
import android.webkit.WebView;

public interface d_2 {
    void onPostMessage(WebView view, c_2 message, Uri sourceOrigin, boolean isMainFrame, O0.i replyProxy);
}
