/*
 * Runs the screen for one faceset. On creation it sets up ads, reads the faceset id from the
 * launching intent, makes local folders for source and extracted thumbnails, and loads the faceset
 * document from Firestore. Uploads, deletions and the loaded state are driven by three observable
 * properties whose delegates react whenever a value is set, reading and changing this activity's
 * public fields. Picked images arrive in onActivityResult and queue in preUploadImageList, and
 * submitJob checks image limits before querying the jobs collection. Views come from a lazily
 * filled cache, and every alert reuses one overlay card.
 */
package com.zalnotor.dfstudio.galberio0.jobs;

import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.billing.JobHandler;
import app.billing.ThumbnailKt;
import app.renrara.jobs.StoreFragment;
import app.download.FacesetJobItem;
import app.download.FullScreenAdCallback;
import app.download.InterstitialAdCallback;
import app.download.JobQueryListener;
import app.faceset.FacesetImageItem;
import app.login.IdRegistry;

import c.c.b.c.h.a.jq;

import com.zalnotor.dfstudio.R;
import com.zalnotor.dfstudio.utils.FacesetHelpActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KProperty;

import m.j.a;

public final class FacesetJob extends AppCompatActivity {
    /**
     * Holds the references for uploadCount, deleteCount and isFacesetLoaded at indexes 0, 1 and 2;
     * each getter and setter passes the matching entry to its delegate.
     */
    public static final KProperty[] observedProperties;
    public JobHandler facesetDb;
    public long startTimeMillis;
    public long endTimeMillis;
    /**
     * While true, the upload and delete observers do nothing, and the loaded observer neither
     * enables submission nor hides the loading overlay.
     */
    public boolean isBusy;
    public File facesetDir;
    public File facesetIdDir;
    public File facesetIdSourceDir;
    public File facesetIdExtractedDir;
    public InterstitialAd interstitialAd;
    public AdView mAdView;
    /**
     * Read by the upload observer after the last queued image fails to open: zero leads to an
     * error message and reset controls, any other value to saving the source list to Firestore.
     */
    public int pendingExtractionCount;
    /**
     * Created on the first findCachedView call; maps view ids to views.
     */
    public HashMap viewCache;
    public String logTag = "FacesetJob";
    /**
     * Stays empty until onCreate reads the intent; the upload and delete observers do nothing
     * while it is empty.
     */
    public String facesetId = "";
    public String facesetName = "";
    /**
     * Replaced by the fetched document in FacesetFetchListener; its pre- and post-extracted URI
     * lists are what the observers read and edit.
     */
    public FacesetJobItem facesetJobItem = new FacesetJobItem();
    /**
     * URIs picked in the image chooser that wait for upload; the upload counter is a one-based
     * position in this list.
     */
    public final ArrayList<String> preUploadImageList = new ArrayList<>();
    public final ArrayList<FacesetImageItem> sourceImageItems = new ArrayList<>();
    public final ArrayList<FacesetImageItem> extractedImageItems = new ArrayList<>();
    /**
     * The delete counter is a one-based position in this list or in extractedFileNames, depending
     * on currentTab.
     */
    public final ArrayList<String> sourceFileNames = new ArrayList<>();
    public final ArrayList<String> extractedFileNames = new ArrayList<>();
    public final FirebaseFirestore firebaseFirestore;
    public final FirebaseUser firebaseUser;
    public final CollectionReference facesetsRef;
    public final CollectionReference jobsRef;
    /**
     * Starts as source; the delete observer treats any other value as the extracted tab.
     */
    public String currentTab;
    public final ReadWriteProperty uploadCountProperty;
    public final ReadWriteProperty deleteCountProperty;
    public final ReadWriteProperty facesetLoadedProperty;
    /**
     * Filled from resources in onCreate before any interstitial load is started.
     */
    public String interstitialAdUnitId;

    // property references handed to the observable delegates
    static {
        // The order set here fixes the indexes used by every property accessor below.
        KProperty[] properties = new KProperty[3];
        MutablePropertyReference1Impl uploadCountRef = new MutablePropertyReference1Impl(FacesetJob.class, "uploadCount", "getUploadCount()I", 0);
        Reflection.mutableProperty1(uploadCountRef);
        properties[0] = uploadCountRef;
        MutablePropertyReference1Impl deleteCountRef = new MutablePropertyReference1Impl(FacesetJob.class, "deleteCount", "getDeleteCount()I", 0);
        Reflection.mutableProperty1(deleteCountRef);
        properties[1] = deleteCountRef;
        MutablePropertyReference1Impl facesetLoadedRef = new MutablePropertyReference1Impl(FacesetJob.class, "isFacesetLoaded", "isFacesetLoaded()Z", 0);
        Reflection.mutableProperty1(facesetLoadedRef);
        properties[2] = facesetLoadedRef;
        observedProperties = properties;
    }

