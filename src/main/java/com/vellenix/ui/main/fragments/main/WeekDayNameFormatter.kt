package com.vellenix.ui.main.fragments.main

import com.prolificinteractive.materialcalendarview.format.WeekDayFormatter

import java.text.DateFormatSymbols

/**
 * Labels the calendar's weekday header with upper-cased short names, e.g. "MON".
 */
class WeekDayNameFormatter : WeekDayFormatter {
    // dayOfWeek is a Calendar constant, SUNDAY (1) to SATURDAY (7), which indexes shortWeekdays.
    override fun format(dayOfWeek: Int): CharSequence {
        return DateFormatSymbols().shortWeekdays[dayOfWeek].toUpperCase()
    }
}
