/*
 * Defines a WorkManager worker whose doWork does no work and always reports success with empty
 * output data.
 */
package com.zalnotor.dfstudio.galberio1.workers

import android.content.Context

import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters

class Extracter(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    public override fun doWork(): Result { return Result.success(Data.EMPTY) }
}
