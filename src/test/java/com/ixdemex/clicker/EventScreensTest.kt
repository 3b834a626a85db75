/*
 * Drives the event list, event config, condition and action screens under Robolectric, moving
 * between them through the intents each screen starts. It then checks what reaches the database or
 * the config screen's EventViewModel. Events reach the list by posting EventConfigure on the bus
 * and waiting for the list to grow. Captures are answered by granting consent, starting the
 * capture service if needed, and dragging on a blank bitmap. The helpers keep state in list and
 * config, so openList or openConfig must run before the helpers that read them.
 */
package com.ixdemex.clicker

import adapter.ActionAdapter
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import android.media.projection.MediaProjectionManager
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.SeekBar
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import bus.EventConfigure
import capture.ScreenCapture
import com.ixdemex.automatictap.autotap.clicker.R
import com.ixdemex.clicker.activity.ScenarioActivity
import com.ixdemex.clicker.activity.eventconfig.EventConfigActivity
import com.ixdemex.clicker.activity.eventconfig.action.ActionActivity
import com.ixdemex.clicker.activity.eventconfig.condition.ConditionActivity
import com.ixdemex.clicker.activity.eventlist.EventListActivity
import com.ixdemex.clicker.database.Database
import com.ixdemex.clicker.database.domain.Action
import com.ixdemex.clicker.database.domain.Condition
import com.ixdemex.clicker.database.domain.Event
import com.ixdemex.clicker.overlays.eventconfig.action.CoordinatesSelector
import config.EventViewModel
import events.CoordinatesSelectorValues
import events.EventSwipeCallback
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings

/** The event list, config, condition and action screens, joined as the app joins them. */
class EventScreensTest : AppTest() {
    /**
     * A getter, so each use calls Database.get with the current application.
     */
    private val database get() = Database.get(app)
    /**
     * Lazy, so the scenario is stored only in tests that use it, and once per test because JUnit
     * makes a new instance for each test.
     */
    private val scenario by lazy { database.addScenario("s") }
    private val click = Action.Click("c", Point(1, 2))
    private val swipe = Action.Swipe("s", Point(3, 4), Point(5, 6))
    private lateinit var list: EventListActivity
    private lateinit var config: EventConfigActivity
    /**
     * The event being edited, read from the config screen's view model rather than from the
     * database.
     */
    private val event get() = ViewModelProvider(config)[EventViewModel::class.java].configuredEvent.value!!

    /** The scenario's event list, after [events] come one by one from the config screen. */
    private fun openList(vararg events: Event) {
        // The scenario is passed as the DATA extra, as ScenarioTest shows the scenario screen
        // doing.
        list = start(EventListActivity::class.java, Intent(app, EventListActivity::class.java).putExtra("DATA", scenario))
        // The loading view is hidden once the first read has finished.
        idleUntil { list.findViewById<View>(R.id.loading).visibility == View.GONE }
        // Waiting for saved + 1 rows after each post keeps the stored order equal to the argument
        // order; for example, the second of two events waits for 2 rows.
        events.forEachIndexed { saved, event ->
            EventBus.getDefault().post(EventConfigure(event))
            idleUntil { list.findViewById<RecyclerView>(R.id.list).adapter!!.itemCount == saved + 1 }
        }
    }

    private fun open(vararg names: String) = openList(*names.map { Event(scenarioId = scenario.id, name = it) }.toTypedArray())

