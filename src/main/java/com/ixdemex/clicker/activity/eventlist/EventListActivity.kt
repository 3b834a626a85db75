/*
 * Lists the events of one scenario, which is passed as a Parcelable "DATA" extra, and lets the
 * user add, copy and reorder them. onCreate gives the scenario id to EventViewModel, attaches
 * EventAdapter and collects eventListState. Each Loaded state refreshes the list, switches between
 * the list and the empty text, and resets the buttons through setupButtons. New or copied events
 * open EventConfigActivity via showAddOptions, and configured events come back as EventConfigure
 * bus posts that are saved on the IO dispatcher. Back restarts ScenarioActivity as a fresh task.
 */
package com.ixdemex.clicker.activity.eventlist

import action.ActionViewModel
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.flowWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.ItemTouchHelper
import bus.EventConfigure
import choice.DialogChoice
import com.amazic.ads.util.AppOpenManager
import com.ixdemex.automatictap.autotap.clicker.R
import com.ixdemex.automatictap.autotap.clicker.databinding.ActivityEventListBinding
import com.ixdemex.clicker.activity.ScenarioActivity
import com.ixdemex.clicker.activity.eventconfig.EventConfigActivity
import com.ixdemex.clicker.database.domain.Event
import com.ixdemex.clicker.database.domain.Scenario
import config.ApiConfig
import eventcopy.EventCopyDialog
import events.EventAdapter
import events.EventAddOption
import events.EventClickListener
import events.EventCopyCallback
import events.EventCopyClickListener
import events.EventListState
import events.EventSwipeCallback
import events.EventViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import theme.ThemeHelper

class EventListActivity : AppCompatActivity() {

    private val eventViewModel: EventViewModel by lazy { ViewModelProvider(this)[EventViewModel::class.java] }
    private val actionViewModel: ActionViewModel by lazy { ViewModelProvider(this)[ActionViewModel::class.java] }
    private lateinit var viewBinding: ActivityEventListBinding
    /**
     * Set in onCreate; showAddOptions reads its itemCount, so it must run only after onCreate.
     */
    private lateinit var eventAdapter: EventAdapter

    /**
     * Shown in place of the list when the scenario has no events.
     */
    private val emptyTextRes = R.string.dialog_event_list_no_events
    /**
     * A single instance toggles reorder mode: attaching it to the list enables dragging, and
     * attaching it to null detaches it.
     */
    private val itemTouchHelper = ItemTouchHelper(EventSwipeCallback())

