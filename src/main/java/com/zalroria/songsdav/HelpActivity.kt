/*
 * Builds the help page in code from the shared page helpers. It has a header whose back arrow
 * finishes the activity and one card holding the contact address as a link. Tapping the link
 * starts a SENDTO intent with a mailto: Uri built from the same string resource, and email_subject
 * as the subject.
 */
package com.zalroria.songsdav

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class HelpActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(
            pageRoot(this).apply {
                addView(pageHeader(this@HelpActivity, getString(R.string.help), ::finish))
                addView(
                    cardColumn(this@HelpActivity).apply {
                        addView(
                            linkText(this@HelpActivity, getString(R.string.email)) {
                                startActivity(
                                    Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.email)))
                                        .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject)),
                                )
                            },
                        )
                    },
                )
            },
        )
    }
}
