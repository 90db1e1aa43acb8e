/*
 * Click listener whose onClick does nothing, shared through the single static instance.
 */
package app.faceset;

import android.view.View;

public final class EmptyClickListener implements View.OnClickListener {
    public static final EmptyClickListener instance = new EmptyClickListener();

    @Override
    public final void onClick(View it) {
    }
}
