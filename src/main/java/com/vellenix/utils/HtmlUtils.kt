/*
 * Turns an HTML string into styled text, calling the Html.fromHtml overload the running API level
 * offers.
 */
package com.vellenix.utils

import android.os.Build
import android.text.Html

object HtmlUtils {
    /**
     * Html.fromHtml in legacy mode, on every API level.
     */
    fun fromHtml(html: String): CharSequence {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
        } else {
            @Suppress("DEPRECATION")
            Html.fromHtml(html)
        }
    }
}
