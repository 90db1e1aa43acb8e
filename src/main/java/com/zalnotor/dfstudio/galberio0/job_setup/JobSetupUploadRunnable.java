/*
 * Runnable that, when run, sets the upload count of the JobSetupTabUpload given to its constructor
 * to 1, on whichever thread runs it.
 */
package com.zalnotor.dfstudio.galberio0.job_setup;

public final class JobSetupUploadRunnable implements Runnable {
    public final JobSetupTabUpload tab;

    public JobSetupUploadRunnable(JobSetupTabUpload tab) {
        this.tab = tab;
    }

    public final void run() {
        kotlin.reflect.KProperty<?>[] delegatedPropertyArr = JobSetupTabUpload.delegatedProperties;
        this.tab.setUploadCount(1);
    }
}
