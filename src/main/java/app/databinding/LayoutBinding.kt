/*
 * The views of the Swap tab (fragment_renrara) that Renrara builds its binding from: the root, the
 * rewarded-ad button and the five popups (job types, unlock, new faceset, own facesets, public
 * facesets), which the studio's back press hides one at a time.
 */
package app.databinding

import android.widget.Button
import androidx.constraintlayout.widget.ConstraintLayout

class LayoutBinding(
    val root: ConstraintLayout,
    val rewardButton: Button,
    val firstPanel: ConstraintLayout,
    val secondPanel: ConstraintLayout,
    val thirdPanel: ConstraintLayout,
    val fourthPanel: ConstraintLayout,
    val fallbackPanel: ConstraintLayout,
)
