/*
 * Callback the profile presenter uses to close its screen once a save completes.
 */
package com.vellenix.ui.profile

interface IProfileRouter {
    fun finish()
}
