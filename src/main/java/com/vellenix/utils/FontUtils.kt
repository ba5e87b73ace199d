package com.vellenix.utils

import android.content.Context
import android.graphics.Typeface
import android.widget.TextView

/**
 * Applies the app's font styles with the framework's sans-serif typefaces.
 */
class FontUtils private constructor() {

    /**
     * The order gives the ids of the robotoFont attribute: regular=0, medium=1, bold=2.
     */
    enum class FontStyle(val family: String, val style: Int) {
        REGULAR("sans-serif", Typeface.NORMAL),
        MEDIUM("sans-serif-medium", Typeface.NORMAL),
        BOLD("sans-serif", Typeface.BOLD);

        companion object {
            /**
             * An unknown id gives REGULAR.
             */
            fun fromId(id: Int): FontStyle = values().getOrElse(id) { REGULAR }
        }
    }

    fun applyStyle(view: TextView, fontStyle: FontStyle) {
        view.typeface = Typeface.create(fontStyle.family, fontStyle.style)
    }

    companion object {
        private val instance = FontUtils()

        /**
         * One shared instance; the framework typefaces need no context.
         */
        @Suppress("UNUSED_PARAMETER")
        fun getInstance(context: Context): FontUtils = instance
    }
}
