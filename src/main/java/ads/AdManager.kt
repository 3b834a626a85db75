/*
 * Loads Google Mobile Ads native ads for an ad unit id and hands them to a NativeAdCallback. One
 * AdManager instance, also reachable as NativeAdLoader, builds a fresh loader and request for each
 * call, forwards a loaded ad or a failure, and binds a loaded ad to a NativeAdView.
 */
package ads

import android.app.Activity
import callback.NativeAdCallback
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView

typealias NativeAdLoader = AdManager

class AdManager private constructor() {
    /**
     * The error details are dropped, so the callback only learns that loading failed.
     */
    fun loadNativeAd(activity: Activity, id: String, callback: NativeAdCallback) = AdLoader.Builder(activity, id)
        .forNativeAd { callback.onNativeAdLoaded(it) }
        .withAdListener(object : AdListener() {
            override fun onAdFailedToLoad(error: LoadAdError) = callback.onAdFailedToLoad()
        })
        .build()
        .loadAd(AdRequest.Builder().build())

    fun populateNativeAdView(nativeAd: NativeAd, adView: NativeAdView) = adView.setNativeAd(nativeAd)

    companion object {
        private val instance = AdManager()

        fun getInstance() = instance
    }
}
