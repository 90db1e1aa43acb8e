/*
 * Opens the in-screen store. A click makes the store fragment container visible and then wires the
 * store's back button to hide it again.
 */
package app.download;

import android.view.View;
import android.widget.Button;

import androidx.fragment.app.FragmentContainerView;

import app.login.IdRegistry;

import com.zalnotor.dfstudio.R;

public final class StoreOpenClickListener implements View.OnClickListener {
    public final FacesetQueryListener queryListener;

    public StoreOpenClickListener(FacesetQueryListener queryListener) {
        this.queryListener = queryListener;
    }

    @Override
    public final void onClick(View view) {
        // Setting visibility to 0 (VISIBLE) shows the container. The back handler below uses 4
        // (INVISIBLE), which hides it but keeps its layout space.
        FragmentContainerView fragmentContainerView = (FragmentContainerView) this.queryListener.loader.outer.findCachedView(IdRegistry.storeFragment);
        m.m.c.g.c(fragmentContainerView, "storeFragment");
        fragmentContainerView.setVisibility(0);
        ((Button) ((FragmentContainerView) this.queryListener.loader.outer.findCachedView(IdRegistry.storeFragment)).findViewById(R.id.storeBackButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                FragmentContainerView fragmentContainerView = (FragmentContainerView) StoreOpenClickListener.this.queryListener.loader.outer.findCachedView(IdRegistry.storeFragment);
                m.m.c.g.c(fragmentContainerView, "storeFragment");
                fragmentContainerView.setVisibility(4);
            }
        });
    }
}
