/*
 * Reports a time zone for one contract to a TimeZoneListener once per instance, using whichever
 * comes first: the string from SpannableTextUtils.requestTimeZoneString, or the device default
 * after a 3000 ms timer. The notified flag drops any later result. The companion set remembers
 * contracts whose lookup timed out, so later watchers for them report the default immediately.
 */
package atws.activity.orders.orderconditions

import atws.shared.app.BaseTwsPlatform
import java.util.Timer
import java.util.TimerTask
import java.util.TimeZone
import utils.SpannableTextUtils

/**
 * Waits for some time and notifies listener with event. Waiting can be stopped
 * if timezone for a contract is retrieved before waiting interval ends.
 */
class TimeZoneChangeWatcher(private val contractConIdEx: String, private val listener: TimeZoneListener) {

    companion object {
        /**
         * Shared by all instances until clearShownContractIds empties it.
         */
        private val shownContractIds = mutableSetOf<String>()

        @JvmStatic
        fun clearShownContractIds() {
            shownContractIds.clear()
        }
    }

    private var notified = false
    private val currentTimeZone = AsyncInitialParams(TimeZone.getDefault().id)
    private val timerTask = TimeZoneCheckTask()
    private var timer: Timer? = null

    /**
     * Call once per instance: timerTask is a single TimerTask, and java.util.Timer throws
     * IllegalStateException when asked to schedule an already scheduled task.
     */
    fun startWatching() {
        // A contract that timed out before gets the default zone at once. The timer and request
        // still start, but their checks of notified discard their results.
        if (shownContractIds.contains(contractConIdEx)) {
            notified = true
            listener.onTimeZoneChanged(currentTimeZone)
        }
        timer = Timer().apply { schedule(timerTask, 3000) }
        SpannableTextUtils.requestTimeZoneString(contractConIdEx) { timeZoneString ->
            if (!notified) {
                notified = true
                timer?.cancel()
                listener.onTimeZoneChanged(AsyncInitialParams(timeZoneString))
            }
        }
    }

    interface TimeZoneListener {
        fun onTimeZoneChanged(params: AsyncInitialParams)
    }

    /**
     * Runs after 3000 ms. If the request has not answered by then, it adds the contract to
     * shownContractIds and reports the device default zone.
     */
    private inner class TimeZoneCheckTask : TimerTask() {
        override fun run() {
            timer?.cancel()
            BaseTwsPlatform.h {
                if (!notified) {
                    notified = true
                    shownContractIds.add(contractConIdEx)
                    listener.onTimeZoneChanged(currentTimeZone)
                }
            }
        }
    }
}
