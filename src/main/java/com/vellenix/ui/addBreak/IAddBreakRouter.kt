/*
 * Lets the presenter close the add-break screen once the save completes.
 */
package com.vellenix.ui.addBreak

interface IAddBreakRouter {
    fun finish()
}
