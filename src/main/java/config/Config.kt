/*
 * Holds the event being configured and the text watchers that edit it. EventViewModel keeps the
 * event in a state flow; every change goes through update or the save methods, which replace the
 * value with a modified copy and notify collectors. It also starts a screen capture whose dragged
 * area is cut from the screen image and posted on EventBus as a ConditionCapture. The watchers
 * look up the activity's EventViewModel on each text change and write the name or stop count into
 * it.
 */
package config

import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.text.Editable
import android.text.TextWatcher
import androidx.activity.ComponentActivity
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModelProvider
import bus.ConditionCapture
import capture.ScreenCapture
import com.ixdemex.clicker.database.domain.Action
import com.ixdemex.clicker.database.domain.Condition
import com.ixdemex.clicker.database.domain.Event
import kotlinx.coroutines.flow.MutableStateFlow
import org.greenrobot.eventbus.EventBus

typealias ApiConfig = adapi.ApiConfig

/** The event being edited; it is stored only when EventConfigActivity's OK posts it. */
class EventViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The application context, so it can outlive any activity.
     */
    val context: Context get() = getApplication()
    val configuredEvent = MutableStateFlow<Event?>(null)
    /**
     * The running capture session, or null when none is active.
     */
    val activeSession get() = ScreenCapture.active

    fun loadEvent(event: Event) {
        configuredEvent.value = event
    }

    /**
     * With no event loaded the change is skipped and the value stays null.
     */
    fun update(change: (Event) -> Event) {
        configuredEvent.value = configuredEvent.value?.let(change)
    }

    /**
     * False for null, empty or whitespace-only names.
     */
    fun isNameValid() = !configuredEvent.value?.name.isNullOrBlank()

    /**
     * Flips the operator: 0 becomes 1 and 1 becomes 0.
     */
    fun toggleConditionOperator() = update { it.copy(conditionOperator = 1 - it.conditionOperator) }

    /** Starts the capture session; the area dragged on a screen image is posted as a ConditionCapture. */
    fun startScreenCapture(resultCode: Int, data: Intent?) = ScreenCapture.start(context, resultCode, data) { start, end, image ->
        val area = Rect(start.x, start.y, end.x, end.y).apply {
            // sort orders the corners for a drag in any direction, and the increments make the end
            // point inclusive; a drag from (50, 80) to (10, 20) gives left 10, top 20, right 51,
            // bottom 81.
            sort()
            right++
            bottom++
        }
        // createBitmap copies exactly that area from the screen image, so the area must lie inside
        // it.
        EventBus.getDefault().post(ConditionCapture(area, Bitmap.createBitmap(image, area.left, area.top, area.width(), area.height())))
    }

    /**
     * Decodes on the calling thread and ignores any in-memory bitmap.
     */
    fun loadConditionImage(condition: Condition, onComplete: (Bitmap?) -> Unit) = onComplete(BitmapFactory.decodeFile(condition.path))

    /**
     * The given event's other fields replace whatever the flow held, not only its actions.
     */
    fun saveActions(event: Event, actions: List<Action>) {
        configuredEvent.value = event.copy(actions = actions)
    }

    /**
     * These names all just replace the action list.
     */
    fun saveActionList(event: Event, actions: List<Action>) = saveActions(event, actions)

    fun addAction(event: Event, actions: List<Action>) = saveActions(event, actions)

    fun deleteAction(event: Event, actions: List<Action>) = saveActions(event, actions)

    /**
     * The given event's other fields replace whatever the flow held, not only its conditions.
     */
    fun saveConditionList(event: Event, conditions: List<Condition>) {
        configuredEvent.value = event.copy(conditions = conditions)
    }

    fun addCondition(event: Event, conditions: List<Condition>) = saveConditionList(event, conditions)

    fun deleteCondition(event: Event, conditions: List<Condition>) = saveConditionList(event, conditions)
}

/**
 * Leaves only afterTextChanged to subclasses.
 */
abstract class AfterTextWatcher : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}

class NameWatcher(private val activity: ComponentActivity) : AfterTextWatcher() {
    /**
     * Each lookup returns the activity's one view model, so the watcher holds no state of its own.
     */
    override fun afterTextChanged(s: Editable) =
        ViewModelProvider(activity)[EventViewModel::class.java].update { it.copy(name = "$s") }
}

class StopAfterWatcher(private val activity: ComponentActivity) : AfterTextWatcher() {
    /**
     * Text that isn't a whole number, empty text included, stores null.
     */
    override fun afterTextChanged(s: Editable) =
        ViewModelProvider(activity)[EventViewModel::class.java].update { it.copy(stopAfter = "$s".toIntOrNull()) }
}
