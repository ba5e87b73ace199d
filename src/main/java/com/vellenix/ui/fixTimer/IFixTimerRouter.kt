/*
 * Lets the presenter close its screen after a delete or save.
 */
package com.vellenix.ui.fixTimer

interface IFixTimerRouter
{
    fun finish()
}