    /**
     * Expects a signed-in user, since getUid is called on the current user directly when the
     * collection paths are built.
     */
    public FacesetJob() {
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        firebaseFirestore = firestore;
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        firebaseUser = currentUser;
        facesetsRef = firebaseFirestore.collection("/users/" + firebaseUser.getUid() + "/facesets/");
        jobsRef = firebaseFirestore.collection("/users/" + firebaseUser.getUid() + "/jobs/");
        currentTab = "source";
        // Counters start at 0 and the loaded flag at false; the second argument is the value each
        // delegate stores first.
        uploadCountProperty = new UploadCountObserver(0, 0, this);
        deleteCountProperty = new DeleteCountObserver(0, 0, this);
        facesetLoadedProperty = new FacesetLoadedObserver(false, false, this);
        interstitialAdUnitId = "";
    }

    /**
     * Shows the loading overlay first; a limit alert then keeps the activity open, while a passing
     * check queries the user's jobs with a jobStatus filter built from ended and failed.
     */
    public static final void submitJob(FacesetJob job) {
        ConstraintLayout overlayLoading = (ConstraintLayout) job.findCachedView(IdRegistry.overlayLoading);
        overlayLoading.setVisibility(0);
        // Checks run in order: at least one source image, fewer than 500 extracted, then at most
        // 500 in total.
        if (job.facesetJobItem.facesetSourceCount < 1) {
            job.showAlert("You must have at least (1) images to submit. Please upload some more images to continue.", false);
        } else if (job.facesetJobItem.facesetExtractedCount >= 500) {
            job.showAlert("You are at the maximum amount of extracted images (500). Please delete some extracted images to continue.", false);
        } else if (job.facesetJobItem.facesetExtractedCount + job.facesetJobItem.facesetSourceCount > 500) {
            job.showAlert("You will be above the maximum amount of extracted images (500). Please delete some images to continue.", false);
        } else {
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user == null) {
                // Without a signed-in user the activity simply closes.
                job.finish();
            } else {
                CollectionReference jobUserRef = job.firebaseFirestore.collection("/users/" + user.getUid() + "/jobs");
                Task<QuerySnapshot> jobsTask = jobUserRef.whereEqualTo("userId", user.getUid())
                        .n("jobStatus", a.a(new String[]{"ended", "failed"})).get();
                // JobQueryListener receives the activity and the jobs collection along with the
                // query result.
                JobQueryListener listener = new JobQueryListener<>(job, jobUserRef);
                jobsTask.addOnCompleteListener(TaskExecutors.MAIN_THREAD, listener);
            }
        }
    }

    public static final int getDeleteCount(FacesetJob job) {
        // Reads the delete counter through its delegate, using reference index 1.
        return ((Number) job.deleteCountProperty.getValue(job, observedProperties[1])).intValue();
    }

    public static final void loadInterstitialAd(FacesetJob job) {
        AdRequest adRequest = new AdRequest.Builder().build();
        // The load completes asynchronously and reports to InterstitialAdCallback with this
        // activity.
        InterstitialAd.load(job, job.interstitialAdUnitId, adRequest, new InterstitialAdCallback(job));
        // The field is read right after starting the load, so only an ad already stored there gets
        // the full-screen callback here.
        InterstitialAd ad = job.interstitialAd;
        if (ad != null) {
            ad.setFullScreenContentCallback(new FullScreenAdCallback(job));
        }
    }

    public static final void setFacesetLoaded(FacesetJob job, boolean loaded) {
        // FacesetLoadedObserver acts only on a change from false to true, so this call fills the
        // image lists at most once per such change.
        job.facesetLoadedProperty.setValue(job, observedProperties[2], loaded);
    }

    public static final void openHelp(FacesetJob job) {
        job.startActivity(new Intent(job, FacesetHelpActivity.class));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result (-1) for request 998 is handled; every result still reaches the
        // superclass at the end.
        if (resultCode == -1 && requestCode == 998) {
            // Each pick replaces the queue rather than adding to it.
            preUploadImageList.clear();
            boolean selected;
            int skippedCount;
            // A multi-select result arrives as ClipData, while a single pick may arrive only
            // through getData.
            if ((data != null ? data.getClipData() : null) != null) {
                ClipData clipData = data.getClipData();
                int itemCount = clipData.getItemCount();
                selected = false;
                skippedCount = 0;
                for (int i = 0; i < itemCount; i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    Uri imageUri = item.getUri();
                    try {
                        // 3 combines the read (1) and write (2) URI grant flags.
                        int takeFlags = 3;
                        getContentResolver().takePersistableUriPermission(imageUri, takeFlags);
                    } catch (Exception e) {
                        // the permission is optional; go on without it
                    }
                    // URIs already stored in the faceset count as skipped; each new one gets a
                    // thumbnail in the local source folder and joins the queue.
                    if (facesetJobItem.facesetPreExtractedImageList.contains(imageUri.toString())) {
                        skippedCount++;
                    } else {
                        ThumbnailKt.createThumbnail(this, imageUri, facesetIdSourceDir);
                        preUploadImageList.add(imageUri.toString());
                        selected = true;
                    }
                }
            } else if ((data != null ? data.getData() : null) != null) {
                Uri uri = data.getData();
                skippedCount = 0;
                if (!facesetJobItem.facesetPreExtractedImageList.contains(uri.toString())) {
                    ThumbnailKt.createThumbnail(this, uri, facesetIdSourceDir);
                    preUploadImageList.add(uri.toString());
                    selected = true;
                } else {
                    Toast.makeText(this, "Already selected this file", Toast.LENGTH_SHORT).show();
                    selected = false;
                }
            } else {
                selected = false;
                skippedCount = 0;
            }

            // Picking 5 images of which 2 already exist gives the text "Selected 3 file(s),
            // skipped 2 existing file(s)".
            if (selected) {
                Button beginUpload = (Button) findCachedView(IdRegistry.buttonBeginUpload);
                beginUpload.setEnabled(true);
                beginUpload = (Button) findCachedView(IdRegistry.buttonBeginUpload);
                beginUpload.setVisibility(0);
                TextView fileNameView = (TextView) findCachedView(IdRegistry.textViewUploadFileName);
                StringBuilder builder = new StringBuilder();
                builder.append("Selected ");
                builder.append(preUploadImageList.size());
                String suffix;
                if (skippedCount > 0) {
                    builder.append(" file(s), skipped ");
                    builder.append(skippedCount);
                    suffix = " existing file(s)";
                } else {
                    suffix = " file(s)";
                }
                fileNameView.setText(builder.append(suffix).toString());
                fileNameView = (TextView) findCachedView(IdRegistry.textViewUploadFileName);
                fileNameView.setVisibility(0);
            } else {
                TextView fileNameView = (TextView) findCachedView(IdRegistry.textViewUploadFileName);
                fileNameView.setText("You have already uploaded this file");
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        FragmentContainerView storeFragment = (FragmentContainerView) findCachedView(IdRegistry.storeFragment);
        // Back hides the store container first, then the unlock overlay, and closes the activity
        // only when neither is visible; 0 is VISIBLE and 4 is INVISIBLE.
        if (storeFragment.getVisibility() == 0) {
            storeFragment = (FragmentContainerView) findCachedView(IdRegistry.storeFragment);
            storeFragment.setVisibility(4);
        } else {
            ConstraintLayout overlayLayoutUnlock = (ConstraintLayout) findCachedView(IdRegistry.overlayLayoutUnlock);
            if (overlayLayoutUnlock.getVisibility() == 0) {
                overlayLayoutUnlock = (ConstraintLayout) findCachedView(IdRegistry.overlayLayoutUnlock);
                overlayLayoutUnlock.setVisibility(4);
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deepfake_job_faceset);
        jq.a().b(this, null, NoOpListener.INSTANCE);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The store fragment goes into the container that onBackPressed hides.
        fragmentTransaction.add(R.id.storeFragment, new StoreFragment());
        fragmentTransaction.c();
        // Read before the purchases query so the unit id is set whenever the interstitial load
        // runs.
        String unitId = getString(R.string.admob_unit_interstitial);
        interstitialAdUnitId = unitId;
        View adView = findViewById(R.id.facesetAdView);
        mAdView = (AdView) adView;
        // One document is enough to tell whether the user has any purchase.
        Task<QuerySnapshot> purchasesTask = firebaseFirestore.collection("users/" + firebaseUser.getUid() + "/purchases").limit(1L).get();
        purchasesTask.addOnSuccessListener(TaskExecutors.MAIN_THREAD, new OnSuccessListener<QuerySnapshot>() {
            @Override
            public void onSuccess(QuerySnapshot querySnapshot) {
                // ads are shown only to users without purchases
                if (querySnapshot.isEmpty()) {
                    AdRequest adRequest = new AdRequest.Builder().build();
                    FacesetJob.this.getMAdView().loadAd(adRequest);
                    FacesetJob.loadInterstitialAd(FacesetJob.this);
                } else {
                    // 8 is GONE, so the banner takes no space for users with purchases.
                    FacesetJob.this.getMAdView().setVisibility(8);
                }
            }
        });
        // If the purchases query fails, LoadListener kind 0 loads both ads anyway.
        purchasesTask.addOnFailureListener(TaskExecutors.MAIN_THREAD, new LoadListener(0, this));

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // String.valueOf turns a missing extra into the text "null" instead of a null reference.
        facesetId = String.valueOf(extras.getString("facesetId"));
        File filesDir = getFilesDir();
        // Folders are made one level at a time with mkdir, parent first, giving facesets, then the
        // faceset id, then its source and extracted subfolders.
        facesetDir = new File(filesDir, "facesets");
        if (!facesetDir.exists()) {
            facesetDir.mkdir();
        }

        facesetIdDir = new File(facesetDir, facesetId);
        if (!facesetIdDir.exists()) {
            facesetIdDir.mkdir();
        }

        if (!facesetIdDir.exists()) {
            facesetIdDir.mkdir();
        }

        facesetIdSourceDir = new File(facesetIdDir, "source");
        if (!facesetIdSourceDir.exists()) {
            facesetIdSourceDir.mkdir();
        }

        facesetIdExtractedDir = new File(facesetIdDir, "extracted");
        if (!facesetIdExtractedDir.exists()) {
            facesetIdExtractedDir.mkdir();
        }

        CollectionReference userFacesetRef = firebaseFirestore.collection("/users/" + firebaseUser.getUid() + "/facesets/");
        Application application = getApplication();
        // The job handler is obtained from its factory with the application context.
        facesetDb = JobHandler.factory.getInstance(application);

        // Success goes to FacesetFetchListener and failure to LoadListener kind 1, which alerts
        // and closes the activity.
        Task<DocumentSnapshot> facesetTask = userFacesetRef.document(facesetId).get();
        facesetTask.addOnSuccessListener(TaskExecutors.MAIN_THREAD, new FacesetFetchListener<>(this));
        facesetTask.addOnFailureListener(TaskExecutors.MAIN_THREAD, new LoadListener(1, this));
    }

    /**
     * Bit 2 of mask means the caller left closeActivity out, which then defaults to false.
     */
    public static void showAlert$default(FacesetJob job, String message, boolean closeActivity, int mask) {
        job.showAlert(message, (mask & 2) != 0 ? false : closeActivity);
    }

    /**
     * Views are looked up by id once and then served from the map; a null lookup is stored too,
     * and since get returns null for it, the next call searches again.
     */
    public View findCachedView(int id) {
        if (viewCache == null) {
            viewCache = new HashMap();
        }
        View view = (View) viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }

    public final File getFacesetIdSourceDir() {
        return facesetIdSourceDir;
    }

    public final AdView getMAdView() {
        return mAdView;
    }

    public final int getUploadCount() {
        // Reads the upload counter through its delegate, using reference index 0.
        return ((Number) uploadCountProperty.getValue(this, observedProperties[0])).intValue();
    }

    public final boolean isFacesetLoaded() {
        // Unboxes the stored loaded flag, reference index 2.
        return (Boolean) facesetLoadedProperty.getValue(this, observedProperties[2]);
    }

    public final void setDeleteCount(int deleteCount) {
        // Setting a value runs DeleteCountObserver, which may start a storage delete.
        deleteCountProperty.setValue(this, observedProperties[1], deleteCount);
    }

    public final void setFacesetJobItem(FacesetJobItem item) {
        facesetJobItem = item;
    }

    public final void setUploadCount(int uploadCount) {
        // Setting a value runs UploadCountObserver, which may start the next upload.
        uploadCountProperty.setValue(this, observedProperties[0], uploadCount);
    }

    /**
     * The button text becomes Back only for closing alerts; a non-closing alert keeps the text it
     * already had. Each call replaces the click listener, so the latest alert decides whether a
     * tap closes the activity or hides the card and the overlay.
     */
    public final void showAlert(String message, boolean closeActivity) {
        if (closeActivity) {
            Button alertButton = (Button) findCachedView(IdRegistry.alertMessageButton);
            alertButton.setText("Back");
        }

        TextView alertText = (TextView) findCachedView(IdRegistry.alertMessageText);
        alertText.setText(message);
        ConstraintLayout overlayLoading = (ConstraintLayout) findCachedView(IdRegistry.overlayLoading);
        overlayLoading.setVisibility(0);
        CardView alertCard = (CardView) findCachedView(IdRegistry.alertMessageCard);
        alertCard.setVisibility(0);
        ((Button) findCachedView(IdRegistry.alertMessageButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                if (closeActivity) {
                    FacesetJob.this.finish();
                } else {
                    CardView card = (CardView) FacesetJob.this.findCachedView(IdRegistry.alertMessageCard);
                    card.setVisibility(4);
                    ConstraintLayout overlay = (ConstraintLayout) FacesetJob.this.findCachedView(IdRegistry.overlayLoading);
                    overlay.setVisibility(4);
                }
            }
        });
    }
}
