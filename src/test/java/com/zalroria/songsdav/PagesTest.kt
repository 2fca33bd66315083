/*
 * Tests MainActivity's toolbar items for language, settings, information, help and update. Pages
 * are reached through fromMenu, which taps an item and starts the recorded intent. They are read
 * by flattening the window's view tree into its TextView texts. The language test taps a button in
 * the library's language dialog, then checks both AppPreferences.localizedContext and the titles
 * of newly started screens. The update test answers from its own loopback HttpServer and counts
 * requests, so it knows each launch's check has reached it.
 */
package com.zalroria.songsdav

import android.content.Intent
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PagesTest : AppTest() {
    /** The activity that MainActivity's toolbar item [item] starts. */
    private fun <T : android.app.Activity> fromMenu(item: Int, type: Class<T>): T {
        launch().get().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(item, 0)
        return start(type, nextStarted()).get()
    }

    private fun texts(view: View) = views(view).filterIsInstance<TextView>().map { it.text.toString() }

    private fun link(view: View, text: String) = views(view).filterIsInstance<TextView>().first { it.text == text }

    private fun chooseLanguage(button: Int) {
        val main = launch().get()
        main.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.nav_language, 0)
        // The dialog fragment appears after the tap is processed, so the fragment is awaited by
        // tag before it is read.
        waitUntil("the language dialog") { main.supportFragmentManager.findFragmentByTag("language_selector") != null }
        val dialog = (main.supportFragmentManager.findFragmentByTag("language_selector") as DialogFragment).dialog!!
        dialog.findViewById<Button>(button).performClick()
        // Waits until the tapped button has closed the dialog, so the choice is stored before the
        // next screen reads it.
        waitUntil("the choice") { !dialog.isShowing }
    }

    @Test fun theChosenLanguageReachesSettingsAndInformation() {
        chooseLanguage(miveren.hlibs.R.id.button_set_vi)
        // The stored choice is read back through localizedContext: the returned context's first
        // locale is vi.
        assertEquals("vi", AppPreferences.localizedContext(app).resources.configuration.locales[0].language)
        val settings = fromMenu(R.id.nav_settings, SettingsActivity::class.java)
        assertEquals("Cài đặt", settings.findViewById<Toolbar>(R.id.settings_toolbar).title)
        val information = fromMenu(R.id.nav_information, InformationActivity::class.java)
        // Screens started after the choice show their strings in that language.
        assertTrue(texts(information.window.decorView).containsAll(listOf("Thông tin", "Phát triển bởi", "Phiên bản 1.1.9.apk")))

        chooseLanguage(miveren.hlibs.R.id.button_system_lang_set)
        // Choosing the system language removes the stored choice, so localizedContext returns the
        // same context object it was given.
        assertSame(app, AppPreferences.localizedContext(app))
        assertEquals("Settings", fromMenu(R.id.nav_settings, SettingsActivity::class.java).findViewById<Toolbar>(R.id.settings_toolbar).title)
    }

    @Test fun informationShowsTheDeveloperVersionAndBuildDate() {
        val page = fromMenu(R.id.nav_information, InformationActivity::class.java)
        // Empty texts are dropped, and the rest are compared in view order.
        assertEquals(
            listOf("Information", "Developed by", "https://developer.example", "Version 1.1.9.apk", "Built 06:58 PM 11/11/2026"),
            texts(page.window.decorView).filter { it.isNotEmpty() },
        )
        // Tapping the address opens it with ACTION_VIEW.
        link(page.window.decorView, "https://developer.example").performClick()
        val intent = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://developer.example", intent.dataString)
    }

    @Test fun helpShowsTheContactLink() {
        val page = fromMenu(R.id.nav_help, HelpActivity::class.java)
        assertEquals(listOf("Help", "support@songsdav.example"), texts(page.window.decorView).filter { it.isNotEmpty() })
        link(page.window.decorView, "support@songsdav.example").performClick()
        val intent = nextStarted()!!
        assertEquals(Intent.ACTION_SENDTO, intent.action)
        assertEquals("mailto:support@songsdav.example", intent.dataString)
        assertEquals("SongsDAV help", intent.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    @Test fun aNewerVersionInTheStoreShowsTheUpdateItem() {
        var served = ""
        var requests = 0
        // Port 0 lets the system pick a free loopback port, read back later from
        // store.address.port.
        val store = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            // Each request is counted and answered with whatever served holds at that time. A
            // length of 0 in sendResponseHeaders sends a chunked body, and use closes the
            // exchange.
            createContext("/") { it.use { exchange -> requests++; exchange.sendResponseHeaders(200, 0); exchange.responseBody.write(served.toByteArray()) } }
            start()
        }
        try {
            prefs.edit().putString("update_url", "http://127.0.0.1:${store.address.port}/app.json").apply()
            // Launches MainActivity with served set to the given version and returns its Update
            // item. Null switches update_url to the refused port, so the check fails instead of
            // reading an answer.
            fun update(version: String?): MenuItem {
                if (version == null) prefs.edit().putString("update_url", "http://127.0.0.1:9/app.json").apply()
                served = "{\"version\":\"$version\"}"
                val before = requests
                val main = launch().get()
                // Waits only until the request has arrived, not until the answer is applied. A
                // refused check makes no request, so there is nothing to count.
                if (version != null) waitUntil("the update check") { requests > before }
                return main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.nav_update)
            }
            val newer = update("1.1.10")
            // 1.1.10 must count as newer than the 1.1.9 that the Information page shows, so this
            // item has to become visible.
            waitUntil("the Update item") { newer.isVisible }
            val same = update("1.1.9")
            val unreachable = update(null)
            // Each check's thread has read its answer, or failed, by now.
            Thread.sleep(500)
            // Then drains the main looper so any visibility change posted from those threads is
            // applied before the assertion.
            shadowOf(Looper.getMainLooper()).idle()
            // Neither the same version nor a failed check may show the item.
            assertFalse(same.isVisible || unreachable.isVisible)
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            store.stop(0)
        }
        prefs.edit().putString("update_url", "http://127.0.0.1:9/app.json").apply()
        // Tapping Update works with the check refused. The started intent opens the store page
        // queried by the package name.
        launch().get().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.nav_update, 0)
        assertEquals("https://apps.example/?q=com.zalroria.songsdav", nextStarted()!!.dataString)
    }
}
