/*
 * Edits a single event: its name, its stop-after count, how its conditions are combined, and its
 * ordered lists of conditions and actions. The event arrives in the intent and is loaded into
 * EventViewModel. From then on the view model's configuredEvent flow feeds both adapters and the
 * operator label. Changes come back two ways: through adapter callbacks, which send SharedEvent
 * messages or save a reordered list, and through EventBus subscriptions for completed or deleted
 * conditions and actions. Each of those copies the current list, changes the copy and hands it to
 * a view-model save method. The EventBus registration and the screen-capture launcher are both set
 * up in onCreate, so requestScreenCapture and the subscribers depend on onCreate having run first.
 */
package com.ixdemex.clicker.activity.eventconfig

import adapter.ActionAdapter
import adapter.ConditionAdapter
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import bus.ActionComplete
import bus.ConditionCapture
import bus.ConditionComplete
import bus.ConditionConfig
import bus.DeleteAction
import bus.DeleteCondition
import bus.EventConfigure
import com.amazic.ads.util.AppOpenManager
import com.ixdemex.automatictap.autotap.clicker.R
import com.ixdemex.clicker.activity.eventconfig.condition.ConditionActivity
import com.ixdemex.clicker.database.domain.Condition
import com.ixdemex.clicker.database.domain.Event
import config.EventViewModel
import config.NameWatcher
import config.StopAfterWatcher
import databinding.EventConfigBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import monitor.ActivityMonitor
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import shared.CaptureMenu
import shared.EditNameDialog
import shared.SharedEvent
import shared.SharedViewModel
import util.ActivitySetup

class EventConfigActivity : AppCompatActivity(), CaptureMenu.ActionsChangedListener {

    /**
     * Created on first access, in this activity's ViewModelProvider scope, so the same instance
     * survives configuration changes and keeps the loaded event.
     */
    private val eventViewModel: EventViewModel by lazy {
        ViewModelProvider(this)[EventViewModel::class.java]
    }

    /**
     * Used as the channel for the SharedEvent messages that both adapters send when edit mode
     * changes or an item is clicked.
     */
    private val sharedViewModel: SharedViewModel by lazy {
        ViewModelProvider(this)[SharedViewModel::class.java]
    }

    private lateinit var viewBinding: EventConfigBinding
    private lateinit var screenCaptureLauncher: ActivityResultLauncher<Intent>
    private var captureActive: Boolean = false
    private var alertDialog: AlertDialog? = null

