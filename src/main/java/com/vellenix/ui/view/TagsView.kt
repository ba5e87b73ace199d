package com.vellenix.ui.view

import android.content.Context
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet

/**
 * Shows tag names on one line, separated by commas.
 */
class TagsView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {

    fun setTags(tags: List<String>) {
        text = tags.joinToString(", ")
    }
}
