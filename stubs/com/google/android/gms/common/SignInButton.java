// Stand-in for Google sign-in's SignInButton: a frame with a "Sign in" button whose clicks go to the frame's click listener.
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

/**
 * Wraps a plain Button labelled "Sign in" and passes its clicks, reported as from this frame, to
 * the set listener; enabling follows the frame.
 */
public final class SignInButton extends FrameLayout implements View.OnClickListener {
    private Button button;
    private View.OnClickListener listener;

    public SignInButton(Context context) {
        this(context, null);
    }

    public SignInButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SignInButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        button = new Button(context);
        button.setText("Sign in");
        button.setEnabled(isEnabled());
        button.setOnClickListener(this);
        addView(button, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        listener = l;
    }

    @Override
    public void onClick(View view) {
        if (listener != null && view == button) listener.onClick(this);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (button != null) button.setEnabled(enabled);
    }
}
