package adloader

import com.google.android.gms.ads.LoadAdError
import com.ixdemex.clicker.activity.SplashActivity

/** Ends the splash's ad step on the main thread. */
class AdLoader(private val activity: SplashActivity) {
    fun onResult(success: Boolean, message: String) = activity.runOnUiThread {
        val listener = activity.adListener ?: return@runOnUiThread
        if (success) listener.onAdFinished() else listener.onAdFailed(LoadAdError(0, message, "adapi"))
    }
}
