package com.fentavio.peltedor.storylypresenter.storylylayer

import android.graphics.Bitmap

/**
 * Gives a control layer a picture of the story page it stands on.
 */
internal class BackgroundBitmapLambda(
    private val presenter: PeltedorLayerPresenter
) : () -> Bitmap? {
    override fun invoke(): Bitmap? = presenter.captureBitmap(false)
}
