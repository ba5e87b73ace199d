/*
 * A TextView that applies a font style taken from the robotoFont XML attribute through FontUtils
 * when it is inflated with attributes. The context-only constructor applies no style. The public
 * setCustomFont can switch the style at any time.
 */
package com.vellenix.ui.view

import android.content.Context
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet

import com.vellenix.R
import com.vellenix.utils.FontUtils

class RobotoTextView : AppCompatTextView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setCustomFont(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        setCustomFont(context, attrs)
    }

    private fun setCustomFont(context: Context, attrs: AttributeSet) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.RobotoTextView)

        // Reads robotoFont, or 0 when it is unset.
        val customFont = a.getInt(R.styleable.RobotoTextView_robotoFont, 0)

        setCustomFont(context, FontUtils.FontStyle.fromId(customFont))
        // Recycled only after the value has been read and applied. The TypedArray must not be used
        // after this call.
        a.recycle()
    }

    fun setCustomFont(context: Context, fontStyle: FontUtils.FontStyle) {
        FontUtils.getInstance(context).applyStyle(this, fontStyle)
    }
}
