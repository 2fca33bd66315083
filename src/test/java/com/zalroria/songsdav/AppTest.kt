/*
 * Base class for the Robolectric tests. It gives each test a temporary Playlists and Music folder,
 * the app's songsdav_preferences, helpers that write songs and playlist files, and helpers that
 * launch activities and read their views. Every activity started through start is recorded and
 * torn down after the test in reverse order. Work on the app's other threads is awaited with
 * waitUntil, which keeps draining the main looper until a condition holds or 15 seconds pass. Rows
 * of a RecyclerView are read through children, which lays the group out first so the rows exist.
 */
package com.zalroria.songsdav

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** What the tests share: the app's preferences, a Playlists and a Music folder, and waiting for the app's threads. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * A fresh folder for each test, removed by the rule afterwards.
     */
    @get:Rule val temp = TemporaryFolder()
    val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use goes through the current test's Application.
     */
    val prefs get() = app.getSharedPreferences("songsdav_preferences", Context.MODE_PRIVATE)
    lateinit var playlists: File
    lateinit var music: File

    /**
     * Controllers in start order; destroy walks the list backwards.
     */
    private val started = mutableListOf<ActivityController<*>>()

    /** Starts an activity as Robolectric does, to be destroyed after the test. */
    fun <T : Activity> start(type: Class<T>, intent: Intent?): ActivityController<T> =
        Robolectric.buildActivity(type, intent).setup().also { started += it }

    @After fun destroy() {
        // runCatching keeps a controller that fails to tear down from stopping the rest. The
        // default night mode is process-wide, so it is reset to keep it from reaching the next
        // test.
        started.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED)
    }

    @Before fun folders() {
        playlists = temp.newFolder("Playlists")
        music = temp.newFolder("Music")
        // No test reaches the store's address: the update check is refused on this machine.
        prefs.edit().putString("update_url", "http://127.0.0.1:9/update.json").apply()
    }

    fun chooseFolders(library: Boolean = true) {
        // Stores file: Uris as the chosen folders, the same form FolderPickerActivity returns.
        prefs.edit().putString("playlists_tree_uri", Uri.fromFile(playlists).toString()).apply()
        // With library = false, library_tree_uri stays unset.
        if (library) prefs.edit().putString("library_tree_uri", Uri.fromFile(music).toString()).apply()
    }

    /**
     * Writes an empty file, making parent directories first so nested paths such as Artist
     * A/One.mp3 work.
     */
    fun song(path: String): File = File(music, path).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(0)) }

    fun playlistFile(name: String, vararg lines: String): File =
        File(playlists, name).apply { writeText(lines.joinToString("\r\n", postfix = "\r\n")) }

    fun waitUntil(what: String = "the app", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            // Runs queued main-thread tasks, such as results posted from background threads,
            // before each check.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            // Fails with the what label once 15 s have passed. The 10 ms sleep gives other threads
            // time between checks.
            check(System.currentTimeMillis() < end) { "$what did not get there in time" }
            Thread.sleep(10)
        }
    }

    /** MainActivity as the launcher starts it, once its list is loaded. */
    fun launch(): ActivityController<MainActivity> {
        // The launcher intent, so MainActivity starts as it would from the home screen.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return start(MainActivity::class.java, intent).also { controller ->
            waitUntil("the playlist list") { controller.get().findViewById<View>(R.id.loading).visibility == View.GONE }
        }
    }

    fun statusOf(activity: MainActivity) = activity.findViewById<TextView>(R.id.status).text.toString()

    fun children(group: ViewGroup): List<View> {
        // Measuring with 0, 0 (UNSPECIFIED) and then laying out at 1080 × 10000 px gives a
        // RecyclerView room to create its rows. Only rows within that height are counted.
        group.measure(0, 0)
        group.layout(0, 0, 1080, 10_000)
        return (0 until group.childCount).map { group.getChildAt(it) }
    }

    /** The view and every view inside it. */
    fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } }.orEmpty())

    fun rowTitles(list: RecyclerView) = children(list).map { it.findViewById<TextView>(R.id.playlist_title).text.toString() }

    /**
     * first throws NoSuchElementException when no row has that title.
     */
    fun row(list: RecyclerView, title: String) = children(list).first { it.findViewById<TextView>(R.id.playlist_title).text == title }

    /**
     * Takes the oldest started intent not yet taken, or null when there is none.
     */
    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    /** PlaylistActivity as a tap on the playlist's row in MainActivity starts it. */
    fun open(name: String): PlaylistActivity {
        row(launch().get().findViewById(R.id.playlist_list), name).performClick()
        // Starts the playlist screen with the intent that MainActivity recorded for the row tap.
        return start(PlaylistActivity::class.java, nextStarted()).get()
    }

    /** The action buttons of the track row showing [title]. */
    fun actions(activity: PlaylistActivity, title: String): List<View> =
        children(children(activity.findViewById(R.id.song_list)).first { it.findViewById<TextView>(R.id.song_title).text == title }
            .findViewById(R.id.song_actions))

    /**
     * label is matched against the buttons' contentDescription, such as Favorite or Copy.
     */
    fun tap(activity: PlaylistActivity, title: String, label: String) =
        actions(activity, title).first { it.contentDescription == label }.performClick()
}
