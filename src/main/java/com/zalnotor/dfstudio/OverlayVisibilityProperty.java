/*
 * Boolean delegate behind MainActivity.overlayVisibility: each new value reaching c shows
 * overlayFrame for true and makes it invisible for false.
 */
package com.zalnotor.dfstudio;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.login.IdRegistry;

import m.n.a;
import m.q.f;

public final class OverlayVisibilityProperty extends a {
    public final Object initialValue;
    public final MainActivity activity;

    // Shows the overlay frame while the value is true
    @Override
    public void c(f property, Object oldValue, Object newValue) {
        // Unboxing means a null new value throws NullPointerException.
        boolean isVisible = (Boolean) newValue;

        if (isVisible) {
            ConstraintLayout overlayFrame = (ConstraintLayout) (activity._$_findCachedViewById(IdRegistry.overlayFrame));
            overlayFrame.setVisibility(0);
        } else {
            ConstraintLayout overlayFrame = (ConstraintLayout) (activity._$_findCachedViewById(IdRegistry.overlayFrame));
            overlayFrame.setVisibility(4);
        }
    }

    /**
     * startValue goes to the superclass and initialValue to the field; MainActivity passes false
     * for both.
     */
    public OverlayVisibilityProperty(Object initialValue, Object startValue, MainActivity activity) {
        super(startValue);
        this.initialValue = initialValue;
        this.activity = activity;
    }
}
