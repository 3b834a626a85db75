/*
 * Starts the Google Mobile Ads SDK from an activity.
 */
package adsinit

import android.app.Activity
import com.google.android.gms.ads.MobileAds

object AdsInitializer {
    fun initialize(activity: Activity) = MobileAds.initialize(activity)
}
