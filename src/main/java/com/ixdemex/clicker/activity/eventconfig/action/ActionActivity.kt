/*
 * Edits a single action. A sticky ActionEvent posted on EventBus supplies the action and its
 * index, which are stored in ActionViewModel, and it also starts a native ad load when a network
 * is up. Coordinate picks arrive as CoordinatesSelectorValues events and are written into the
 * click or swipe value held in actionValue. OK posts ActionComplete with the edited action and
 * index, Delete posts DeleteAction with the view model's original, and both then finish. Bus
 * registration in onCreate and unregistration in onDestroy limit event delivery to the activity's
 * lifetime.
 */
package com.ixdemex.clicker.activity.eventconfig.action

import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.amazic.ads.util.AppOpenManager
import com.ixdemex.automatictap.autotap.clicker.R
import com.ixdemex.clicker.database.domain.Action
import com.ixdemex.clicker.overlays.eventconfig.action.CoordinatesSelector
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import bus.ActionComplete
import bus.DeleteAction
import capture.ScreenCapture
import events.ActionEvent
import events.CoordinatesSelectorValues
import actionconfig.ActionTextWatcher
import actionconfig.ActionViewModel
import actionconfig.ActionViewModel.ActionValue
import actionconfig.ActionViewModel.ClickValue
import actionconfig.ActionViewModel.SwipeValue
import actionconfig.ScreenCaptureResultCallback
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import databinding.ActivityActionBinding
import callback.NativeAdCallback
import ads.AdManager
import setup.ActivitySetup

class ActionActivity : AppCompatActivity(),
    ScreenCapture.ScreenCaptureRequester {
    lateinit var viewBinding: ActivityActionBinding

    val actionViewModel: ActionViewModel by lazy {
        ViewModelProvider(this)[ActionViewModel::class.java]
    }
    /**
     * Stays -1 until onReceiveAction stores the event's index, and is sent back unchanged inside
     * ActionComplete.
     */
    var actionIndex = -1

    lateinit var screenCaptureLauncher: ActivityResultLauncher<Intent>

    lateinit var coordinatesSelector: CoordinatesSelector
    var initialized = false
    lateinit var actionValue: ActionValue


    /**
     * Builds the system screen-capture consent intent and launches it. The result is handled by
     * ScreenCaptureResultCallback, so onCreate must already have assigned screenCaptureLauncher.
     */
    override fun requestScreenCapture() {
        val intent =
            (getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager).createScreenCaptureIntent()
        screenCaptureLauncher.launch(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and before the layout is inflated.
        ActivitySetup.prepare(this)
        super.onCreate(savedInstanceState)
        viewBinding = ActivityActionBinding.inflate(layoutInflater)
        setContentView(viewBinding.root)
        // Registering with a sticky subscriber can deliver the stored ActionEvent straight away,
        // and that handler touches viewBinding, so the binding must be set up first.
        EventBus.getDefault().register(this)

        viewBinding.editName.setSelectAllOnFocus(true)
        viewBinding.editName.addTextChangedListener(ActionTextWatcher(this))
        viewBinding.btnCancel.setOnClickListener { finish() }
        viewBinding.btnDelete.setOnClickListener {
            EventBus.getDefault().post(DeleteAction(actionViewModel.original))
            finish()
        }
        viewBinding.btnOk.setOnClickListener {
            // action.value must be non-null by the time OK is pressed, which normally means
            // saveAction has already run.
            EventBus.getDefault().post(ActionComplete(actionViewModel.action.value!!, actionIndex))
            finish()
        }

        // lifecycleScope cancels this observation when the activity is destroyed.
        lifecycleScope.launch {
            actionViewModel.observeActionValue(this@ActionActivity)
        }

        // The Activity Result API requires registration before the activity reaches STARTED, which
        // is why this happens in onCreate and not on demand.
        screenCaptureLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
            ScreenCaptureResultCallback(this@ActionActivity)
        )
        AppOpenManager.l().g(ActionActivity::class.java)
    }

    companion object {
        const val DEFAULT_INDEX = 0
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Being sticky, this also receives an ActionEvent posted before the activity existed.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onReceiveAction(action: ActionEvent) {
        actionIndex = action.index
        actionViewModel.saveAction(action.action)
        val manager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // The native ad is only loaded when a network connection is available.
        var isNetwork = false
        // From Android Q onward, the active network counts only if it offers cellular, Wi-Fi or
        // Ethernet transport. On older versions the code uses NetworkInfo.isConnected instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val networkCapabilities = manager.getNetworkCapabilities(manager.activeNetwork)
            if (networkCapabilities != null) {
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                ) {
                    isNetwork = true
                }
            }
        } else {
            val activeNetworkInfo = manager.activeNetworkInfo
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected) {
                isNetwork = true
            }
        }
        if (isNetwork) {
            AdManager.getInstance()
                .loadNativeAd(this, this.getString(R.string.native_ads), object : NativeAdCallback {
                    override fun onNativeAdLoaded(nativeAd: NativeAd) {
                        // The view is inflated without a parent and then attached to
                        // nativeAdsContainer. The cast holds only if the layout's root is a
                        // NativeAdView.
                        val view =
                            LayoutInflater.from(this@ActionActivity)
                                .inflate(R.layout.native_ads_custom, null)
                        val adView: NativeAdView = view as NativeAdView
                        viewBinding.nativeAdsContainer.addView(adView)
                        AdManager.getInstance().populateNativeAdView(nativeAd, adView)
                    }

                    override fun onAdFailedToLoad() {

                    }
                })
        } else {
            // With no network, no ad request is made and the container is collapsed.
            viewBinding.nativeAdsContainer.visibility = View.GONE
        }
    }

    /**
     * The branch follows the type of the coordinatesSelector field, not the type in the event. For
     * One, the single point updates the click. Otherwise, the event is treated as Two and its
     * start and end update the swipe. A mismatch between the event's selector, actionValue or the
     * action's type makes a cast throw, and so does a null point.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceivePointValue(coordinatesSelectorValues: CoordinatesSelectorValues) {
        if (coordinatesSelector is CoordinatesSelector.One) {
            val point = (coordinatesSelectorValues.selector as CoordinatesSelector.One).point
            val clickValue = actionValue as ClickValue
            val clickAction = clickValue.action.value as Action.Click
            clickValue.updateClick(clickAction, point!!)
        } else {
            val points = coordinatesSelectorValues.selector as CoordinatesSelector.Two
            val swipeValue = actionValue as SwipeValue
            val start = points.start!!
            val end = points.end!!
            val swipeAction = swipeValue.action.value as Action.Swipe
            swipeValue.updateSwipe(swipeAction, start, end)
        }
    }

    override fun onResume() {
        super.onResume()

    }
}
