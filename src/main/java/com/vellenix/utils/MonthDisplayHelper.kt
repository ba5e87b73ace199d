package com.vellenix.utils

/**
 * The framework's month grid: rows of weeks from a given first weekday, with 0-based months.
 */
typealias MonthDisplayHelper = android.util.MonthDisplayHelper
