/*
 * Runs one of four dialog actions, chosen by kind, against an owner of the matching screen type.
 * The owner is cast to that type, so a mismatched kind and owner throws. The pressed button is
 * ignored, so any button runs the same action.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import com.google.firebase.auth.FirebaseAuth

class DialogClickListener(
    val owner: Any,
    val kind: Int
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (kind) {
            0 -> {
                // Returns RESULT_OK with launchVersion 0 to the caller and closes the activity.
                val activity = owner as V6MainUiActivity
                FirebaseAuth.getInstance().signOut()
                val result = Intent()
                result.putExtra("launchVersion", 0)
                activity.setResult(Activity.RESULT_OK, result)
                activity.finish()
            }

            1 -> {
                val fragment = owner as V6SwapDeviceFragment
                // Marks playback as started and updates the device button with its animator before
                // the checkpoint-ready event is given true.
                fragment.isPlaying = true
                fragment.updateButton(
                    fragment.binding.v4SwapDevice,
                    false,
                    animator = fragment.deviceAnimator
                )
                fragment.checkpointReadyEvent.value = true
            }

            2 -> {
                val fragment = owner as V6SwapImageDeviceFragment
                fragment.checkpointReady.value = true
            }

            else -> {
                // Any kind other than 0, 1 or 2 lands here.
                val fragment = owner as V6TrainDeviceFragment
                fragment.startTraining()
            }
        }
    }
}
