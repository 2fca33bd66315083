/*
 * Shows the signed-in account's email and device name, checks the session on a background thread,
 * and lets the user create or change a password. The hasPassword flag chooses the button label,
 * the dialog title and whether a current-password field appears. The session check sets the flag,
 * and a successful save sets it as well. The password button stays disabled until the session
 * check succeeds, and it is disabled again while a save is running. Network calls run on plain
 * threads, and their results are applied through runOnUiThread because views are only touched
 * there.
 */
package com.zalroria.songsdav

import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

class ProfileActivity : AppCompatActivity() {

    /**
     * Stays false until the session response says otherwise, which means "create" rather than
     * "change".
     */
    private var hasPassword = false
    private lateinit var passwordButton: Button
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        findViewById<Toolbar>(R.id.profile_toolbar).apply {
            title = getString(R.string.profile)
            setNavigationIcon(R.drawable.outline_back)
            setNavigationOnClickListener { finish() }
        }
        findViewById<TextView>(R.id.profile_email).text = OAuthService.email(this)
        findViewById<TextView>(R.id.profile_device).text =
            getString(R.string.device_name, OAuthService.deviceName(this))
        status = findViewById(R.id.profile_status)
        passwordButton = findViewById(R.id.profile_password)
        // Kept disabled so the dialog cannot open before hasPassword is known from the server.
        passwordButton.isEnabled = false
        passwordButton.setOnClickListener { showPasswordDialog() }
        findViewById<Button>(R.id.profile_logout).setOnClickListener {
            OAuthService.logout(this)
            finish()
        }
        loadSession()
    }

    private fun loadSession() {
        Thread {
            try {
                val json = OAuthService.checkSession(this)
                runOnUiThread {
                    // A response without an email counts as an expired session: the user is logged
                    // out locally and the server's error, or a fallback text, is shown.
                    if (!json.has("email")) {
                        OAuthService.logout(this)
                        status.text = OAuthService.error(json, getString(R.string.session_expired))
                        passwordButton.isEnabled = false
                        return@runOnUiThread
                    }
                    // A missing field reads as false, which leads to the create-password flow.
                    hasPassword = json.optBoolean("hasPassword", false)
                    passwordButton.text = getString(
                        if (hasPassword) R.string.change_password
                        else R.string.create_password
                    )
                    passwordButton.isEnabled = true
                }
            } catch (e: Exception) {
                // On failure the button stays disabled, and the status shows the exception
                // message, or nothing after the prefix if there is none.
                Log.e("SongsDAV", "Could not check OAuth session", e)
                runOnUiThread {
                    status.text = getString(R.string.connection_failed, e.message ?: "")
                }
            }
        }.start()
    }

    private fun showPasswordDialog() {
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Converts 20dp to pixels; at a density of 2.0 this gives 40px of side padding.
            val padding = (20 * resources.displayMetrics.density).toInt()
            setPadding(padding, 0, padding, 0)
        }
        // The current-password field exists only when a password is already set; otherwise current
        // is null.
        val current = if (hasPassword) {
            EditText(this).apply {
                hint = getString(R.string.current_password)
                inputType = InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_VARIATION_PASSWORD
                layout.addView(this)
            }
        } else {
            null
        }
        val newPassword = EditText(this).apply {
            hint = getString(R.string.new_password)
            inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_VARIATION_PASSWORD
            layout.addView(this)
        }

        AlertDialog.Builder(this)
            .setTitle(
                getString(
                    if (hasPassword) R.string.change_password else R.string.create_password
                )
            )
            .setView(layout)
            .setPositiveButton(R.string.save) { _, _ ->
                val password = newPassword.text.toString().trim()
                // This is null when there was no current-password field, and it is not trimmed,
                // unlike the new password.
                val oldPassword = current?.text?.toString()
                // Trimmed length must be between 4 and 1024 inclusive; "  abc " trims to 3
                // characters and is rejected. The dialog still closes, leaving the reason in the
                // status line.
                if (password.length !in 4..1024) {
                    status.text = getString(R.string.password_length)
                    return@setPositiveButton
                }
                // A current password is demanded only when changing an existing one.
                if (hasPassword && oldPassword.isNullOrEmpty()) {
                    status.text = getString(R.string.current_password_required)
                    return@setPositiveButton
                }
                // Disabled so a second save cannot start while this one is in flight.
                passwordButton.isEnabled = false
                status.text = getString(R.string.saving_password)
                Thread {
                    try {
                        val json = OAuthService.setPassword(
                            this,
                            password,
                            oldPassword,
                            hasPassword
                        )
                        runOnUiThread {
                            // optBoolean defaults to false, so a response without the field is
                            // treated as a failure.
                            if (json.optBoolean("success")) {
                                // After any successful save, later dialogs ask for the current
                                // password.
                                hasPassword = true
                                passwordButton.text = getString(R.string.change_password)
                                status.text = getString(R.string.password_saved)
                            } else {
                                status.text = OAuthService.error(
                                    json,
                                    getString(R.string.password_save_failed)
                                )
                            }
                            passwordButton.isEnabled = true
                        }
                    } catch (e: Exception) {
                        Log.e("SongsDAV", "Could not set DAV password", e)
                        runOnUiThread {
                            status.text = getString(R.string.connection_failed, e.message ?: "")
                            // The button is re-enabled on both paths so the user can retry.
                            passwordButton.isEnabled = true
                        }
                    }
                }.start()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
