package com.solvotra.qwapp.widget

import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable

object ShapeUtils {
    /** A rectangle with the corner radii top-left, top-right, bottom-right, bottom-left: filled, or only its outline. */
    fun getRoundRectDrawable(topLeft: Int, topRight: Int, bottomRight: Int, bottomLeft: Int, color: Int, fill: Boolean, strokeWidth: Int): Drawable {
        val drawable = GradientDrawable()
        drawable.cornerRadii = intArrayOf(topLeft, topLeft, topRight, topRight, bottomRight, bottomRight, bottomLeft, bottomLeft).map { it.toFloat() }.toFloatArray()
        if (fill) drawable.setColor(color) else drawable.setStroke(strokeWidth, color)
        return drawable
    }
}
