/*
 * MediaController whose show override ignores the requested timeout and always calls
 * super.show(0). A timeout of 0 keeps the controls on screen until hide is called. Every mode
 * value behaves the same.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice;

import android.content.Context;
import android.widget.MediaController;

public final class AlwaysVisibleMediaController extends MediaController {
    public final int mode;

    public AlwaysVisibleMediaController(Context context, int mode2) {
        super(context);
        this.mode = mode2;
    }

    public AlwaysVisibleMediaController(Context context) {
        this(context, 0);
    }

    public final void show(int i6) {
        switch (this.mode) {
            case 0:
                super.show(0);
                return;
            case 1:
                super.show(0);
                return;
            default:
                super.show(0);
                return;
        }
    }
}
