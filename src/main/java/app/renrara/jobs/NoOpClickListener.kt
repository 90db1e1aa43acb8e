/*
 * Click listener that ignores every click, used to replace a button's earlier handler.
 */
package app.renrara.jobs

import android.view.View

object NoOpClickListener : View.OnClickListener {
    override fun onClick(clickedView: View?) {
        //NOOP
    }
}
