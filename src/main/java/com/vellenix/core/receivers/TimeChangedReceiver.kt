/*
 * Turns each system time-tick broadcast into a fresh Calendar posted on the application's rx bus,
 * and ignores every other action.
 */
package com.vellenix.core.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.vellenix.VelleNixApplication
import java.util.Calendar

class TimeChangedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        when (intent?.action) {
            // The platform sends this action once a minute, so subscribers receive the current
            // time each minute.
            Intent.ACTION_TIME_TICK -> VelleNixApplication.rxBus.send(Calendar.getInstance())
        }
    }
}
