/*
 * Builds rounded-rectangle GradientDrawables for a view from a drawable resource, with a fill
 * color, an optional stroke and per-corner radii. The uniform variant passes one radius to every
 * corner.
 */
package app.image2

import android.graphics.drawable.GradientDrawable
import android.view.View
import androidx.core.content.ContextCompat

import resources.R

fun View.createShape(
        color: Int = 0,
        topRadius: Float,
        bottomRadius: Float,
        leftRadius: Float,
        rightRadius: Float,
        strokeColor: Int? = null,
        borderThickness: Int = 0
): GradientDrawable {
    // mutate() gives this drawable its own state, so setting color, stroke or radii does not
    // change other drawables loaded from the same resource.
    val shape = (ContextCompat.getDrawable(context, R.drawable.ic_rounded_rectangle) as GradientDrawable)
            .mutate() as GradientDrawable

    shape.setColor(color)

    // Without a strokeColor no border is set, and borderThickness is ignored.
    if (strokeColor != null) {
        shape.setStroke(borderThickness, strokeColor)
    }
    // cornerRadii takes four x/y pairs starting at top-left, so each radius value appears twice.
    shape.cornerRadii = floatArrayOf(
            topRadius, topRadius, // top-left radius in px
            bottomRadius, bottomRadius, // top-right radius in px
            leftRadius, leftRadius, // bottom-right radius in px
            rightRadius, rightRadius // bottom-left radius in px
    )

    return shape
}

fun View.createUniformShape(
        color: Int = 0,
        uniformRadius: Float,
        strokeColor: Int? = null,
        borderThickness: Int = 0
): GradientDrawable {

    return this.createShape(
            color = color,
            topRadius = uniformRadius,
            bottomRadius = uniformRadius,
            leftRadius = uniformRadius,
            rightRadius = uniformRadius,
            strokeColor = strokeColor,
            borderThickness = borderThickness
    )
}
