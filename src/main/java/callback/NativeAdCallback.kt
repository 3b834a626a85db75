/*
 * Receives a loaded native ad, or notice that loading failed.
 */
package callback

import com.google.android.gms.ads.nativead.NativeAd

interface NativeAdCallback {
    fun onNativeAdLoaded(nativeAd: NativeAd)

    fun onAdFailedToLoad()
}
