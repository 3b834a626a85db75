/*
 * Shows one OK button that records in preferences that the language screen was passed, then opens
 * the guide and closes itself.
 */
package com.ixdemex.clicker.language

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.ixdemex.clicker.activity.guide.GuideActivity

class LanguageActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(Button(this).apply {
            setText(android.R.string.ok)
            setOnClickListener {
                // apply saves in the background, so the next screen opens without waiting for the
                // write.
                getSharedPreferences("MY_PRE", MODE_PRIVATE).edit().putBoolean("openLanguage", true).apply()
                startActivity(Intent(this@LanguageActivity, GuideActivity::class.java))
                finish()
            }
        })
    }
}
