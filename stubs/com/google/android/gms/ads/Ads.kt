// Stand-in for Google Mobile Ads (not served here): only the members this app calls.
// No ad is ever loaded: every load fails with "no fill".
package com.google.android.gms.ads

import android.content.Context
import com.google.android.gms.ads.nativead.NativeAd

object MobileAds {
    fun initialize(context: Context) {}
}

class LoadAdError(val code: Int, val message: String, val domain: String)

abstract class AdListener {
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

class AdRequest {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdLoader private constructor(private val listener: AdListener) {
    fun loadAd(request: AdRequest) = listener.onAdFailedToLoad(LoadAdError(3, "No fill.", "com.google.android.gms.ads"))

    class Builder(context: Context, adUnitId: String) {
        private var listener: AdListener = object : AdListener() {}

        fun forNativeAd(listener: NativeAd.OnNativeAdLoadedListener) = this

        fun withAdListener(listener: AdListener) = apply { this.listener = listener }

        fun build() = AdLoader(listener)
    }
}
