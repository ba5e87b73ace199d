package com.vellenix.utils

import android.util.Patterns

/**
 * True when the whole text has the form of an email address.
 */
fun isEmailValid(email: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(email).matches()

/**
 * Extension form of isEmailValid(email).
 */
@JvmName("isEmailValidOf")
fun String.isEmailValid(): Boolean = isEmailValid(this)
