/*
 * Binding of the video panel of the video-swap screen (V6SwapMainFragment, id
 * v6_swap_video_panel): pick, preview, process (trim) and clear the source video. The buttons are
 * named by what their ButtonClickListener mode does. V6SwapMainFragment builds it from the views it
 * looks up, in this order.
 */
package devicebinding

import android.widget.ProgressBar
import android.widget.TextView
import android.widget.VideoView
import androidx.cardview.widget.CardView
import com.google.android.material.floatingactionbutton.FloatingActionButton

class SwapDeviceBinding(
    // Cancels a running crop (mode 0).
    val cropVideoPauseButton: FloatingActionButton,
    // Trims the video to five seconds (mode 3).
    val processCropVideoButton: FloatingActionButton,
    // Shown while the video is processed.
    val progressBar: ProgressBar,
    // Clears the video (mode 2).
    val swapVideoClear: FloatingActionButton,
    val statusText: TextView,
    // Card with the pick button, shown while no video is picked.
    val v4CroppedVideoContainer: CardView,
    val v5CroppedVideo: VideoView,
    val v5SourceVideo: VideoView,
    val v5SourceVideoName: TextView,
    // Card with the picked video's name (the crop card).
    val v5VideoNameContainer: CardView,
    // Processing progress in percent.
    val percentBar: ProgressBar,
    // Opens the video picker (mode 1).
    val selectVideoButton: FloatingActionButton,
) {
    // ActivityResultSaver's name for the picked video's card.
    val cropCardView get() = v5VideoNameContainer
}
