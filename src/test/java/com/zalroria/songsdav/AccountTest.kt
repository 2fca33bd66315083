/*
 * Robolectric tests of sign-in and the profile screen, run against a local OAuthServer stub whose
 * passwords, pins and sessions maps the tests fill and inspect. Before each test the app's
 * oauth_endpoint preference points at the stub, and after it the stub is closed. Screens are
 * reached as a user reaches them: fromAccountItem taps the account item in MainActivity's toolbar,
 * checks which activity it asked for and starts that one with the same intent. The service's
 * answers arrive off the main thread, so outcomes are read through waitUntil or awaitStatus.
 */
package com.zalroria.songsdav

import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import stubs.OAuthServer

class AccountTest : AppTest() {
    val server = OAuthServer()
    val email = "me@example.com"

    @Before fun endpoint() = prefs.edit().putString("oauth_endpoint", server.url).apply()

    @After fun stop() = server.close()

    /**
     * Reads the item from a freshly launched MainActivity. Its title shows the signed-in state:
     * Profile when signed in, Sign in otherwise.
     */
    private fun accountItem(main: MainActivity) = main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.nav_account)

    /** The screen that MainActivity's account item starts. */
    private inline fun <reified T : android.app.Activity> fromAccountItem(): T {
        val main = launch().get()
        main.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.nav_account, 0)
        // Robolectric only records the intent the item asked to start, so the test starts that
        // screen itself.
        val intent = nextStarted()!!
        // The reified T lets the expected class name be checked at run time, so the call fails if
        // the item led to a different screen.
        assertEquals(T::class.java.name, intent.component!!.className)
        return start(T::class.java, intent).get()
    }

    private fun text(activity: android.app.Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * The password defaults to empty, which the tests use to take the PIN path instead of a
     * password sign-in.
     */
    private fun login(address: String, password: String = ""): LoginActivity = fromAccountItem<LoginActivity>().apply {
        findViewById<EditText>(R.id.login_email).setText(address)
        findViewById<EditText>(R.id.login_password).setText(password)
        findViewById<Button>(R.id.login_continue).performClick()
    }

    private fun awaitStatus(activity: android.app.Activity, id: Int) =
        waitUntil("the service's answer") { text(activity, id).isNotEmpty() && text(activity, id) != activity.getString(R.string.saving_password) }

    @Test fun passwordSignInOpensTheProfile() {
        server.passwords[email] = "secret"
        // The password is typed with spaces around it. The stored dav_password below is expected
        // to be the bare value that matches the stub's entry.
        val login = login(email, " secret ")
        waitUntil("the sign-in") { login.isFinishing }
        assertEquals(ProfileActivity::class.java.name, nextStarted()!!.component!!.className)
        assertTrue(OAuthService.isSignedIn(app))
        assertEquals("secret", prefs.getString("dav_password", null))
        // A new MainActivity titles the account item Profile once signed in.
        assertEquals("Profile", accountItem(launch().get()).title)
    }

    @Test fun pinSignInSendsResendsAndVerifies() {
        val login = login(email)
        awaitStatus(login, R.id.login_status)
        assertEquals("A PIN was sent to your e-mail.", text(login, R.id.login_status))
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.login_pin).visibility)
        assertTrue(server.pins.containsKey(email))
        // Sending a PIN alone doesn't sign in.
        assertFalse(OAuthService.isSignedIn(app))

        login.findViewById<Button>(R.id.login_resend).performClick()
        waitUntil("the resend") { text(login, R.id.login_status) == "A new PIN was sent." }
        // Read after the resend, so this is the newest PIN the stub issued.
        val pin = server.pins.getValue(email)

        // Picks a six-digit value that differs from the real PIN, so the wrong-PIN path is hit
        // whatever the stub generated.
        login.findViewById<EditText>(R.id.login_pin).setText(if (pin == "111111") "222222" else "111111")
        login.findViewById<Button>(R.id.login_continue).performClick()
        waitUntil("the wrong PIN") { text(login, R.id.login_status) == "The PIN is wrong or has expired." }

        login.findViewById<EditText>(R.id.login_pin).setText(pin)
        login.findViewById<Button>(R.id.login_continue).performClick()
        waitUntil("the sign-in") { login.isFinishing }
        assertEquals(ProfileActivity::class.java.name, nextStarted()!!.component!!.className)
        assertTrue(OAuthService.isSignedIn(app))
    }

    @Test fun badAddressesAndShortPasswordsAreRefusedBeforeSending() {
        // The status is read with no wait. The last assertion shows the stub received no PIN or
        // session request for either refused input.
        assertEquals("Enter a valid e-mail address.", text(login("me.example.com", "secret"), R.id.login_status))
        assertEquals("The password needs at least four characters.", text(login(email, "abc"), R.id.login_status))
        assertTrue(server.pins.isEmpty() && server.sessions.isEmpty())
    }

    private fun signInWithPin() {
        // Calls OAuthService directly on the test thread, skipping the login screen, so the
        // following test starts already signed in.
        OAuthService.sendPin(app, email)
        // The verify answer is a JSON object, and optBoolean gives false when success is missing.
        assertTrue(OAuthService.verifyPin(app, email, server.pins.getValue(email)).optBoolean("success"))
    }

    private fun savePassword(profile: ProfileActivity, vararg values: String) {
        profile.findViewById<Button>(R.id.profile_password).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Fills the dialog's EditTexts in view order. zip stops at the shorter list, so one value
        // fills only the first field (creating a password), while two fill the current password
        // and then the new one.
        views(dialog.window!!.decorView).filterIsInstance<EditText>().zip(values).forEach { (field, value) -> field.setText(value) }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitStatus(profile, R.id.profile_status)
    }

    @Test fun profileCreatesAndChangesThePasswordThenLogsOut() {
        signInWithPin()
        val profile = fromAccountItem<ProfileActivity>()
        val button = profile.findViewById<Button>(R.id.profile_password)
        // The password button stays disabled until the profile screen has checked the session with
        // the stub.
        waitUntil("the session check") { button.isEnabled }
        assertEquals(email, text(profile, R.id.profile_email))
        assertEquals("Device: " + OAuthService.deviceName(app), text(profile, R.id.profile_device))
        // With no password yet the button offers creation; after a save it reads Change password.
        assertEquals("Create password", button.text.toString())

        savePassword(profile, "abcd")
        assertEquals("Password saved.", text(profile, R.id.profile_status))
        assertEquals("abcd", prefs.getString("dav_password", null))
        assertEquals("Change password", button.text.toString())

        // The wrong current password is refused and leaves abcd in place, which the next call
        // confirms by succeeding with it.
        savePassword(profile, "wrong", "efgh")
        assertEquals("The current password is wrong.", text(profile, R.id.profile_status))
        savePassword(profile, "abcd", "efgh")
        assertEquals("Password saved.", text(profile, R.id.profile_status))
        assertEquals("efgh", server.passwords[email])
        assertEquals("efgh", prefs.getString("dav_password", null))

        profile.findViewById<Button>(R.id.profile_logout).performClick()
        // Logout finishes the screen at once, with no wait.
        assertTrue(profile.isFinishing)
        assertFalse(OAuthService.isSignedIn(app))
        assertEquals("Sign in", accountItem(launch().get()).title)
    }

    @Test fun aSessionTheServiceNoLongerKnowsSignsOut() {
        signInWithPin()
        // Emptying the stub's sessions while the app still counts itself signed in makes the
        // profile's session check fail.
        server.sessions.clear()
        val profile = fromAccountItem<ProfileActivity>()
        awaitStatus(profile, R.id.profile_status)
        assertEquals("Session not found.", text(profile, R.id.profile_status))
        assertFalse(OAuthService.isSignedIn(app))
        // A failed session check leaves the password button disabled.
        assertFalse(profile.findViewById<Button>(R.id.profile_password).isEnabled)
    }
}
