package com.vellenix.utils

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager

/**
 * Hides the soft keyboard of the activity's window; a null activity does nothing.
 */
fun closeKeyboard(activity: Activity?) {
    activity?.let {
        val imm = it.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(it.window.decorView.windowToken, 0)
    }
}

/**
 * Extension form of closeKeyboard(activity).
 */
@JvmName("closeKeyboardOf")
fun Activity?.closeKeyboard() {
    closeKeyboard(this)
}

/**
 * Shows the soft keyboard for the view that has the focus.
 */
fun Activity.showKeyboard() {
    currentFocus?.let {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(it, InputMethodManager.SHOW_IMPLICIT)
    }
}
