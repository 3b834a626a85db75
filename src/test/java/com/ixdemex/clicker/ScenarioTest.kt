/*
 * Checks four things: the first-run path through the language and guide screens, that a made
 * scenario is kept, that it opens its event list, and that the database keeps an event with its
 * condition image and actions.
 */
package com.ixdemex.clicker

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.graphics.Rect
import android.widget.ListView
import com.ixdemex.clicker.activity.ScenarioActivity
import com.ixdemex.clicker.activity.eventlist.EventListActivity
import com.ixdemex.clicker.activity.guide.GuideActivity
import com.ixdemex.clicker.database.Database
import com.ixdemex.clicker.database.domain.Action
import com.ixdemex.clicker.database.domain.Condition
import com.ixdemex.clicker.database.domain.Event
import com.ixdemex.clicker.database.domain.Scenario
import com.ixdemex.clicker.language.LanguageActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ScenarioTest : AppTest() {
    @Test
    fun firstRunGoesThroughLanguageAndGuideToScenarios() {
        val language = start(LanguageActivity::class.java)
        // Tapping the language screen marks the language step done in MY_PRE, then the guide
        // opens.
        content(language).performClick()
        assertTrue(app.getSharedPreferences("MY_PRE", 0).getBoolean("openLanguage", false))
        val guide = next(language, GuideActivity::class.java)
        // Child 1 of the guide's content leads on to the scenarios.
        content(guide, 1).performClick()
        next(guide, ScenarioActivity::class.java)
    }

    @Test
    fun madeScenarioIsKeptAndOpensItsEvents() {
        // Child 0 makes a scenario; a second, fresh screen lists it, so it was stored rather than
        // only added to the first screen's list.
        content(start(ScenarioActivity::class.java), 0).performClick()
        val screen = start(ScenarioActivity::class.java)
        val list = content(screen, 1) as ListView
        assertEquals(1, list.adapter.count)
        list.performItemClick(null, 0, 0)
        val events = next(screen, EventListActivity::class.java)
        // The event list gets the tapped scenario as its DATA extra.
        assertEquals(list.adapter.getItem(0), events.intent.getParcelableExtra<Scenario>("DATA"))
    }

    @Test
    fun storeKeepsAnEventWithItsConditionImageAndActions() {
        val image = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888)
        val actions = listOf(Action.Click("c", Point(1, 2)), Action.Swipe("s", Point(3, 4), Point(5, 6)))
        val database = Database.get(app)
        // No scenario 7 is made: the event is saved and read back by scenario id alone.
        database.saveEvent(Event(scenarioId = 7, name = "e", stopAfter = 3, conditions = listOf(Condition(0, Rect(1, 1, 4, 3), 5, bitmap = image)), actions = actions))
        val event = database.events(7).single()
        assertEquals(listOf("e", 3, actions), listOf(event.name, event.stopAfter, event.actions))
        val condition = event.conditions.single()
        // The condition gets the saved event's id as its eventId.
        assertEquals(listOf(Rect(1, 1, 4, 3), 5, event.id), listOf(condition.area, condition.threshold, condition.eventId))
        // The bitmap is written to the file at condition.path; a decoded width of 3 shows that the
        // image itself was kept.
        assertEquals(3, BitmapFactory.decodeFile(condition.path).width)
    }
}
