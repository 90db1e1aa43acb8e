/*
 * Serves as two callbacks, depending on what it is given. As a rewarded-ad listener, file is the
 * V6SwapOnlineFragment and owner is the FaceModel; as a Firebase Storage stream processor, file is
 * the destination File. A reward logs an analytics event, sets the downloader's rewarded flag that
 * SwapOnlineObserver reads, and opens the follow-up dialog.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.zalnotor.dfstudio.galberio1.FaceModel
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.firebase.storage.StreamDownloadTask
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.launch

class FileDownloadHandler(val kind: Int, val file: Any, val owner: Any): StreamDownloadTask.StreamProcessor,
    OnUserEarnedRewardListener {
    override fun onUserEarnedReward(reward: RewardItem) {
        val rewardAmount = reward.amount
        val rewardType = reward.type
        val fragmentObj = file as V6SwapOnlineFragment
        // Logging failures are caught and ignored, so the reward still takes effect.
        try {
            val params = Bundle()
            params.putString("rewardedAdForSwapOnline", fragmentObj.viewModel.userId)
            fragmentObj.viewModel.analytics.logEvent("swapOnline", params)
        } catch (e: Exception) {}
        fragmentObj.viewModel.faceModelDownloader.rewarded = true
        fragmentObj.viewModel.showProgress("", true)
        fragmentObj.lifecycleScope.launch {
            fragmentObj.setUpUI7AlertDialog(owner as FaceModel)
        }
    }

    /**
     * Write stream to file.
     */
    @Throws(IOException::class, FileNotFoundException::class)
    override fun doInBackground(state: StreamDownloadTask.TaskSnapshot, stream: InputStream) {
        val target = file as File
        // The output file is opened outside the try, so a FileNotFoundException reaches the
        // caller.
        val outStream = FileOutputStream(target)
        try {
            outStream.use { out ->
                val buffer = ByteArray(4096)
                var n: Int
                // Copies in 4096-byte chunks until read returns -1; use closes the output, and an
                // IOException while copying is printed and then rethrown.
                while ((stream.read(buffer).also { n = it }) != -1) {
                    out.write(buffer, 0, n)
                }
                out.flush()
            }
        } catch (e: IOException) {
            e.printStackTrace()
            throw e
        } finally {
            stream.close()
        }
    }
}
