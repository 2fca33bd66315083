/*
 * Builds a static information screen entirely in code from the pageRoot, pageHeader, cardColumn,
 * bodyText and linkText helpers, reading its strings through AppPreferences.localizedContext
 * rather than the activity's own resources.
 */
package com.zalroria.songsdav

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class InformationActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only text from the string resources is read through this context; views are still
        // created with the activity itself as their context.
        val resources = AppPreferences.localizedContext(this).resources
        setContentView(
            pageRoot(this).apply {
                // Passing finish as the header's action means that action closes this screen.
                addView(pageHeader(this@InformationActivity, resources.getString(R.string.information), ::finish))
                addView(
                    cardColumn(this@InformationActivity).apply {
                        addView(bodyText(this@InformationActivity, resources.getString(R.string.developed_by), 18))
                        addView(
                            linkText(this@InformationActivity, "https://developer.example") {
                                // The link hands the address to whatever app handles ACTION_VIEW,
                                // which is normally a browser.
                                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://developer.example")))
                            },
                        )
                        addView(
                            bodyText(
                                this@InformationActivity,
                                resources.getString(R.string.app_version, "${BuildConfig.VERSION_NAME}.${BuildConfig.BUILD_FLAVOR}"),
                            ),
                        )
                        addView(
                            bodyText(
                                this@InformationActivity,
                                resources.getString(R.string.build_date, BuildConfig.BUILD_DATE),
                            ),
                        )
                    },
                )
            },
        )
    }
}
