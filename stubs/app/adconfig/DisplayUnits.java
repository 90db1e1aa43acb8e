/*
 * Declaration-only stand-in: the Mobile Ads client's display helper (pixels to density-independent pixels) that the optimizer merged into app/signals/SignalUtils under this
 * name. No job of the app reaches it.
 */
package app.adconfig;

import android.content.Context;

public final class DisplayUnits {
    public static final DisplayUnits instance = new DisplayUnits();

    public final DensityConverter densityConverter = new DensityConverter();

    private DisplayUnits() {
    }

    public static final class DensityConverter {
        /** px in density-independent pixels of the context's display. */
        public int convert(Context context, int px) {
            if (context == null) {
                return px;
            }
            return Math.round(px / context.getResources().getDisplayMetrics().density);
        }
    }
}
