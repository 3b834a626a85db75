/*
 * Shows a splash screen that sets up a shared API configuration, builds a Retrofit service, and
 * asks the server for ids when a network is connected. The request result, or a delayed failure
 * result, goes to an AdLoader. A separate 2-second timer and both listener callbacks call
 * openNextScreen. That method picks the guide or language screen from a saved flag and finishes
 * this activity. onDestroy clears every pending handler post.
 */
package com.ixdemex.clicker.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import adapi.ApiCallback
import adapi.ApiConfig
import adapi.ApiService

import adloader.AdLoader

import adlistener.AdLoadListener

import adsinit.AdsInitializer

import com.ixdemex.automatictap.autotap.clicker.R
import com.ixdemex.clicker.activity.guide.GuideActivity
import com.ixdemex.clicker.language.LanguageActivity
import com.google.android.gms.ads.LoadAdError

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@SuppressLint("CustomSplashScreen")
class SplashActivity : AppCompatActivity() {
    companion object {
        const val adCallbackCode = 0
    }

    var adListener: AdLoadListener? = null
    /**
     * All delayed work is posted to this one handler, so onDestroy can cancel it together.
     */
    val handler = Handler()
    val viewCache: MutableMap<Int, View> = LinkedHashMap()

    override fun onCreate(bundle: Bundle?) {
        AdsInitializer.initialize(this)
        super.onCreate(bundle)
        setContentView(R.layout.activity_splash)

        // Relaunched from the launcher while the task already exists: don't show the splash again
        if (!isTaskRoot && intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intent.action != null && intent.action!!.startsWith(Intent.ACTION_MAIN)) {
            // Returning here, before the timers are posted, leaves this duplicate instance with
            // nothing queued.
            finish()
            return
        }

        // Both the finished and failed outcomes go to openNextScreen.
        adListener = object : AdLoadListener {
            override fun onAdFinished() {
                openNextScreen()
            }

            override fun onAdFailed(error: LoadAdError) {
                openNextScreen()
            }
        }

        val apiConfig: ApiConfig = ApiConfig.getInstance()
        val appId: String = getString(R.string.app_id)
        val adLoader = AdLoader(this)
        apiConfig.context = applicationContext
        apiConfig.packageName = packageName
        // Uses the system property api.baseUrl when it is set, otherwise the fixed default.
        apiConfig.baseUrl = System.getProperty("api.baseUrl", "http://203.0.113.10")
        // Trimming with it <= ' ' strips leading and trailing spaces and control characters, so "
        // abc\n" becomes "abc".
        ApiConfig.appId = appId.trim { it <= ' ' }
        val baseUrl: String = "${apiConfig.baseUrl}/api/"
        val retrofit: Retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create(apiConfig.gson))
            .build()
        apiConfig.apiService = retrofit.create(ApiService::class.java)
        Log.i("AdmobApi", "link Server:$baseUrl")
        val connectivityManager: ConnectivityManager =
            apiConfig.context.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // activeNetworkInfo is null when there is no default network, so both checks are needed.
        if (connectivityManager.activeNetworkInfo != null && connectivityManager.activeNetworkInfo!!.isConnected) {
            Log.e("AdmobApi", "fetchData: ")
            try {
                // Joins the id and the package with '+', for example "abc+com.x.y".
                val query: String = ApiConfig.appId + "+" + apiConfig.packageName
                Log.i(
                    "AdmobApi",
                    "link Server query :" + apiConfig.baseUrl + "/api/getidv2/" + query
                )
                // The call runs asynchronously, and its response is handled by ApiCallback with
                // this config and loader.
                apiConfig.apiService!!.getIdV2(query).enqueue(ApiCallback(apiConfig, adLoader))
            } catch (e: Exception) {
                e.printStackTrace()
                handler.postDelayed(
                    { adLoader.onResult(false, "") },
                    2000
                )
            }
        } else {
            handler.postDelayed(
                { adLoader.onResult(false, "Not Connected! Enable or reset Wifi") },
                2000
            )
        }

        // Leaves the splash after 2000 ms whatever the API outcome.
        handler.postDelayed({
            openNextScreen()
        }, 2000)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the pending openNextScreen and onResult posts so they cannot run after
        // destruction.
        handler.removeCallbacksAndMessages(null)
        adListener = null
    }

    /**
     * Null lookups are not cached, so a missing id is searched again on every call.
     */
    fun findCachedView(i: Int): View? {
        val view = viewCache[i]
        if (view == null) {
            val found = findViewById<View>(i)
            if (found != null) {
                viewCache[i] = found
                return found
            } else {
                return null
            }
        } else {
            return view
        }
    }

    fun openNextScreen() {
        if (isFinishing) return
        // When openLanguage is true in MY_PRE, the guide opens. When it is false or absent, the
        // language screen opens.
        if (getSharedPreferences("MY_PRE", MODE_PRIVATE).getBoolean("openLanguage", false)) {
            // NEW_TASK with CLEAR_TASK makes the target the root of a fresh task, so Back cannot
            // return here.
            startActivity(Intent(this, GuideActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        } else {
            startActivity(Intent(this, LanguageActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        }
        // Once finishing, later calls from the timer or the listener return at the isFinishing
        // check.
        finish()
    }
}
