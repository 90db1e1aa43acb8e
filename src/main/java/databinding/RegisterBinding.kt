package databinding

import android.widget.RadioButton
import androidx.constraintlayout.widget.ConstraintLayout

/**
 * View binding of the job setup Upscale tab (layout register), built by
 * JobSetupTabUpscale.onCreateView: the 2x/4x and anime/photo radio buttons.
 */
class RegisterBinding(
    @JvmField val root: ConstraintLayout,
    @JvmField val radio2x: RadioButton,
    @JvmField val radio4x: RadioButton,
    @JvmField val radioAnime: RadioButton,
    @JvmField val radioPhoto: RadioButton
)
