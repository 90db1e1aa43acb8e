/*
 * Interpolates colors for property animations, with type choosing the value shape: 0 works on
 * ColorStateList values, while 1 and any other type work on packed ARGB ints.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import android.animation.ArgbEvaluator
import android.animation.TypeEvaluator
import android.content.res.ColorStateList
import android.graphics.Color
import kotlin.math.pow

class ColorTransitionEvaluator(val type: Int) : TypeEvaluator<Any?> {

    override fun evaluate(fraction: Float, startValue: Any?, endValue: Any?): Any? {

        when(type) {
            0 -> {
                var startColorStateList = startValue as ColorStateList
                var endColorStateList = endValue as ColorStateList
                var startColor = Color.parseColor("#E17400")
                var endColor = endColorStateList.defaultColor
                // The fraction is raised to the fifth power, so at halfway (0.5) only 0.03125 of
                // the blend is applied; the color stays near the start and changes mostly near the
                // end. The start is always the fixed parsed color, not startValue.
                var i = ArgbEvaluator().evaluate(fraction.toDouble().pow(5.0).toFloat(), startColor, endColor)
                return ColorStateList.valueOf(i as Int)
            }
            1 -> {
                var startColor = (startValue as Number).toInt()
                var endColor = (endValue as Number).toInt()
                var i = ArgbEvaluator().evaluate(fraction.toDouble().pow(5.0).toFloat(), Color.parseColor("#E17400"), endColor)
                return i as Int
            }
            else -> {
                var startColor = (startValue as Number).toInt()
                var endColor = (endValue as Number).toInt()
                // This branch blends from a different fixed color but uses the same fifth-power
                // easing.
                var i = ArgbEvaluator().evaluate(fraction.toDouble().pow(5.0).toFloat(), Color.parseColor("#696969"), endColor)
                return i as Int
            }
        }
    }


}

/**
 * The evaluator of ColorStateList tints (ColorTransitionEvaluator type 0) under the name the device
 * page's button animators use.
 */
class ColorStateListEvaluator : TypeEvaluator<Any?> by ColorTransitionEvaluator(0)