    @SuppressLint("MissingSuperCall")
    override fun onBackPressed() {
        // NEW_TASK with CLEAR_TASK removes this activity and everything in its task, so back
        // starts a fresh ScenarioActivity instead of returning to the previous screen.
        val intent = Intent(this, ScenarioActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        ThemeHelper.apply(this)

        super.onCreate(savedInstanceState)

        // The handler for EventConfigure only touches the view model, so registering before the
        // layout is inflated causes no view access.
        EventBus.getDefault().register(this)

        viewBinding = ActivityEventListBinding.inflate(LayoutInflater.from(this))
        setContentView(viewBinding.root)

        ApiConfig.getInstance().attach(this)

        // If the extra is missing, no scenario id is set.
        val scenario = intent.getParcelableExtra<Scenario>("DATA")
        if(scenario != null){
            eventViewModel.setScenarioId(scenario.id)
        }

        eventAdapter = EventAdapter(EventClickListener(this), EventCopyClickListener(this))

        viewBinding.empty.text = getString(emptyTextRes)
        viewBinding.list.adapter = eventAdapter

        lifecycleScope.launch {
            // Collects only while at least STARTED; collectLatest drops handling of a state once a
            // newer one arrives.
            eventViewModel.eventListState.flowWithLifecycle(lifecycle)
                .collectLatest {
                    when (it) {
                        is EventListState.Loaded -> {
                            // Every Loaded hides the spinner, whether or not the list is empty.
                            viewBinding.loading.visibility = View.GONE
                            eventAdapter.submitList(it.eventList)

                            // For example, zero events show the empty text and hide the list,
                            // while one or more events do the reverse.
                            if (it.eventList.any()) {
                                viewBinding.list.visibility = View.VISIBLE
                                viewBinding.empty.visibility = View.GONE
                            } else {
                                viewBinding.empty.visibility = View.VISIBLE
                                viewBinding.list.visibility = View.GONE
                            }

                            // Runs on every Loaded, so any list refresh also ends reorder mode and
                            // re-binds the buttons.
                            setupButtons()
                        }

                        is EventListState.Loading -> {
                            // Only the spinner changes; the list and the empty text keep their
                            // previous visibility.
                            viewBinding.loading.visibility = View.VISIBLE
                        }
                    }
                }
        }


    }

    override fun onDestroy() {
        super.onDestroy()

        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventConfigure(eventConfigure: EventConfigure) {
        // The save runs in the view model's scope on the IO dispatcher, so it is tied to the view
        // model rather than to the activity's views.
        eventViewModel.viewModelScope.launch(Dispatchers.IO) {
            eventViewModel.updateEventConfigure(eventConfigure.event)
        }
    }

    override fun onStart() {
        super.onStart()
        // attach runs once per creation in onCreate; start runs here each time the activity
        // becomes visible.
        ApiConfig.getInstance().start(this)
    }

    override fun onPause() {
        super.onPause()

    }

    override fun onResume() {
        super.onResume()

        AppOpenManager.getInstance().k = true
    }

    fun showAddOptions() {
        // Decides by the adapter's current count: with 0 items the choice dialog is skipped and a
        // new event opens directly; with, say, 3 items both options are offered.
        if (eventAdapter.itemCount > 0) {
            val choices = listOf(EventAddOption.NewEvent, EventAddOption.CopyEvent)
            DialogChoice(this, R.string.dialog_event_add_title, choices) {
                when (it) {
                    EventAddOption.NewEvent -> {
                        val event = eventViewModel.createEvent(this)
                        // The event travels under the same "DATA" key this activity reads its own
                        // scenario from.
                        val intent = Intent(this, EventConfigActivity::class.java).putExtra("DATA", event)
                        startActivity(intent)
                    }
                    EventAddOption.CopyEvent -> {
                        // Throws if scenarioId has no value yet.
                        val scenarioId = eventViewModel.scenarioId.value!!
                        // The picked event opens EventConfigActivity in the same way a new event
                        // does.
                        val callback = object : EventCopyCallback() {
                            override fun onEventSelected(event: Event) {
                                val intent = Intent(this@EventListActivity, EventConfigActivity::class.java).putExtra("DATA", event)
                                startActivity(intent)
                            }
                        }
                        EventCopyDialog(scenarioId, callback).show(supportFragmentManager, "openCopyEvent")
                    }
                }
            }.show()
        } else {
            val event = eventViewModel.createEvent(this)
            val intent = Intent(this, EventConfigActivity::class.java).putExtra("DATA", event)
            startActivity(intent)
        }
    }

    fun setupButtons()
    {

        // Returns the screen to normal mode: dragging is detached and the confirm button is
        // hidden.
        itemTouchHelper.attachToRecyclerView(null)
        viewBinding.btnOk.visibility = View.GONE
        // OK just calls setupButtons again, which leaves reorder mode.
        viewBinding.btnOk.setOnClickListener { setupButtons() }

        // Reorder mode: enable drag on the list and show the confirm button
        viewBinding.btnReorder.setOnClickListener {
            itemTouchHelper.attachToRecyclerView(viewBinding.list)
            viewBinding.btnOk.visibility = View.VISIBLE
        }

        // The label is reset each time, so it always shows the reorder text after a refresh.
        viewBinding.btnReorder.setText(getString(R.string.dialog_event_list_reorder))
        viewBinding.btnNew.visibility = View.VISIBLE
        viewBinding.btnNew.setOnClickListener { showAddOptions() }

        // Goes through the onBackPressed override, so the Back button also restarts
        // ScenarioActivity.
        viewBinding.btnBack.setOnClickListener { onBackPressed() }

    }

    companion object {
        const val NO_EVENT_ID = 0
    }
}
