/*
 * Holds the action being edited in a state flow and keeps the action screen in step with it.
 * saveAction sets both the untouched original and the live copy. observeActionValue then collects
 * every non-null value, fills the name field once, and gives the activity a coordinate selector
 * and an update lambda that match the action's kind. The name watcher and those lambdas write new
 * copies back into the same flow, which runs the collector again. The screen-capture result
 * callback turns the picked points into a CoordinatesSelectorValues event on the default EventBus.
 */
package actionconfig

import android.app.Activity
import android.graphics.Point
import android.text.Editable
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.lifecycle.ViewModel
import capture.ScreenCapture
import com.ixdemex.clicker.activity.eventconfig.action.ActionActivity
import com.ixdemex.clicker.database.domain.Action
import com.ixdemex.clicker.overlays.eventconfig.action.CoordinatesSelector
import config.AfterTextWatcher
import events.CoordinatesSelectorValues
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import org.greenrobot.eventbus.EventBus

class ActionViewModel : ViewModel() {
    /**
     * Set only by saveAction, so it keeps the action as first given while edits replace the flow's
     * value; reading it before saveAction throws.
     */
    lateinit var original: Action
    val action = MutableStateFlow<Action?>(null)

    /**
     * Base for the per-kind helpers handed to the activity; each shares this view model's flow so
     * the activity can read the current action.
     */
    open class ActionValue(val action: StateFlow<Action?>)

    class ClickValue(action: StateFlow<Action?>, val updateClick: (Action.Click, Point) -> Unit) : ActionValue(action)

    class SwipeValue(action: StateFlow<Action?>, val updateSwipe: (Action.Swipe, Point, Point) -> Unit) : ActionValue(action)

    fun saveAction(action: Action) {
        original = action
        this.action.value = action
    }

    /**
     * Suspends for as long as the flow is collected, so it must run in a coroutine tied to the
     * activity; each emitted action rebuilds the selector, helper and button text.
     */
    suspend fun observeActionValue(activity: ActionActivity) {
        val binding = activity.viewBinding
        // Set up before collecting, since collect does not return while the flow is active.
        binding.btnPosition.setOnClickListener { activity.requestScreenCapture() }
        action.filterNotNull().collect { action ->
            if (!activity.initialized) {
                binding.editName.setText(action.name)
                activity.initialized = true
            }
            when (action) {
                is Action.Click -> {
                    activity.coordinatesSelector = CoordinatesSelector.One(action.point)
                    // The lambda copies the given click with the new point and puts it into the
                    // flow, which runs this collector again and refreshes the button text.
                    activity.actionValue = ClickValue(this.action) { click, point -> this.action.value = click.copy(point = point) }
                    binding.btnPosition.text = "${action.point}"
                }
                is Action.Swipe -> {
                    activity.coordinatesSelector = CoordinatesSelector.Two(action.from, action.to)
                    activity.actionValue = SwipeValue(this.action) { swipe, from, to -> this.action.value = swipe.copy(from = from, to = to) }
                    binding.btnPosition.text = "${action.from} ${action.to}"
                }
            }
        }
    }
}

class ActionTextWatcher(private val activity: ActionActivity) : AfterTextWatcher() {
    override fun afterTextChanged(s: Editable) {
        val action = activity.actionViewModel.action
        // Keeps the action's kind while swapping its name; with no action loaded the flow stays
        // null.
        action.value = when (val value = action.value) {
            is Action.Click -> value.copy(name = "$s")
            is Action.Swipe -> value.copy(name = "$s")
            null -> null
        }
    }
}

/** A tap on a screen image gives a click's point, a drag a swipe's two. */
class ScreenCaptureResultCallback(private val activity: ActionActivity) : ActivityResultCallback<ActivityResult> {
    override fun onActivityResult(result: ActivityResult) {
        // A cancelled or refused capture request ends here without starting the capture service.
        if (result.resultCode != Activity.RESULT_OK) return
        // The current selector decides the shape: a One gets only the end point, anything else a
        // Two with start and end; the screen image is ignored.
        ScreenCapture.start(activity, result.resultCode, result.data) { start, end, _ ->
            val selector = if (activity.coordinatesSelector is CoordinatesSelector.One) CoordinatesSelector.One(end) else CoordinatesSelector.Two(start, end)
            EventBus.getDefault().post(CoordinatesSelectorValues(selector))
        }
    }
}