    /**
     * Edit mode switches between ShowActions and HideActions. A click sends EditAction with the
     * item's index. A reorder is saved only when an event is loaded; with no event the new order
     * is dropped.
     */
    private val actionAdapter = ActionAdapter(
        setEditMode = { enabled ->
            sharedViewModel.let { vm ->
                AppOpenManager.l().k = true
                if (enabled) vm.sendEvent(SharedEvent.ShowActions) else vm.sendEvent(SharedEvent.HideActions)
            }
        },
        clickAction = { index, action ->
            sharedViewModel.sendEvent(SharedEvent.EditAction(action, index))
        },
        actionsOrderChanged = { list ->
            val event = eventViewModel.configuredEvent.value
            if (event != null) {
                // Runs in viewModelScope rather than lifecycleScope, so the save is not cancelled
                // if the activity is destroyed while it is running.
                eventViewModel.viewModelScope.launch {
                    eventViewModel.saveActions(event, list)
                }
            }
        }
    )
    /**
     * Entering condition edit mode needs a valid event name first. If isNameValid fails, the name
     * dialog is shown instead of ShowConditions. Leaving edit mode always sends HideConditions.
     */
    private val conditionAdapter = ConditionAdapter(
        setEditMode = { enabled ->
            sharedViewModel.let { vm ->
                AppOpenManager.l().k = true
                if (enabled) {
                    if (!eventViewModel.isNameValid()) {
                        EditNameDialog().show(supportFragmentManager, "fragment_edit_name")
                    } else {
                        vm.sendEvent(SharedEvent.ShowConditions)
                    }
                } else {
                    vm.sendEvent(SharedEvent.HideConditions)
                }
            }
        },
        clickCondition = { index, condition ->
            sharedViewModel.sendEvent(SharedEvent.EditCondition(condition, index))
        },
        onConditionImageLoadRequested = { condition, onComplete ->
            // Check if image already loaded
            val cachedImage = condition.bitmap
            if (cachedImage != null) {
                // A bitmap already held on the condition is handed back right away, and the lambda
                // yields null because no background work was started.
                onComplete(cachedImage)
                null
            } else if (condition.path != null) {
                // Otherwise the image is loaded from its path on the IO dispatcher, and the
                // launched Job becomes the lambda's result for the adapter.
                eventViewModel.viewModelScope.launch(Dispatchers.IO) {
                    eventViewModel.loadConditionImage(condition, onComplete)
                }
            } else {
                // With neither a bitmap nor a path, the callback receives null at once.
                onComplete(null)
                null
            }
        }
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        ActivitySetup.prepare(this)
        super.onCreate(savedInstanceState)
        // Inflated with no parent and without attaching, so the layout's root must be a
        // RelativeLayout for the cast further down to succeed.
        val view = LayoutInflater.from(this).inflate(R.layout.activity_event_config, null, false)

        // Looks up a child view of the layout, failing the same way a generated binding does
        fun <T : View> requireView(id: Int): T = ViewBindings.findChildViewById<T>(view, id)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        val btnBack = requireView<ImageView>(R.id.btn_back)
        val btnCancel = requireView<Button>(R.id.btn_cancel)
        val btnHelp = requireView<ImageView>(R.id.btn_help)
        val btnOk = requireView<Button>(R.id.btn_ok)
        val editName = requireView<EditText>(R.id.edit_name)
        val editStopAfter = requireView<EditText>(R.id.edit_stop_after)
        val grBn = requireView<LinearLayout>(R.id.gr_bn)
        val headerBar = requireView<CardView>(R.id.header_bar)
        val include = requireView<View>(R.id.include)
        val layoutAfter = requireView<LinearLayout>(R.id.layout_after)
        val layoutConditionOperator = requireView<LinearLayout>(R.id.layout_condition_operator)
        val listActions = requireView<RecyclerView>(R.id.list_actions)
        val listConditions = requireView<RecyclerView>(R.id.list_conditions)
        val textConditionOperatorDesc = requireView<TextView>(R.id.text_condition_operator_desc)
        val tvTitle = requireView<TextView>(R.id.tv_title)
        val root = view as RelativeLayout
        // The binding is built by hand from the looked-up views, so the argument order has to
        // match the EventConfigBinding constructor.
        viewBinding = EventConfigBinding(
            root, btnBack, btnCancel, btnHelp, btnOk, editName, editStopAfter, grBn, headerBar,
            include, layoutAfter, layoutConditionOperator, listActions, listConditions,
            textConditionOperatorDesc, tvTitle
        )
        setContentView(root)
        ActivityMonitor.getInstance().onActivityCreated(this)
        // The event is read from the "DATA" extra. If it is missing, nothing is loaded here and
        // both text fields start empty, because setText receives null.
        val eventFromIntent = intent.getParcelableExtra<Event>("DATA")
        eventFromIntent?.let {
            eventViewModel.viewModelScope.launch {
                eventViewModel.loadEvent(it)
            }
        }

        viewBinding.btnBack.setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }

        viewBinding.editName.run {
            // The field is filled straight from the intent's event rather than the view model, so
            // it shows before loadEvent finishes. The watcher is added after setText, so this
            // initial text does not reach it.
            setText(eventFromIntent?.name)
            setSelectAllOnFocus(true)
            addTextChangedListener(NameWatcher(this@EventConfigActivity))
        }

        viewBinding.editStopAfter.run {
            setText(eventFromIntent?.stopAfter?.toString())
            setSelectAllOnFocus(true)
            addTextChangedListener(StopAfterWatcher(this@EventConfigActivity))
        }

        viewBinding.listConditions.adapter = conditionAdapter
        viewBinding.listActions.adapter = actionAdapter

