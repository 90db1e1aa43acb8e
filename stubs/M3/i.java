/*
 * Declaration-only stand-in: Material's TabLayout tab view as the tab indicator code merged into
 * faceset/FaceSetUtils sees it (its content size getters are package-private in the real
 * TabLayout.TabView, so the merged code names this type). No job of the app reaches it.
 */
package M3;

import android.content.Context;
import android.view.View;

public class i extends View {
    public i(Context context) {
        super(context);
    }

    public int getContentWidth() {
        return 0;
    }

    public int getContentHeight() {
        return 0;
    }
}
