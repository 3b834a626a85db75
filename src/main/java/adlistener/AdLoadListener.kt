/*
 * Declares the two outcomes of an ad step: finished, or failed with an error.
 */
package adlistener

import com.google.android.gms.ads.LoadAdError

interface AdLoadListener {
    fun onAdFinished()

    fun onAdFailed(error: LoadAdError)
}
