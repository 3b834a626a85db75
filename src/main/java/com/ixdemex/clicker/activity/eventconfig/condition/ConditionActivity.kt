/*
 * Shows one detection condition that arrives as a sticky ConditionSelected bus event and sends the
 * result back over the bus. onCreate inflates the layout and then registers with EventBus, and the
 * sticky delivery drives everything else. onConditionSelected hands the condition to
 * ConditionViewModel, fills the area label and the threshold seek bar, starts the image load,
 * collects the view model's state into the image view, and wires the buttons. The received index
 * is kept so that Delete and OK refer to the same position the sender gave. A native ad is
 * requested only when a network transport is available; otherwise its container is hidden.
 */
package com.ixdemex.clicker.activity.eventconfig.condition

import ads.NativeAdLoader
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.flowWithLifecycle
import androidx.lifecycle.lifecycleScope
import bus.ConditionComplete
import bus.ConditionSelected
import com.amazic.ads.util.AppOpenManager
import com.ixdemex.automatictap.autotap.clicker.R
import com.ixdemex.automatictap.autotap.clicker.databinding.ActivityConditionBinding
import com.ixdemex.clicker.database.domain.Condition
import condition.ConditionImageCallback
import condition.ConditionState
import condition.ConditionViewModel
import condition.NativeAdCallback
import condition.SeekBarListener
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import theme.ThemeHelper

class ConditionActivity : AppCompatActivity() {
    /**
     * Resolved lazily on first access, which comes from onConditionSelected after onCreate has set
     * the activity up.
     */
    private val viewModel: ConditionViewModel by lazy { ViewModelProvider(this)[ConditionViewModel::class.java] }
    private lateinit var viewBinding: ActivityConditionBinding

    private var selectedCondition: Condition? = null
    /**
     * Stays -1 until a ConditionSelected arrives; Delete and OK pass it on unchanged.
     */
    private var selectedIndex = -1
    /**
     * Kept so that a new selection can cancel the image load started for the previous one.
     */
    private var loadJob: Job? = null



    override fun onCreate(savedInstanceState: Bundle?) {
        // Applied before super.onCreate so that the theme is in effect when the layout below is
        // inflated.
        ThemeHelper.apply(this)

        super.onCreate(savedInstanceState)

        viewBinding = ActivityConditionBinding.inflate(LayoutInflater.from(this))
        setContentView(viewBinding.root)

        // Must come after setContentView: a sticky ConditionSelected posted earlier can be
        // delivered during this call, and its handler writes to viewBinding.
        EventBus.getDefault().register(this)

        AppOpenManager.getInstance().g(ConditionActivity::class.java)
    }
    /**
     * Sticky, so the last ConditionSelected posted reaches this handler even if it was posted
     * before registration; MAIN lets it touch views.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onConditionSelected(conditionSelected: ConditionSelected) {
        selectedCondition = conditionSelected.condition
        selectedIndex = conditionSelected.index

        // OK later posts viewModel.condition, not selectedCondition, so the result comes from the
        // view model.
        viewModel.selectCondition(conditionSelected.condition)

        val area = conditionSelected.condition.area
        viewBinding.textAreaAt.text = getString(
            R.string.dialog_condition_at,
            area.left,
            area.top,
            area.right,
            area.bottom
        )

        viewBinding.seekbarDiffThreshold.apply {
            // max is set before progress, so a stored threshold above the range is clamped; for
            // example, a threshold of 25 shows as 20.
            max = 20
            progress = selectedCondition!!.threshold
            // The listener is attached after progress is set, so the initial value does not fire
            // it.
            setOnSeekBarChangeListener(SeekBarListener(this@ConditionActivity))
        }

        loadJob?.cancel()
        loadJob = viewModel.loadConditionImage(selectedCondition!!, ConditionImageCallback(this))

        lifecycleScope.launch {
            // flowWithLifecycle pauses collection while the activity is below STARTED, and
            // collectLatest drops handling of a state once a newer one arrives.
            viewModel.conditionState.flowWithLifecycle(lifecycle)
                .collectLatest {
                    // Only ImageLoaded changes the view; Loading and ImageLoadError leave the
                    // current bitmap in place.
                    when (it) {
                        is ConditionState.Loading -> {}
                        is ConditionState.ImageLoaded -> {
                            viewBinding.imageCondition.setImageBitmap(it.image)
                        }

                        is ConditionState.ImageLoadError -> {}
                    }
                }
        }

        viewBinding.btnDelete.setOnClickListener {
            viewModel.deleteCondition(selectedIndex)
            finish()
        }

        // Closes without posting anything, so the sender receives no ConditionComplete.
        viewBinding.btnCancel.setOnClickListener { finish() }

        viewBinding.btnOk.setOnClickListener {
            // Sends the condition back with the index it arrived with, so the receiver can put it
            // in the same place.
            EventBus.getDefault().post(ConditionComplete(viewModel.condition, selectedIndex))
            finish()
        }

        val connectivityManager =
            getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        var connected = false
        // On API 29 and above, the device counts as connected only if the active network has a
        // cellular, Wi-Fi or Ethernet transport; null capabilities leave connected false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)?.let {
                connected = it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || it.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
            }
        } else {
            // Older devices use NetworkInfo; a null active network counts as not connected.
            if(connectivityManager.activeNetworkInfo?.isConnected == true) {
                connected = true
            }
        }

        if(connected) {
            viewBinding.root.let {
                NativeAdLoader.getInstance().loadNativeAd(
                    this, getString(R.string.native_ads), NativeAdCallback(this)
                )
            }
        }else{
            // With no connection the ad container is removed from layout, so it takes no space.
            viewBinding.nativeAdsContainer.visibility = View.GONE
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Pairs with the registration in onCreate so that the bus stops delivering to a destroyed
        // activity.
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()

    }

    companion object {
        const val NO_VALUE = 0
    }
}
