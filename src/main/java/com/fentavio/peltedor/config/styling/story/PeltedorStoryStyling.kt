package com.fentavio.peltedor.config.styling.story

import android.graphics.Typeface

/**
 * @property titleTypeface typeface of the group title over the open story; null keeps the default
 */
class PeltedorStoryStyling private constructor(
    internal val titleTypeface: Typeface?
) {
    class Builder {
        private var titleTypeface: Typeface? = null

        fun setTitleTypeface(typeface: Typeface?): Builder = apply { this.titleTypeface = typeface }

        fun build(): PeltedorStoryStyling = PeltedorStoryStyling(titleTypeface)
    }
}