    /** Opens in the config screen a stored event with a condition, a click and a swipe. */
    private fun openConfig(name: String = "e") {
        // A 2 by 2 bitmap to match the 2 by 2 area, with threshold 5.
        val condition = Condition(0, Rect(0, 0, 2, 2), 5, bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888))
        openList(Event(scenarioId = scenario.id, name = name, conditions = listOf(condition), actions = listOf(click, swipe)))
        // The only row; tapping it makes the list start the config screen with that event.
        list.item(R.id.list, 0).itemView.performClick()
        config = next(list, EventConfigActivity::class.java)
    }

    /**
     * The event that the list last sent to the config screen.
     */
    private fun opened() = next(list, EventConfigActivity::class.java).intent.getParcelableExtra<Event>("DATA")!!

    /**
     * Waits for the dialog, which may appear only after the click returns, then taps the item at
     * position.
     */
    private fun pick(position: Int) {
        idleUntil { ShadowDialog.getLatestDialog() != null }
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, position, 0)
    }

    /**
     * Expects exactly one event in the scenario; single throws otherwise.
     */
    private fun stored() = database.events(event.scenarioId).single()

    /**
     * Sends only down and up, which are the only actions CaptureMenu's touch listener reads.
     */
    private fun drag(view: View, from: Point, to: Point) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from.x.toFloat(), from.y.toFloat(), 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, to.x.toFloat(), to.y.toFloat(), 0))
    }

    /** Asks consent from [screen] for the capture, gives it, and drags on a screen image. */
    private fun capture(screen: Activity, from: Point, to: Point) {
        // Checks that the screen asked for the platform's screen capture consent, then answers
        // with OK.
        val consent = shadowOf(screen).nextStartedActivityForResult.intent
        assertTrue(consent.filterEquals(app.getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent()))
        shadowOf(screen).receiveResult(consent, Activity.RESULT_OK, Intent())
        // Uses the running session if there is one; otherwise it builds the service from the
        // intent the app started and delivers its start command.
        val session = ScreenCapture.active ?: Robolectric.buildService(ScreenCapture::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        // A blank 20 by 20 image is shown as the screen, and the drag on it gives the selected
        // points.
        session.menu.select(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888))
        drag(session.menu.selector!!, from, to)
    }

    @Test
    fun emptyScenarioShowsEmptyTextNewGoesToConfigBackToScenarios() {
        // With no events the empty view shows, New opens the config screen with a fresh event for
        // this scenario, and Back returns to the scenarios.
        open()
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.empty).visibility)
        list.tap(R.id.btn_new)
        assertEquals(Event(scenarioId = scenario.id), opened())
        list.tap(R.id.btn_back)
        next(list, ScenarioActivity::class.java)
    }

    @Test
    fun savedEventsAreListedOpenedAndCopied() {
        open("a", "b")
        val stored = database.events(scenario.id)
        assertEquals(listOf("a", "b"), stored.map { it.name })
        list.item(R.id.list, 1).itemView.performClick()
        assertEquals(stored[1], opened())
        (list.item(R.id.list, 0).itemView as ViewGroup).getChildAt(1).performClick()
        assertEquals(stored[0].copy(id = 0), opened())
        list.tap(R.id.btn_new)
        // Position 1 of the first dialog is Copy; the second dialog lists the stored events, so
        // position 1 there is b.
        pick(1)
        pick(1)
        assertEquals(stored[1].copy(id = 0), opened())
    }

    @Test
    fun draggedOrderIsStored() {
        open("a", "b")
        // Enters reorder mode; the drag is then driven by calling the callback directly instead of
        // by touch.
        list.tap(R.id.btn_reorder)
        val view = list.findViewById<RecyclerView>(R.id.list)
        EventSwipeCallback().run {
            // onMove swaps rows 0 and 1 in the adapter, and clearView hands the new order to be
            // saved.
            onMove(view, list.item(R.id.list, 0), list.item(R.id.list, 1))
            clearView(view, list.item(R.id.list, 1))
        }
        list.tap(R.id.btn_ok)
        // Saving runs on IO, so the test waits until the stored order reads b, a.
        idleUntil { database.events(scenario.id).map { it.name } == listOf("b", "a") }
    }

    @Test
    fun editsAreStoredOnOkOnly() {
        openConfig()
        val name = config.findViewById<EditText>(R.id.edit_name)
        assertEquals("e", "${name.text}")
        name.setText("renamed")
        config.findViewById<EditText>(R.id.edit_stop_after).setText("5")
        // The final assertion expects this tap to leave the condition operator at 1.
        config.tap(R.id.layout_condition_operator)
        // Cancel stores nothing, so the name stays e.
        config.tap(R.id.btn_cancel)
        assertEquals("e", stored().name)
        config.tap(R.id.btn_ok)
        idleUntil { stored().name == "renamed" }
        assertEquals(listOf(5, 1), listOf(stored().stopAfter, stored().conditionOperator))
    }

    @Test
    fun conditionEditModeAsksForAMissingName() {
        openConfig("")
        config.item(R.id.list_conditions, 1).itemView.performClick()
        // Runs the queued fragment transaction so that the dialog fragment can be found by its
        // tag.
        config.supportFragmentManager.executePendingTransactions()
        assertNotNull(config.supportFragmentManager.findFragmentByTag("fragment_edit_name"))
    }

    @Test
    fun conditionThresholdIsReplacedAndDeleted() {
        openConfig()
        config.item(R.id.list_conditions, 0).itemView.performClick()
        var screen = next(config, ConditionActivity::class.java)
        // OK writes the seek bar's progress into the configured event as its threshold; the
        // database is not touched.
        screen.findViewById<SeekBar>(R.id.seekbar_diff_threshold).progress = 9
        screen.tap(R.id.btn_ok)
        assertEquals(9, event.conditions.single().threshold)
        config.item(R.id.list_conditions, 0).itemView.performClick()
        screen = next(config, ConditionActivity::class.java)
        screen.tap(R.id.btn_delete)
        assertEquals(emptyList<Condition>(), event.conditions)
    }

    @Test
    fun actionsAreReorderedPointedAndDeleted() {
        openConfig()
        val actions = config.findViewById<RecyclerView>(R.id.list_actions)
        (actions.adapter as ActionAdapter).dragCallback.run {
            onMove(actions, config.item(R.id.list_actions, 0), config.item(R.id.list_actions, 1))
            clearView(actions, config.item(R.id.list_actions, 1))
        }
        assertEquals(listOf(swipe, click), event.actions)
        config.item(R.id.list_actions, 1).itemView.performClick()
        var screen = next(config, ActionActivity::class.java)
        // Posts the coordinates the action screen would get from a selection; OK then sets the
        // click's point to 7, 8.
        EventBus.getDefault().post(CoordinatesSelectorValues(CoordinatesSelector.One(Point(7, 8))))
        screen.tap(R.id.btn_ok)
        assertEquals(listOf(swipe, click.copy(point = Point(7, 8))), event.actions)
        config.item(R.id.list_actions, 0).itemView.performClick()
        screen = next(config, ActionActivity::class.java)
        // Row 0 is the swipe, so deleting it leaves only the edited click.
        screen.tap(R.id.btn_delete)
        assertEquals(listOf(click.copy(point = Point(7, 8))), event.actions)
    }

    @Test
    fun conditionAndSwipeAreTakenFromScreenImages() {
        // The capture overlay needs the draw-over-other-apps permission.
        ShadowSettings.setCanDrawOverlays(true)
        openConfig()
        config.item(R.id.list_conditions, 1).itemView.performClick()
        // Dragging from 6,8 to 2,3 gives Rect(2, 3, 7, 9): left and top are the smaller
        // coordinates, and right and bottom are the larger ones plus one.
        capture(config, Point(6, 8), Point(2, 3))
        next(config, ConditionActivity::class.java).tap(R.id.btn_ok)
        assertEquals(Rect(2, 3, 7, 9), event.conditions[1].area)
        // Row 2 follows the two actions; pick(1) chooses Swipe from the click-or-swipe choice.
        config.item(R.id.list_actions, 2).itemView.performClick()
        pick(1)
        val screen = next(config, ActionActivity::class.java)
        // Position starts a capture from the action screen; the drag's down and up points become
        // the swipe's start and end.
        screen.tap(R.id.btn_position)
        capture(screen, Point(1, 1), Point(4, 5))
        screen.tap(R.id.btn_ok)
        // The name Swipe comes from the choice list in SharedViewModel.
        assertEquals(Action.Swipe("Swipe", Point(1, 1), Point(4, 5)), event.actions[2])
    }
}
