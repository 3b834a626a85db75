/*
 * Sets AppTheme on an activity; this takes effect only before its views are inflated.
 */
package theme

import android.app.Activity
import com.ixdemex.automatictap.autotap.clicker.R

object ThemeHelper {
    fun apply(activity: Activity) = activity.setTheme(R.style.AppTheme)
}
