/*
 * Prepares an activity by applying the app theme to it.
 */
package util

import android.app.Activity
import theme.ThemeHelper

object ActivitySetup {
    fun prepare(activity: Activity) = ThemeHelper.apply(activity)
}
