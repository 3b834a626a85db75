// Stand-in for the ad library's AppOpenManager (not served here): keeps its switches, shows no ads.
package com.amazic.ads.util

class AppOpenManager private constructor() {
    /** Whether an app-open ad may show when the app comes back. */
    var k = true

    private val disabledActivities = HashSet<Class<*>>()

    /** No app-open ad over this activity. */
    fun g(activity: Class<*>) {
        disabledActivities += activity
    }

    companion object {
        private val instance = AppOpenManager()

        fun getInstance() = instance

        fun l() = instance
    }
}
