/*
 * Joins the event config screens to screen capture. SharedViewModel turns each SharedEvent into
 * work on the activity that ActivityMonitor last recorded. That work is one of the following: ask
 * the activity for a capture, stop the active capture session, show a choice of action type, or
 * post a sticky bus event and start the action or condition screen. CaptureMenu puts capture and
 * close buttons over other apps. Capturing shows the image full screen and reports where a touch
 * went down and up. EditNameDialog writes the typed name into its host activity's edit_name field.
 */
package shared

import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.graphics.Point
import android.os.Bundle
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModel
import bus.ConditionSelected
import capture.ScreenCapture
import choice.DialogChoice
import com.ixdemex.automatictap.autotap.clicker.R
import com.ixdemex.clicker.activity.eventconfig.action.ActionActivity
import com.ixdemex.clicker.activity.eventconfig.condition.ConditionActivity
import com.ixdemex.clicker.database.domain.Action
import com.ixdemex.clicker.database.domain.Condition
import events.ActionEvent
import monitor.ActivityMonitor
import org.greenrobot.eventbus.EventBus

/** The floating menu over other apps while a capture session runs. */
class CaptureMenu(private val session: ScreenCapture, private val onSelect: (Point, Point, Bitmap) -> Unit) {
    /**
     * Implemented by the activity that can start a capture; SharedViewModel casts the current
     * activity to it for ShowConditions.
     */
    interface ActionsChangedListener {
        fun requestScreenCapture()
    }

    private val windowManager = session.getSystemService(WindowManager::class.java)
    private val menu = LinearLayout(session).apply {
        addView(Button(session).apply {
            setText(R.string.capture)
            // capture may return null, and then no image is shown.
            setOnClickListener { session.capture()?.let(::select) }
        })
        addView(Button(session).apply {
            setText(R.string.close)
            setOnClickListener { session.stopSelf() }
        })
    }
    /**
     * Non-null only while an image overlay is shown, so hide can remove it too.
     */
    var selector: ImageView? = null

    /**
     * Not focusable, so key input stays with whatever app is underneath.
     */
    fun show() = windowManager.addView(menu, params(WindowManager.LayoutParams.WRAP_CONTENT))

    /** Shows [image] over the screen; a tap or a drag on it gives its start and end points. */
    fun select(image: Bitmap) {
        // Shared with the touch listener: set on down and read on up.
        val start = Point()
        selector = ImageView(session).apply {
            setImageBitmap(image)
            // MATRIX with no matrix set draws the bitmap unscaled from the top-left, so touch
            // coordinates match bitmap pixel coordinates.
            scaleType = ImageView.ScaleType.MATRIX
            setOnTouchListener { view, event ->
                if (event.action == MotionEvent.ACTION_DOWN) start.set(event.x.toInt(), event.y.toInt())
                // Moves in between are ignored, so a plain tap reports the same start and end
                // point. The overlay removes itself before onSelect runs.
                if (event.action == MotionEvent.ACTION_UP) {
                    windowManager.removeView(view)
                    selector = null
                    onSelect(start, Point(event.x.toInt(), event.y.toInt()), image)
                }
                true
            }
        }
        // Full screen so that any point of the image can be touched.
        windowManager.addView(selector, params(WindowManager.LayoutParams.MATCH_PARENT))
    }

    /**
     * Removes the menu and, if one is still shown, the image overlay.
     */
    fun hide() {
        windowManager.removeView(menu)
        selector?.let(windowManager::removeView)
    }

    /**
     * TYPE_APPLICATION_OVERLAY needs the draw-over-other-apps permission, which the tests grant
     * through ShadowSettings.setCanDrawOverlays.
     */
    private fun params(size: Int) = WindowManager.LayoutParams(size, size, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT)
}

class EditNameDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val name = EditText(requireContext())
        // The name goes into whatever EditText has id edit_name in the host activity, and only
        // when OK is pressed.
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.name)
            .setView(name)
            .setPositiveButton(android.R.string.ok) { _, _ -> requireActivity().findViewById<EditText>(R.id.edit_name).setText(name.text) }
            .create()
    }
}

/**
 * Each kind is handled by one branch of SharedViewModel.sendEvent; the index in the edit events is
 * the item's list position.
 */
sealed class SharedEvent {
    object ShowActions : SharedEvent()

    object HideActions : SharedEvent()

    object ShowConditions : SharedEvent()

    object HideConditions : SharedEvent()

    class EditAction(val action: Action, val index: Int) : SharedEvent()

    class EditCondition(val condition: Condition, val index: Int) : SharedEvent()
}

class SharedViewModel : ViewModel() {
    fun sendEvent(event: SharedEvent) {
        // Throws if no activity has been recorded yet; otherwise this is whichever activity was
        // last created or started.
        val activity = ActivityMonitor.getInstance().current!!
        when (event) {
            SharedEvent.ShowConditions -> (activity as CaptureMenu.ActionsChangedListener).requestScreenCapture()
            // Both hide events only stop the capture session, and only when one is active.
            SharedEvent.HideConditions, SharedEvent.HideActions -> ScreenCapture.active?.stopSelf()
            // Offers a click and a swipe with zero points; the one chosen comes back through
            // EditAction with index -1.
            SharedEvent.ShowActions -> DialogChoice(activity, R.string.dialog_action_add_title,
                listOf(Action.Click("Click", Point()), Action.Swipe("Swipe", Point(), Point()))) { sendEvent(SharedEvent.EditAction(it, -1)) }.show()
            is SharedEvent.EditAction -> {
                // Sticky, so ActionActivity can still read the event after it starts, even though
                // the post happens before the screen exists.
                EventBus.getDefault().postSticky(ActionEvent(event.action, event.index))
                activity.startActivity(Intent(activity, ActionActivity::class.java))
            }
            is SharedEvent.EditCondition -> {
                EventBus.getDefault().postSticky(ConditionSelected(event.condition, event.index))
                activity.startActivity(Intent(activity, ConditionActivity::class.java))
            }
        }
    }
}
