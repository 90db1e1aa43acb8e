/*
 * Turns a click on one of five creation options into a call on the fragment, with the option fixed
 * by the mode given at construction.
 */
package app.renrara.jobs

import android.view.View

/**
 * fragment is cast to RenraraFragment on each click, so another type fails with
 * ClassCastException.
 */
class GalberioModeClickListener(private val mode: Int, private val fragment: Any): View.OnClickListener {

    override fun onClick(view: View) {
        // Modes 0 to 3 call onJobEnded with one of the fragment's numeric fields, a question
        // string, "galberio" and an output kind. Mode 4 calls createJobFromBridge with an empty
        // id, false and "upscale". Other modes throw NullPointerException.
        when (mode) {
            0 -> {
                fragment as RenraraFragment
                fragment.onJobEnded(fragment.maxUserJobs, "Create Galberio Images(Up to 10)?", "galberio", "multipleImage")
            }
            1 -> {
                fragment as RenraraFragment
                fragment.onJobEnded(fragment.userJobLimit, "Create 10 Second Video (Small Video)?", "galberio", "singleVideoSmall")
            }
            2 -> {
                fragment as RenraraFragment
                fragment.onJobEnded(fragment.maxImageCount, "Create 90 Second Video (Medium Video)?", "galberio", "singleVideo")
            }
            3 -> {
                fragment as RenraraFragment
                fragment.onJobEnded(fragment.maxVideoSeconds, "Create 5 Minute Video (Large Video)?", "galberio", "singleVideoLarge")
            }
            4 -> {
                fragment as RenraraFragment
                fragment.createJobFromBridge("", false, "upscale", "multipleImage")
            }
            else -> throw NullPointerException()
        }
    }
}
