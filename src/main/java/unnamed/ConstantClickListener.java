/*
 * Provides three shared click listeners for kinds 0 to 2, whose clicks return without any effect;
 * a listener built with any other kind throws NullPointerException on click, since throw null does
 * so.
 */
package unnamed;

import android.view.View;

public final class ConstantClickListener implements View.OnClickListener {
    public static final ConstantClickListener KIND_NONE = new ConstantClickListener(0);
    public static final ConstantClickListener KIND_ONE = new ConstantClickListener(1);
    public static final ConstantClickListener KIND_TWO = new ConstantClickListener(2);
    public final int kind;

    public ConstantClickListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        // The known kinds only consume the click.
        switch (kind) {
            case 0:
            case 1:
            case 2:
                return;
            default:
                throw null;
        }
    }
}
