/*
 * Shows the settings screen with a toolbar whose back arrow closes the activity. The title and the
 * back button's description come from AppPreferences.localizedContext rather than from the
 * activity's own resources.
 */
package com.zalroria.songsdav

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        findViewById<Toolbar>(R.id.settings_toolbar).apply {
            title = AppPreferences.localizedContext(this@SettingsActivity)
                .getString(R.string.menu_settings)
            setNavigationIcon(R.drawable.outline_back)
            // The back button's description is read from the same localized context as the title.
            navigationContentDescription = AppPreferences.localizedContext(
                this@SettingsActivity
            ).getString(R.string.back)
            setNavigationOnClickListener { finish() }
        }
    }
}
