/*
 * Holds the condition being edited and wires the condition screen's helpers to it. The view model
 * keeps the selected condition and an editable copy, exposes the image load state as a flow, loads
 * a condition's bitmap on the IO dispatcher, and posts a DeleteCondition event. The image callback
 * and seek bar listener fetch the same view model from the activity through ViewModelProvider on
 * each call, so they share its state without holding it. The native ad callback inflates an ad
 * view into the screen's ad container.
 */
package condition

import ads.AdManager
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import bus.DeleteCondition
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.ixdemex.automatictap.autotap.clicker.R
import com.ixdemex.clicker.database.domain.Condition
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

sealed class ConditionState {
    object Loading : ConditionState()

    class ImageLoaded(val image: Bitmap) : ConditionState()

    object ImageLoadError : ConditionState()
}

class ConditionViewModel : ViewModel() {
    /**
     * Kept apart so deletion posts the condition as selected, not the edited copy; reading it
     * before selectCondition throws.
     */
    private lateinit var selected: Condition
    /**
     * The working copy whose threshold the seek bar replaces.
     */
    lateinit var condition: Condition
    /**
     * Starts as Loading; the image callback moves it to ImageLoaded or ImageLoadError.
     */
    val conditionState = MutableStateFlow<ConditionState>(ConditionState.Loading)

    fun selectCondition(condition: Condition) {
        selected = condition
        this.condition = condition
    }

    /**
     * An in-memory bitmap wins over the file. The callback runs on an IO thread, and the job is
     * cancelled when the view model is cleared.
     */
    fun loadConditionImage(condition: Condition, callback: (Bitmap?) -> Unit) = viewModelScope.launch(Dispatchers.IO) {
        callback(condition.bitmap ?: BitmapFactory.decodeFile(condition.path))
    }

    fun deleteCondition(index: Int) {
        // An index of -1 posts nothing; any other index posts the selected condition, not the
        // index.
        if (index != -1) EventBus.getDefault().post(DeleteCondition(selected))
    }
}

class ConditionImageCallback(private val activity: ComponentActivity) : (Bitmap?) -> Unit {
    /**
     * A null image becomes ImageLoadError; the state flow accepts the value from whatever thread
     * calls this.
     */
    override fun invoke(image: Bitmap?) {
        ViewModelProvider(activity)[ConditionViewModel::class.java].conditionState.value =
            if (image != null) ConditionState.ImageLoaded(image) else ConditionState.ImageLoadError
    }
}

class SeekBarListener(private val activity: ComponentActivity) : SeekBar.OnSeekBarChangeListener {
    /**
     * Every change, by the user or by code, stores the progress as the new threshold; progress 30
     * gives threshold 30.
     */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        val viewModel = ViewModelProvider(activity)[ConditionViewModel::class.java]
        viewModel.condition = viewModel.condition.copy(threshold = progress)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}

class NativeAdCallback(private val activity: Activity) : callback.NativeAdCallback {
    override fun onNativeAdLoaded(nativeAd: NativeAd) {
        // Inflated without a parent, then added to the container before the ad is bound.
        val adView = activity.layoutInflater.inflate(R.layout.native_ads_custom, null) as NativeAdView
        activity.findViewById<ViewGroup>(R.id.native_ads_container).addView(adView)
        AdManager.getInstance().populateNativeAdView(nativeAd, adView)
    }

    override fun onAdFailedToLoad() {}
}
