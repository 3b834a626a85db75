// Stand-in for the ad library's AppOpenManager (not served here): takes its switches, shows no ads.
package com.amazic.ads.util

class AppOpenManager private constructor() {
    var k = true

    fun g(activity: Class<*>) {}

    companion object {
        private val instance = AppOpenManager()

        fun getInstance() = instance

        fun l() = instance
    }
}
