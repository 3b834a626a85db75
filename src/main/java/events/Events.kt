/*
 * Supports the event list screen. A view model loads a scenario's events from the database into a
 * state flow, and an adapter shows them as rows with a copy button. A touch callback lets the rows
 * be dragged into a new order. Tapping a row starts the event config screen with the event as the
 * "DATA" extra; the copy button does the same with the id cleared to 0. Each drag step reorders
 * the adapter's own list. When the drag ends, the whole list goes to the view model, which saves
 * the priorities on an IO coroutine. setScenarioId must run before load or createEvent, which read
 * the id with !!.
 */
package events

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.ixdemex.automatictap.autotap.clicker.R
import com.ixdemex.clicker.activity.eventconfig.EventConfigActivity
import com.ixdemex.clicker.database.Database
import com.ixdemex.clicker.database.domain.Action
import com.ixdemex.clicker.database.domain.Event
import com.ixdemex.clicker.overlays.eventconfig.action.CoordinatesSelector
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Carries an action and its position in an event's action list; SharedViewModel sends -1 for an
 * action that has just been chosen.
 */
class ActionEvent(val action: Action, val index: Int)

class CoordinatesSelectorValues(val selector: CoordinatesSelector)

/**
 * Loading until the first read finishes, then Loaded with that read's list; createEvent casts to
 * Loaded and so needs a finished read.
 */
sealed class EventListState {
    object Loading : EventListState()

    class Loaded(val eventList: List<Event>) : EventListState()
}

/**
 * toString returns the label, so anything that shows these values through their string form
 * displays New and Copy.
 */
enum class EventAddOption(private val label: String) {
    NewEvent("New"),
    CopyEvent("Copy");

    override fun toString() = label
}

abstract class EventCopyCallback {
    abstract fun onEventSelected(event: Event)
}

/**
 * Implements a function type, so an instance is called like a function, as EventAdapter does with
 * clickListener(event).
 */
open class EventClickListener(private val activity: Activity) : (Event) -> Unit {
    override fun invoke(event: Event) =
        activity.startActivity(Intent(activity, EventConfigActivity::class.java).putExtra("DATA", event))
}

/**
 * Opens the config screen with a copy of the event whose id is 0.
 */
class EventCopyClickListener(activity: Activity) : EventClickListener(activity) {
    override fun invoke(event: Event) = super.invoke(event.copy(id = 0))
}

class EventAdapter(
    private val clickListener: EventClickListener,
    private val copyClickListener: EventCopyClickListener,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Replaced by submitList and changed in place by move; EventSwipeCallback reads it to save the
     * dragged order.
     */
    var currentList = mutableListOf<Event>()
        private set

    fun submitList(list: List<Event>) {
        currentList = list.toMutableList()
        notifyDataSetChanged()
    }

    /**
     * Example: with [a, b, c], move(0, 2) removes a to give [b, c], then inserts it at 2 to give
     * [b, c, a].
     */
    fun move(from: Int, to: Int) {
        currentList.add(to, currentList.removeAt(from))
        notifyItemMoved(from, to)
    }

    override fun getItemCount() = currentList.size

    /**
     * Each row is built in code: a TextView weighted to fill the spare width, then a copy Button.
     * onBindViewHolder finds them as children 0 and 1, so this order must stay.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
        LinearLayout(parent.context).apply {
            addView(TextView(context), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(Button(context).apply { setText(R.string.copy) })
        }
    ) {}

    /**
     * Listeners are set again at each bind so that they capture the event now shown at this
     * position.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val event = currentList[position]
        val item = holder.itemView as LinearLayout
        (item.getChildAt(0) as TextView).text = event.name
        item.setOnClickListener { clickListener(event) }
        item.getChildAt(1).setOnClickListener { copyClickListener(event) }
    }
}

/** Drags events up and down; the order is stored when a drag ends. */
class EventSwipeCallback : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
    /**
     * Moves the row in the adapter at each step of a drag; nothing is stored until clearView.
     */
    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        (recyclerView.adapter as EventAdapter).move(viewHolder.adapterPosition, target.adapterPosition)
        return true
    }

    /**
     * No swipe directions are passed to the constructor, so there is nothing to do here.
     */
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

    /**
     * The RecyclerView's context must be a ViewModelStoreOwner, such as the hosting activity, so
     * that this gets the same EventViewModel the screen uses.
     */
    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        ViewModelProvider(recyclerView.context as ViewModelStoreOwner)[EventViewModel::class.java]
            .saveOrder((recyclerView.adapter as EventAdapter).currentList)
    }
}

/** The events of one scenario. */
class EventViewModel(application: Application) : AndroidViewModel(application) {
    private val database = Database.get(application)
    val scenarioId = MutableStateFlow<Long?>(null)
    /**
     * Starts as Loading; load replaces it, from the IO thread when called through setScenarioId.
     */
    val eventListState = MutableStateFlow<EventListState>(EventListState.Loading)

    fun setScenarioId(id: Long) {
        scenarioId.value = id
        viewModelScope.launch(Dispatchers.IO) { load() }
    }

    private fun load() {
        eventListState.value = EventListState.Loaded(database.events(scenarioId.value!!))
    }

    /**
     * The new event's priority is the count of loaded events; with three loaded it gets 3.
     */
    fun createEvent(context: Context) =
        Event(scenarioId = scenarioId.value!!, priority = (eventListState.value as EventListState.Loaded).eventList.size)

    /**
     * Keeps two save-and-reload calls on this instance from interleaving; load runs on the
     * caller's thread here.
     */
    @Synchronized
    fun updateEventConfigure(event: Event) {
        database.saveEvent(event)
        load()
    }

    fun saveOrder(events: List<Event>) = viewModelScope.launch(Dispatchers.IO) { database.savePriorities(events) }
}
