/*
 * Shows guide text with an OK button that opens the scenario list.
 */
package com.ixdemex.clicker.activity.guide

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ixdemex.automatictap.autotap.clicker.R
import com.ixdemex.clicker.activity.ScenarioActivity

class GuideActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply { setText(R.string.guide) })
            addView(Button(context).apply {
                setText(android.R.string.ok)
                setOnClickListener {
                    startActivity(Intent(this@GuideActivity, ScenarioActivity::class.java))
                    // Finishing keeps the guide out of the back stack, so Back from the scenario
                    // list skips it.
                    finish()
                }
            })
        })
    }
}
