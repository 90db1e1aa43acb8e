/*
 * Binding of the device page of the video swap (V6SwapDeviceFragment, layout fragment_swap): the
 * storage line, the extract frames, extract faces, swap and merge/save sections and the previews of
 * the last swapped frame and of the merged video. bind finds each view the way MainActivity does and
 * names the first one missing.
 */
package app.galberio

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.VideoView
import androidx.cardview.widget.CardView
import androidx.viewbinding.ViewBindings
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zalnotor.dfstudio.R

class FragmentSwapBinding(
    val root: LinearLayout,
    val v6StorageInfo: TextView,
    val processExtractFramesButton: FloatingActionButton,
    val extractVideoPauseButton: FloatingActionButton,
    val extractFramesProgress: ProgressBar,
    val extractFramesStatus: TextView,
    val extractFacesButton: FloatingActionButton,
    val extractFacesProgress: ProgressBar,
    val extractFacesStatus: TextView,
    val modelHint: TextView,
    val modelHintIcon: ImageView,
    val deviceSwapHint: TextView,
    val deviceSwapTrainingWarning: TextView,
    val v4SwapDevice: FloatingActionButton,
    val v4SwapPause: FloatingActionButton,
    val v4SwapSave: FloatingActionButton,
    val swapProgressText: TextView,
    val segmentProgressText: TextView,
    val saveVideoTipText: TextView,
    val textView200: TextView,
    val loadingView: ProgressBar,
    val v3SwapVideoSwappedFaceLayout: CardView,
    val v3SwapVideoSwappedFace: ImageView,
    val v6MergedVideoLayout: CardView,
    val v6MergedVideo: VideoView,
) {
    // The names the device page's helpers use: the merged video's card and view, and the card of the
    // last swapped frame.
    val playerView get() = v6MergedVideoLayout
    val videoView4 get() = v6MergedVideo
    val v4ResultPreviewCv get() = v3SwapVideoSwappedFaceLayout

    companion object {
        @JvmStatic
        fun bind(view: View): FragmentSwapBinding {
            fun <T : View> find(id: Int): T = ViewBindings.findChildViewById<T>(view, id)
                ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
            return FragmentSwapBinding(
                view as LinearLayout,
                find(R.id.v6_storage_info),
                find(R.id.process_extract_frames_button),
                find(R.id.extract_video_pause_button),
                find(R.id.extract_frames_progress),
                find(R.id.extract_frames_status),
                find(R.id.extract_faces_button),
                find(R.id.extract_faces_progress),
                find(R.id.extract_faces_status),
                find(R.id.model_hint),
                find(R.id.model_hint_icon),
                find(R.id.device_swap_hint),
                find(R.id.device_swap_training_warning),
                find(R.id.v4_swap_device),
                find(R.id.v4_swap_pause),
                find(R.id.v4_swap_save),
                find(R.id.swap_progress_text),
                find(R.id.segment_progress_text),
                find(R.id.save_video_tip_text),
                find(R.id.text_view_200),
                find(R.id.loading_view),
                find(R.id.v3_swap_video_swapped_face_layout),
                find(R.id.v3_swap_video_swapped_face),
                find(R.id.v6_merged_video_layout),
                find(R.id.v6MergedVideo),
            )
        }
    }
}
