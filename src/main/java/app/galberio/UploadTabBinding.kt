package app.galberio

import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

/**
 * View binding of the job setup Upload tab (layout upload_tab), filled in by
 * JobSetupTabUpload.onCreateView: the upload (firstButton), help (secondButton) and select
 * (thirdButton) buttons, the preview, the progress bar and the title, file, description and
 * result texts.
 */
class UploadTabBinding {
    lateinit var firstButton: Button
    lateinit var secondButton: Button
    lateinit var thirdButton: Button
    lateinit var descriptionText: TextView
    lateinit var previewImage: ImageView
    lateinit var progressBar: ProgressBar
    lateinit var titleText: TextView
    lateinit var statusText: TextView
    lateinit var resultText: TextView
}
