package com.vellenix.utils

import com.vellenix.core.TimeEntry
import java.util.Calendar

/**
 * Helper Class for records `(startTime, endTime, duration, error)`
 *
 */
class TimePickerAdapter (
        var sTime: Long = 0, //startTime
        var eTime: Long = 0, //endTime
        var dt: Long = 0 //duration
    ) {

    private val oneHour: Long = DateUtils.HOUR_IN_MILLIS

    /**
     * States of adapter
     */
    private enum class TimeSelectionStates {
        INIT,       //inits adapter
        START,      //startTime selected, duration and endTime are free for changes
        END,        //endTime selected, duration and startTime are free for changes
        DURATION    //duration changed, expect changing one of the rest
    }

    /**
     * Holds which parameter was changed last
     */
    private var timeSelectionState = TimeSelectionStates.INIT

    fun getState(callback: (Long, Long, Long, Boolean) -> Unit) {
        callback(sTime, eTime, dt, (dt<0))
    }


    /**
     * Recalculates the duration from the current start and end
     */
    fun setupAdapter() {
        dt = eTime - sTime
    }

    /**
     * Setups information about start/end and duration according to data
     */
    fun setupAdapter(firstTimeEntry: TimeEntry?, lastTimeEntry: TimeEntry?, theDay: Long, isToday: Boolean) {
        // INIT makes setDuration anchor on the end unless setStartTime runs first and switches to
        // START.
        timeSelectionState = TimeSelectionStates.INIT
        //obtain the start of the day
        val sod = Calendar.getInstance()
        sod.timeInMillis = theDay
        // Seconds and milliseconds of theDay are not cleared here.
        sod.set(Calendar.HOUR_OF_DAY, 0)
        sod.set(Calendar.MINUTE, 0)
        val startOfTheDay = sod.timeInMillis

        val theDayCalendar = Calendar.getInstance()
        // For today the calendar holds now, otherwise theDay's timestamp.
        if(!isToday)
            theDayCalendar.timeInMillis = theDay   //if the theDay timestamp differs from actual day, set custom

        if (lastTimeEntry==null)  {
            // Before 9:00 today with no entries: the hour ending now, clamped to start no earlier
            // than midnight.
            if(isToday && theDayCalendar.get(Calendar.HOUR_OF_DAY)<9)  {
                setEndTime(theDayCalendar.timeInMillis)
                setDuration(oneHour)
            } else {
                // Otherwise 8:00 to 9:00, with the end capped at now.
                theDayCalendar.set(Calendar.HOUR_OF_DAY, 8)
                theDayCalendar.set(Calendar.MINUTE, 0)
                setStartTime(theDayCalendar.timeInMillis)
                setDuration(oneHour)
            }
        }
        else { //not null, actually there is at least one task in the current day
            if((theDayCalendar.timeInMillis - (lastTimeEntry.endTime.time))>60000) { //more than a minute passed since the last entry ended
                //start right after the last entry
                setStartTime(lastTimeEntry.endTime.time)
                setDuration(oneHour)
            } else {
                // When the last entry ended within a minute, the first entry is required.
                if(firstTimeEntry==null)
                    throw NullPointerException()
                if (firstTimeEntry.startTime.time>startOfTheDay) {
                    setEndTime(firstTimeEntry.startTime.time)
                    setDuration(oneHour)
                }
                else {
                    setEndTime(theDayCalendar.timeInMillis)
                    setDuration(oneHour)
                }
            }
        }
    }


    fun setStartTime(startTime: Long, callback: ((Long, Long, Long, Boolean) -> Unit)? = null) {
        // check that we do not go to future from selected time ?
        val ruleCal = Calendar.getInstance()     //get current time
        // Start is capped at now; dt can go negative if eTime is earlier, e.g. while eTime is
        // still 0.
        if (startTime > ruleCal.timeInMillis) {
            sTime = ruleCal.timeInMillis
        } else {
            sTime = startTime
        }
        // check end time becoming < start time
        dt = eTime - sTime

        timeSelectionState = TimeSelectionStates.START
        if(callback!=null)
            callback(sTime, eTime, dt, (dt<0))  //call callback after everything is done
    }




    fun setEndTime(endTime: Long, callback: ((Long, Long, Long, Boolean) -> Unit)? = null) {
        // check that we do not go to future from selected time ?
        val ruleCal = Calendar.getInstance()     //get current time
        val now = ruleCal.timeInMillis
        ruleCal.timeInMillis = endTime
        if (endTime > now) {
           ruleCal.timeInMillis = now
        } else {
            // An end of exactly 00:00 is treated as the end of that same date, 23:59; seconds and
            // milliseconds are kept.
            if(ruleCal.get(Calendar.HOUR_OF_DAY) == 0 && ruleCal.get(Calendar.MINUTE)==0) {
                ruleCal.set(Calendar.HOUR_OF_DAY, 23)
                ruleCal.set(Calendar.MINUTE, 59)
            }
        }
        eTime = ruleCal.timeInMillis
        dt = eTime - sTime
        timeSelectionState = TimeSelectionStates.END
        if(callback!=null)
            callback(sTime, eTime, dt, (dt<0))  //call callback after everything is done
    }





    fun setDuration(duration: Long, callback: ((Long, Long, Long, Boolean) -> Unit)? = null) {
        // check does it exceed the boundaries of this day ?
        var maxDuration: Long
        val ruleCal = Calendar.getInstance()
        var exceeds = false
        when (timeSelectionState) {
            TimeSelectionStates.START -> {
                val now = ruleCal.timeInMillis
                ruleCal.timeInMillis = sTime
                //set = selected startTime
                val startH = ruleCal.get(Calendar.HOUR_OF_DAY)
                val startM = ruleCal.get(Calendar.MINUTE)
                // Room left between the start's hour:minute and 23:59; seconds of sTime are
                // ignored.
                maxDuration = DateUtils.getMillis(23, 59) - DateUtils.getMillis(startH.toLong(), startM.toLong())
                if (duration > maxDuration) {
                    //system change params itself
                    dt = maxDuration
                    ruleCal.set(Calendar.HOUR_OF_DAY, 23)
                    ruleCal.set(Calendar.MINUTE, 59)
                    eTime = ruleCal.timeInMillis    //clamp to the end of the day
                    exceeds = true
                } else {
                    // just calculate
                    dt = duration
                    eTime = sTime + duration
                }

                // The end-of-day cap alone still allows a future end when sTime is today, so cap
                // at now as well; this cap does not set exceeds.
                if (eTime > now) {        //end must not be in the future
                    eTime = now       //clamp to the current time
                    dt = eTime - sTime
                }
            }

            //on other configuration = start is free to change, duration and endTime are planned
            else -> {
                ruleCal.timeInMillis = eTime
                //set = selected endTime
                val endH = ruleCal.get(Calendar.HOUR_OF_DAY)
                val endM = ruleCal.get(Calendar.MINUTE)
                maxDuration = DateUtils.getMillis(endH.toLong(), endM.toLong())
                // The start is clamped to this date's 00:00, so the result may be shorter than
                // asked.
                if (duration > maxDuration) {       //if duration goes past the start of the day
                    //set boundary values for duration
                    dt = maxDuration
                    ruleCal.set(Calendar.HOUR_OF_DAY, 0)
                    ruleCal.set(Calendar.MINUTE, 0)
                    sTime = ruleCal.timeInMillis    //clamp to the start of the day
                    exceeds = true
                } else {
                    // just calculate
                    dt = duration
                    sTime = eTime - duration
                }
            }
        }
        // A further setDuration call then keeps the end fixed, since only START anchors on the
        // start.
        timeSelectionState = TimeSelectionStates.DURATION
        if(callback!=null)
            // Unlike the other setters, the flag passed here is whether the duration was clipped,
            // not dt<0.
            callback(sTime, eTime, dt, exceeds)  //call callback after everything is done
    }

}
