package com.ixdemex.clicker

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import capture.ScreenCapture
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts screens as the app does; ends them, and what the bus and the session keep, after each test. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    private val controllers = mutableListOf<ActivityController<*>>()
    val app get() = RuntimeEnvironment.getApplication()

    fun <T : Activity> start(screen: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(screen, intent).also { controllers += it }.setup().get()

    /** The screen that [from] opened last, started with its intent. */
    fun <T : Activity> next(from: Activity, screen: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(screen.name, intent.component!!.className)
        return start(screen, intent)
    }

    fun content(screen: Activity): View = screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)

    fun content(screen: Activity, index: Int) = (content(screen) as ViewGroup).getChildAt(index)

    fun Activity.tap(id: Int) = findViewById<View>(id).performClick()

    fun Activity.item(listId: Int, position: Int): RecyclerView.ViewHolder {
        shadowOf(Looper.getMainLooper()).idle()
        return findViewById<RecyclerView>(listId).findViewHolderForAdapterPosition(position)!!
    }

    /** Runs the main looper until [done], while work on other threads goes on. */
    fun idleUntil(done: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(25)
        }
        throw AssertionError("timed out")
    }

    @After
    fun end() {
        controllers.forEach { it.destroy() }
        EventBus.getDefault().removeAllStickyEvents()
        ScreenCapture.active = null
        // AndroidViewModelFactory keeps the first test's application for good
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    }
}
