/*
 * Activity that only inflates activity_faceset_help as its content view and holds no state or
 * logic of its own.
 */
package com.zalnotor.dfstudio.utils;

import android.os.Bundle;

import com.zalnotor.dfstudio.R;

import androidx.appcompat.app.AppCompatActivity;

public final class FacesetHelpActivity extends AppCompatActivity {
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_faceset_help);
    }
}
