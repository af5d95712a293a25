/*
 * Shows the activity_no_agency_found layout; tapping the close_app text calls finish(), which
 * closes this activity. No intent data or saved state is read.
 */
package com.rensatix.android.activities

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.rensatix.android.visalia.R

class NoAgencyFoundActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_no_agency_found)

        findViewById<TextView>(R.id.close_app).setOnClickListener {
            finish()
        }
    }
}
