/*
 * Stores scenarios, their events, and each event's conditions and actions in one SQLite file,
 * mapping rows to the domain classes. Reads go through a private query helper that runs a raw
 * query with stringified arguments and maps each row. Events are read one scenario at a time, with
 * one nested query per event for its conditions and another for its actions. saveEvent writes an
 * event and replaces all its conditions and actions in one transaction, saving new condition
 * images as PNG files in app storage. get keeps one instance per application context.
 */
package com.ixdemex.clicker.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import com.ixdemex.clicker.database.domain.Action
import com.ixdemex.clicker.database.domain.Condition
import com.ixdemex.clicker.database.domain.Event
import com.ixdemex.clicker.database.domain.Scenario
import java.io.File
import java.util.UUID

class Database private constructor(private val context: Context) : SQLiteOpenHelper(context, "clicker.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE scenario (id INTEGER PRIMARY KEY, name TEXT)")
        // stop_after stays NULL when the event has no stopAfter; operator holds the condition
        // operator and priority the sort order.
        db.execSQL("CREATE TABLE event (id INTEGER PRIMARY KEY, scenario_id INTEGER, name TEXT, stop_after INTEGER, operator INTEGER, priority INTEGER)")
        // Conditions and actions have no key of their own; they belong to an event by event_id and
        // keep their order by rowid.
        db.execSQL("CREATE TABLE conditions (event_id INTEGER, area TEXT, threshold INTEGER, path TEXT)")
        // swipe is 1 for a swipe; a click stores its point in both coordinate pairs.
        db.execSQL("CREATE TABLE actions (event_id INTEGER, name TEXT, swipe INTEGER, x1 INTEGER, y1 INTEGER, x2 INTEGER, y2 INTEGER)")
    }

    /**
     * Does nothing, so raising the version number keeps the old tables as they are.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * Ordered by id, which is insertion order for these rows.
     */
    fun scenarios() = query("SELECT id, name FROM scenario ORDER BY id") { Scenario(it.getLong(0), it.getString(1)) }

    /**
     * insert returns the new row id, which becomes the scenario's id; it is -1 when the insert
     * fails.
     */
    fun addScenario(name: String) =
        Scenario(writableDatabase.insert("scenario", null, ContentValues().apply { put("name", name) }), name)

    fun events(scenarioId: Long) =
        query("SELECT id, name, stop_after, operator, priority FROM event WHERE scenario_id = ? ORDER BY priority, id", scenarioId) {
            val id = it.getLong(0)
            // Runs while the event cursor is still open; the area must parse back from its
            // flattened form or the !! throws.
            val conditions = query("SELECT area, threshold, path FROM conditions WHERE event_id = ? ORDER BY rowid", id) { c ->
                Condition(id, Rect.unflattenFromString(c.getString(0))!!, c.getInt(1), c.getString(2))
            }
            val actions = query("SELECT name, swipe, x1, y1, x2, y2 FROM actions WHERE event_id = ? ORDER BY rowid", id) { a ->
                val from = Point(a.getInt(2), a.getInt(3))
                // A swipe value of 1 builds a Swipe from both pairs; any other value builds a
                // Click from the first pair.
                if (a.getInt(1) == 1) Action.Swipe(a.getString(0), from, Point(a.getInt(4), a.getInt(5))) else Action.Click(a.getString(0), from)
            }
            // A NULL stop_after becomes null rather than 0.
            Event(id, scenarioId, it.getString(1), if (it.isNull(2)) null else it.getInt(2), it.getInt(3), it.getInt(4), conditions, actions)
        }

    /** Inserts a new event (id 0) or updates a known one, then writes its conditions and actions anew. */
    fun saveEvent(event: Event) = writableDatabase.run {
        // One transaction keeps the event and its children all or nothing: a throw skips
        // setTransactionSuccessful and endTransaction rolls back.
        beginTransaction()
        try {
            val values = ContentValues().apply {
                put("scenario_id", event.scenarioId)
                put("name", event.name)
                // A null stopAfter is stored as NULL.
                put("stop_after", event.stopAfter)
                put("operator", event.conditionOperator)
            }
            // Id 0 means not yet stored: the insert returns the new id and sets priority, while
            // updates leave the stored priority alone because the values omit it.
            val id = if (event.id == 0L) {
                insert("event", null, values.apply { put("priority", event.priority) })
            } else {
                event.id.also { update("event", values, "id = ?", arrayOf("$it")) }
            }
            // Children are deleted and rewritten, so the event's lists replace the stored ones
            // entirely and stored order follows list order.
            delete("conditions", "event_id = ?", arrayOf("$id"))
            delete("actions", "event_id = ?", arrayOf("$id"))
            for (condition in event.conditions) insert("conditions", null, ContentValues().apply {
                put("event_id", id)
                put("area", condition.area.flattenToString())
                put("threshold", condition.threshold)
                // A condition with a path reuses it; otherwise its bitmap must be set and is saved
                // as a new PNG, or the !! throws.
                put("path", condition.path ?: saveImage(condition.bitmap!!))
            })
            for (action in event.actions) {
                // A click is stored with its point as both from and to.
                val (from, to) = when (action) {
                    is Action.Click -> action.point to action.point
                    is Action.Swipe -> action.from to action.to
                }
                insert("actions", null, ContentValues().apply {
                    put("event_id", id)
                    put("name", action.name)
                    // The Boolean is stored as 1 or 0, which the swipe check in events reads back.
                    put("swipe", action is Action.Swipe)
                    put("x1", from.x)
                    put("y1", from.y)
                    put("x2", to.x)
                    put("y2", to.y)
                })
            }
            setTransactionSuccessful()
        } finally {
            endTransaction()
        }
    }

    /**
     * Each event's priority becomes its list index, so the third event gets 2; each update runs on
     * its own, outside a transaction.
     */
    fun savePriorities(events: List<Event>) = events.forEachIndexed { priority, event ->
        writableDatabase.update("event", ContentValues().apply { put("priority", priority) }, "id = ?", arrayOf("${event.id}"))
    }

    /**
     * A random UUID name in internal storage keeps image files apart; the file's path is returned.
     */
    private fun saveImage(bitmap: Bitmap) = File(context.filesDir, "${UUID.randomUUID()}.png").apply {
        outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }.path

    /**
     * Each argument is turned into text with toString, so a Long id 5 becomes "5". Rows are read
     * until moveToNext is false, so an empty result gives an empty list, and use closes the
     * cursor.
     */
    private fun <T> query(sql: String, vararg args: Any, row: (Cursor) -> T) =
        readableDatabase.rawQuery(sql, args.map { "$it" }.toTypedArray()).use { cursor ->
            generateSequence { if (cursor.moveToNext()) row(cursor) else null }.toMutableList()
        }

    companion object {
        /**
         * Cached so repeated get calls share one helper.
         */
        private var instance: Database? = null

        /**
         * Synchronized so concurrent first calls create only one helper; a call with another
         * application context replaces the cached one.
         */
        @Synchronized
        fun get(context: Context) = instance?.takeIf { it.context == context.applicationContext }
            ?: Database(context.applicationContext).also { instance = it }
    }
}
