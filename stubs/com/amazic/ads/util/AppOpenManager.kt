// Stand-in for the ad library's AppOpenManager (not served here): keeps its switches, shows no ads.
package com.amazic.ads.util

class AppOpenManager private constructor() {
    var k = true

    private val disabledActivities = HashSet<Class<*>>()

    fun g(activity: Class<*>) {
        disabledActivities += activity
    }

    companion object {
        private val instance = AppOpenManager()

        fun getInstance() = instance

        fun l() = instance
    }
}
