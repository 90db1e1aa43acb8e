/*
 * View binding of the V6 main screen (layout main_ui), built by V6MainUiActivity.onCreate: the
 * toolbar, the type and model spinners, the model buttons with their hint texts, the model stats,
 * the page tabs with their pager, the busy overlay and the two price texts of the new-model card.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.viewbinding.ViewBindings
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.zalnotor.dfstudio.R

/**
 * Every field is final; bind looks up all nineteen child ids at once, so nothing here is created
 * later or can be swapped afterwards.
 */
class MainUiBinding(
    @JvmField val root: FrameLayout,
    @JvmField val toolbar: Toolbar,
    @JvmField val typeSpinner: Spinner,
    @JvmField val modelSpinner: Spinner,
    @JvmField val newModelButton: Button,
    @JvmField val faceSetManagerEdit: Button,
    @JvmField val deleteModelButton: Button,
    @JvmField val newModelText: TextView,
    @JvmField val editDataText: TextView,
    @JvmField val trainText: TextView,
    @JvmField val trainHideView: LinearLayout,
    @JvmField val v4TrainingFaceSetCover: ImageView,
    @JvmField val faceSetSizeText: TextView,
    @JvmField val iterationsText: TextView,
    @JvmField val lossText: TextView,
    @JvmField val tabs: TabLayout,
    @JvmField val viewPager: ViewPager2,
    @JvmField val textView245: TextView,
    @JvmField val textPriceDiscount: TextView,
    @JvmField val progressOverlay: FrameLayout
) {
    companion object {
        /**
         * The layout is inflated without a parent, so the root's layout_ attributes have nothing
         * to apply to until the view is added somewhere, such as an activity's content.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater): MainUiBinding = bind(inflater.inflate(R.layout.main_ui, null, false))

        /**
         * Takes a view inflated elsewhere; it must be the FrameLayout root of main_ui, or the cast
         * below throws before any lookup.
         */
        @JvmStatic
        fun bind(view: View): MainUiBinding {
            // The type each lookup asks for comes from the constructor parameter it is passed to;
            // a missing id throws NullPointerException naming the resource, so the first absent
            // view stops the whole bind.
            fun <T : View> find(id: Int): T =
                ViewBindings.findChildViewById<T>(view, id)
                    ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
            // Order must follow the constructor: eight TextViews, three Buttons and two Spinners
            // share types, so a misplaced id compiles but binds a view to the wrong field.
            return MainUiBinding(
                view as FrameLayout,
                find(R.id.toolbar),
                find(R.id.typeSpinner),
                find(R.id.modelSpinner),
                find(R.id.newModelButton),
                find(R.id.faceSetManagerEdit),
                find(R.id.deleteModelButton),
                find(R.id.newModelText),
                find(R.id.editDataText),
                find(R.id.trainText),
                find(R.id.trainHideView),
                find(R.id.v4TrainingFaceSetCover),
                find(R.id.faceSetSizeText),
                find(R.id.iterationsText),
                find(R.id.lossText),
                find(R.id.tabs),
                find(R.id.viewPager),
                find(R.id.textView245),
                find(R.id.textPriceDiscount),
                find(R.id.progressOverlay)
            )
        }
    }
}
