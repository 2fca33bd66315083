/*
 * Runs a sign-in screen with two routes: email plus password, or email followed by a six-digit PIN
 * sent to that address. Every OAuthService call runs on its own background thread, and each result
 * is posted back with runOnUiThread before any view is touched. The pinStep flag is set only after
 * sendPin succeeds. It switches continueLogin from the password-or-request-PIN branch to PIN
 * verification and swaps the password field for the PIN field. A successful login or verification
 * opens ProfileActivity and finishes this activity.
 */
package com.zalroria.songsdav

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

class LoginActivity : AppCompatActivity() {
    private lateinit var email: EditText
    private lateinit var password: EditText
    private lateinit var pin: EditText
    private lateinit var continueButton: Button
    private lateinit var resendButton: Button
    private lateinit var status: TextView
    /**
     * Nothing in this activity sets it back to false, so the email field stays disabled once the
     * PIN step starts.
     */
    private var pinStep = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        findViewById<Toolbar>(R.id.login_toolbar).apply {
            title = getString(R.string.sign_in)
            setNavigationIcon(R.drawable.outline_back)
            setNavigationOnClickListener { finish() }
        }
        email = findViewById(R.id.login_email)
        password = findViewById(R.id.login_password)
        pin = findViewById(R.id.login_pin)
        continueButton = findViewById(R.id.login_continue)
        resendButton = findViewById(R.id.login_resend)
        status = findViewById(R.id.login_status)
        continueButton.text = getString(R.string.continue_label)
        resendButton.text = getString(R.string.resend_pin)
        email.setText(OAuthService.email(this))
        continueButton.setOnClickListener { continueLogin() }
        resendButton.setOnClickListener { sendPin(resend = true) }
    }

    private fun continueLogin() {
        val address = email.text.toString().trim()
        // The only email check is the presence of '@', so "a@" passes.
        if (!address.contains('@')) {
            status.text = getString(R.string.enter_valid_email)
            return
        }
        if (pinStep) {
            // The PIN must be exactly six characters after trimming, so "12345" is rejected. The
            // content itself is not checked.
            if (pin.text.toString().trim().length != 6) {
                status.text = getString(R.string.enter_pin)
                return
            }
            // Disabling both buttons stops a second tap from starting a parallel request. They are
            // re-enabled only on failure, because success leaves the screen.
            busy(true)
            Thread {
                try {
                    val result = OAuthService.verifyPin(this, address, pin.text.toString())
                    runOnUiThread {
                        // optBoolean returns false when the key is absent, so a response without
                        // "success" counts as a failure.
                        if (result.optBoolean("success")) {
                            openProfile()
                        } else {
                            status.text = OAuthService.error(result, getString(R.string.pin_failed))
                            busy(false)
                        }
                    }
                } catch (error: Exception) {
                    reportError(error)
                }
            }.start()
            return
        }

        // Without a password, sign-in falls back to an emailed PIN.
        if (password.length() > 0) {
            val value = password.text.toString().trim()
            if (value.length < 4) {
                status.text = getString(R.string.password_length)
                return
            }
            busy(true)
            Thread {
                try {
                    val result = OAuthService.passwordLogin(this, address, value)
                    runOnUiThread {
                        if (result.optBoolean("success")) {
                            openProfile()
                        } else {
                            status.text = OAuthService.error(result, getString(R.string.login_failed))
                            busy(false)
                        }
                    }
                } catch (error: Exception) {
                    reportError(error)
                }
            }.start()
        } else {
            // An empty password field requests an emailed PIN instead.
            sendPin(resend = false)
        }
    }

    private fun sendPin(resend: Boolean) {
        val address = email.text.toString().trim()
        if (!address.contains('@')) {
            status.text = getString(R.string.enter_valid_email)
            return
        }
        busy(true)
        Thread {
            try {
                val result = OAuthService.sendPin(this, address)
                runOnUiThread {
                    if (result.optBoolean("success")) {
                        // On success the screen changes to the PIN step: email locked, password
                        // hidden, and the PIN field and resend button shown.
                        pinStep = true
                        email.isEnabled = false
                        password.visibility = View.GONE
                        pin.visibility = View.VISIBLE
                        resendButton.visibility = View.VISIBLE
                        status.text = getString(if (resend) R.string.pin_resent else R.string.pin_sent)
                    } else {
                        status.text = OAuthService.error(result, getString(R.string.pin_send_failed))
                    }
                    // Unlike the login paths, the buttons are re-enabled on success too, since the
                    // screen stays open for PIN entry.
                    busy(false)
                }
            } catch (error: Exception) {
                reportError(error)
            }
        }.start()
    }

    /**
     * This is called on the worker thread. It logs there and moves to the UI thread for view
     * changes, and a null message becomes an empty string in the status text.
     */
    private fun reportError(error: Exception) {
        Log.e("SongsDAV", "OAuth request failed", error)
        runOnUiThread {
            status.text = getString(R.string.connection_failed, error.message ?: "")
            busy(false)
        }
    }

    private fun busy(value: Boolean) {
        continueButton.isEnabled = !value
        resendButton.isEnabled = !value
    }

    private fun openProfile() {
        startActivity(Intent(this, ProfileActivity::class.java))
        // Finishing here means going back from the profile screen does not return to the login
        // form.
        finish()
    }
}
