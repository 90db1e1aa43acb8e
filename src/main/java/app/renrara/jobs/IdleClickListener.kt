/*
 * Supplies listeners that consume clicks without acting for modes 0 to 4, so a view can be
 * clickable yet do nothing.
 */
package app.renrara.jobs

import android.view.View

class IdleClickListener(private val mode: Int): View.OnClickListener {
    companion object {
        /**
         * There is one shared instance per mode. Each holds only its immutable mode, so any number
         * of views can reuse it.
         */
        val modeZero = IdleClickListener(0)
        val modeOne = IdleClickListener(1)
        val modeTwo = IdleClickListener(2)
        val modeThree = IdleClickListener(3)
        val modeFour = IdleClickListener(4)
    }

    // Known modes consume the click without doing anything; unknown modes fail.
    override fun onClick(view: View) {
        when (mode) {
            0 -> {

            }
            1 -> {

            }
            2 -> {

            }
            3 -> {

            }
            4 -> {

            }
            else -> throw NullPointerException()
        }
    }
}
