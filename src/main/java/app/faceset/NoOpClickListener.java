package app.faceset;

import android.view.View;

public final class NoOpClickListener implements View.OnClickListener {
    /**
     * Shared stateless instance; installing it replaces a listener a recycled holder kept.
     */
    public static final NoOpClickListener instance = new NoOpClickListener();

    public NoOpClickListener() {
    }

    /**
     * The form the current screens use; kind tells the callers apart and changes nothing.
     */
    public NoOpClickListener(int kind) {
    }

    @Override
    public final void onClick(View it) { }
}
