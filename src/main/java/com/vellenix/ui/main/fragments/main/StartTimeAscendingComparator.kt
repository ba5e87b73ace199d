/*
 * Sorts by start time, earliest first; each item is cast, so every item must be a
 * TimeEntryChecked.
 */
package com.vellenix.ui.main.fragments.main

import java.util.Comparator

import kotlin.comparisons.compareValues

class StartTimeAscendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as MainFragmentPresenter.TimeEntryChecked).data.startTime, (b as MainFragmentPresenter.TimeEntryChecked).data.startTime)
}
