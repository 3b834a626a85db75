/*
 * Keeps the activity most recently created or started in one shared instance, for code that needs
 * an activity without holding one.
 */
package monitor

import android.app.Activity

class ActivityMonitor private constructor() {
    var current: Activity? = null
        private set

    fun onActivityCreated(activity: Activity) {
        current = activity
    }

    fun onActivityStarted(activity: Activity) {
        current = activity
    }

    companion object {
        private val instance = ActivityMonitor()

        fun getInstance() = instance
    }
}
