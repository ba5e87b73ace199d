/*
 * Swaps the arguments to compareValues, so the latest start time comes first; every item must be a
 * TimeEntryChecked.
 */
package com.vellenix.ui.main.fragments.main

import java.util.Comparator

import kotlin.comparisons.compareValues

class StartTimeDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as MainFragmentPresenter.TimeEntryChecked).data.startTime, (a as MainFragmentPresenter.TimeEntryChecked).data.startTime)
}