        viewBinding.btnCancel.setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }

        viewBinding.btnOk.setOnClickListener {
            // Posts the current configured event to EventConfigure subscribers before closing the
            // screen.
            EventBus.getDefault().post(EventConfigure(eventViewModel.configuredEvent.value!!))
            onBackPressedDispatcher.onBackPressed()
        }

        viewBinding.btnHelp.setOnClickListener {
        }

        viewBinding.layoutConditionOperator.setOnClickListener {
            // No manual refresh is needed here; the new operator reaches the label through the
            // configuredEvent collector below.
            eventViewModel.toggleConditionOperator()
        }

        // Keep the lists in sync with the configured event
        lifecycleScope.launch {
            // On each emission, conditionOperator is used as an index into
            // R.array.condition_operators, so it must be within that array's bounds. A null
            // emission is skipped, and the lists keep their previous contents.
            eventViewModel.configuredEvent.collect { event ->
                if (event != null) {
                    viewBinding.textConditionOperatorDesc.text = resources.getStringArray(R.array.condition_operators)[event.conditionOperator]
                    actionAdapter.submitList(event.actions)
                    conditionAdapter.submitList(event.conditions)
                }
            }
        }

        // Register activity result launcher for screen capture
        screenCaptureLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == RESULT_OK) {
                // Only a RESULT_OK consent hands the result code and data to the view model; a
                // cancelled request does nothing.
                eventViewModel.startScreenCapture(result.resultCode, result.data)
            }
        }
        // Registered once onCreate is done and unregistered in onDestroy, so the subscribers below
        // also receive events while the activity is stopped.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        Log.e("TAGGGGGGGGG", "onCreate: " +Settings.canDrawOverlays(eventViewModel.context) )
        Log.e("TAGGGGGGGGG", "onCreate: " + (eventViewModel.activeSession != null) )

    }

    override fun onStart() {
        super.onStart()
        ActivityMonitor.getInstance().onActivityStarted(this)
    }

    override fun requestScreenCapture() {
        // The system's consent intent is started through the launcher registered in onCreate, and
        // the outcome returns to that launcher's callback.
        val mediaProjectionManager = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        screenCaptureLauncher.launch(mediaProjectionManager.createScreenCaptureIntent())
        AppOpenManager.l().k = false
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onConditionComplete(conditionComplete: ConditionComplete) {
        val condition = conditionComplete.condition
        // An index of -1 means a new condition to append; any other index must lie within the
        // current list and replaces that entry. For example, index 2 overwrites the third
        // condition. A missing event throws here instead of being ignored.
        if (conditionComplete.index != -1) {
            val event = eventViewModel.configuredEvent.value
                ?: throw IllegalStateException("Can't update a condition, event is null!")
            // The list is copied, with a null list treated as empty, so the event's own list is
            // not changed before saveConditionList stores the new one.
            val list = ArrayList(event.conditions ?: ArrayList())
            list[conditionComplete.index] = condition
            eventViewModel.viewModelScope.launch {
                eventViewModel.saveConditionList(event, list)
            }
        } else {
            val event = eventViewModel.configuredEvent.value
                ?: throw IllegalStateException("Can't add a condition, event is null!")
            val list = ArrayList(event.conditions ?: ArrayList())
            list += condition
            eventViewModel.viewModelScope.launch {
                eventViewModel.addCondition(event, list)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onConditionCapture(condition: ConditionCapture) {
        val bus = EventBus.getDefault()
        val event = eventViewModel.configuredEvent.value
            ?: throw IllegalStateException("Can't create a condition, event is null!")
        // A captured area becomes a new condition tied to the current event's id. It keeps the
        // captured bitmap and takes its threshold from the default_condition_threshold resource.
        val newCondition = Condition(
            eventId = event.id,
            area = condition.area,
            threshold = resources.getInteger(R.integer.default_condition_threshold),
            bitmap = condition.bitmap
        )
        // Posted sticky before ConditionActivity starts, which receives it as ConditionSelected. The
        // -1 index sends the result to the append branch of onConditionComplete.
        bus.postSticky(ConditionConfig(newCondition, -1))
        startActivity(Intent(this, ConditionActivity::class.java))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onConditionDelete(deleteCondition: DeleteCondition) {
        val condition = deleteCondition.condition
        eventViewModel.configuredEvent.value?.let { event ->
            val list = ArrayList(event.conditions ?: ArrayList())
            // remove matches by equals. The delete is saved only when an equal condition was
            // found, so a condition that is not in the list changes nothing.
            if (list.remove(condition)) {
                eventViewModel.viewModelScope.launch {
                    eventViewModel.deleteCondition(event, list)
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onActionComplete(actionComplete: ActionComplete) {
        val action = actionComplete.action
        // Same replace-or-append rule as for conditions, but here a missing event makes the update
        // a silent no-op instead of throwing.
        if (actionComplete.index != -1) {
            val event = eventViewModel.configuredEvent.value
            if (event != null) {
                val list = ArrayList(event.actions ?: ArrayList())
                list[actionComplete.index] = action
                eventViewModel.viewModelScope.launch {
                    eventViewModel.saveActionList(event, list)
                }
            }
        } else {
            val event = eventViewModel.configuredEvent.value
            if (event != null) {
                val list = ArrayList(event.actions ?: ArrayList())
                list += action
                eventViewModel.viewModelScope.launch {
                    eventViewModel.addAction(event, list)
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeleteAction(deleteAction: DeleteAction) {
        val action = deleteAction.action
        eventViewModel.configuredEvent.value?.let { event ->
            val list = ArrayList(event.actions ?: ArrayList())
            // As with conditions, deleteAction runs only when an equal action was actually removed
            // from the copied list.
            if (list.remove(action)) {
                eventViewModel.viewModelScope.launch {
                    eventViewModel.deleteAction(event, list)
                }
            }
        }
    }
}
