/*
 * Activity that only inflates activity_job_create_help as its content view and holds no state or
 * logic of its own.
 */
package com.zalnotor.dfstudio.utils;

import android.os.Bundle;

import com.zalnotor.dfstudio.R;

import ui.BaseActivity;

public final class JobCreateHelpActivity extends BaseActivity {
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_job_create_help);
    }
}
