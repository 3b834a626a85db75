/*
 * Lists saved scenarios and lets the user add new ones. The list is read from the database once on
 * creation and held in an ArrayAdapter. Adding inserts a row, appends the returned scenario to the
 * adapter and names it from a string resource with the next number. Tapping a scenario opens the
 * event list with it as the DATA extra.
 */
package com.ixdemex.clicker.activity

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import com.ixdemex.automatictap.autotap.clicker.R
import com.ixdemex.clicker.activity.eventlist.EventListActivity
import com.ixdemex.clicker.database.Database

class ScenarioActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val database = Database.get(this)
        // Scenario.toString returns the name, so the rows show names.
        val scenarios = ArrayAdapter(this, android.R.layout.simple_list_item_1, database.scenarios())
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(Button(context).apply {
                setText(R.string.add)
                // The number is the count plus one, so 3 listed scenarios name the new one with 4;
                // its id comes from the insert.
                setOnClickListener { scenarios.add(database.addScenario(getString(R.string.scenario, scenarios.count + 1))) }
            })
            addView(ListView(context).apply {
                adapter = scenarios
                setOnItemClickListener { _, _, position, _ ->
                    startActivity(Intent(context, EventListActivity::class.java).putExtra("DATA", scenarios.getItem(position)))
                }
            })
        })
    }
}
