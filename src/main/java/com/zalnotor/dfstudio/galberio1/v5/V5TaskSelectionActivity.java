/*
 * Portrait activity that shows three fixed task labels in a list. The constructor creates a
 * FaceAdapter bound to itemsLiveData and registers a result launcher. onCreate then inflates the
 * layout, attaches the adapter, and sets observers on faceSelected and itemsLiveData. Only after
 * that does it hand the label list to itemsLiveData.
 */
package com.zalnotor.dfstudio.galberio1.v5;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import callbacks.ResultLambda;

import com.zalnotor.dfstudio.R;
import com.zalnotor.dfstudio.galberio1.FaceAdapter;
import com.zalnotor.dfstudio.galberio1.announcementActivity.ActionCallback;

import app.auth.DispatchLambda;
import app.auth.LiveDataObserver;

import java.util.ArrayList;

import java.util.Arrays;

public final class V5TaskSelectionActivity extends AppCompatActivity {
    public static final int DEFAULT_SELECTION;
    public final MutableLiveData faceSelected = new MutableLiveData();
    public final FaceAdapter adapter;
    public final MutableLiveData itemsLiveData = new MutableLiveData();
    public final ActivityResultLauncher<Intent> launcher;

    static {
        DEFAULT_SELECTION = 0;
    }

    public V5TaskSelectionActivity() {
        // The adapter gets the same itemsLiveData instance that onCreate later fills, so both read
        // one source of items.
        FaceAdapter faceAdapter = new FaceAdapter(this, this.itemsLiveData);
        this.adapter = faceAdapter;
        ActivityResultContracts.StartActivityForResult resultContract = new ActivityResultContracts.StartActivityForResult();
        this.launcher = registerForActivityResult(resultContract, new ResultLambda(this, 13));
    }

    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_v5_tasks);
        // 1 is portrait, which locks the screen to that orientation.
        setRequestedOrientation(1);
        // 128 is FLAG_KEEP_SCREEN_ON, which keeps the display awake while this window is visible.
        getWindow().addFlags(128);
        ArrayList list = new ArrayList(Arrays.asList(new String[]{"Face Swap", "Text 2 Image ", "Text 2 Video"}));
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_v5_tasks);
        recyclerView.setAdapter(this.adapter);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        MutableLiveData mutableLiveData = this.faceSelected;
        ActionCallback actionCallback = new ActionCallback(this, 1);
        // Observers are bound to this activity's lifecycle, so they receive updates only while it
        // is active and are removed when it is destroyed.
        mutableLiveData.observe(this, new LiveDataObserver(actionCallback));
        this.itemsLiveData.observe(this, new LiveDataObserver(new DispatchLambda(7, recyclerView, this)));
        // This runs last, after both observers are attached to this activity.
        this.itemsLiveData.setValue(list);
    }
}
