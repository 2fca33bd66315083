/*
 * Shows the playlists loaded by SongsRepository. From the list the user can open, fix, view or
 * delete a playlist, and from the toolbar they can sync or reach other screens. Playlist loads run
 * on a single-thread executor, while sync, fix and the update check each run on their own thread
 * and post results back with runOnUiThread. The counters and flags below are touched only on the
 * UI thread: refreshRequest discards stale loads, and syncRunning, loadingPlaylists and
 * activeFixes together decide whether the progress bar shows. On API 23 to 28 a sync first waits
 * for storage permission and runs once it is granted.
 */
package com.zalroria.songsdav

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import miveren.hlibs.android.dialog.LanguageSelectorDialog
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    private lateinit var toolbar: Toolbar
    private lateinit var status: TextView
    private lateinit var list: RecyclerView
    private lateinit var loading: ProgressBar
    private lateinit var playlistAdapter: PlaylistAdapter
    /**
     * One worker thread, so playlist loads run one at a time in submission order; onDestroy shuts
     * it down.
     */
    private val playlistLoader = Executors.newSingleThreadExecutor()
    private var syncRunning = false
    /**
     * Each refresh takes the next number, and its callback applies results only if that number is
     * still current. If refresh 3 finishes after refresh 4 started, its items are dropped.
     */
    private var refreshRequest = 0
    /**
     * Counts fixes in progress. Each row's button starts its own thread, so several fixes can
     * overlap.
     */
    private var activeFixes = 0
    private var loadingPlaylists = false
    /**
     * Keeps a second permission dialog from opening while one is pending.
     */
    private var permissionRequestInFlight = false
    /**
     * Remembers a sync that was asked for before permission was granted, so it can run after the
     * grant.
     */
    private var pendingSyncForPermission = false
    private var activityDestroyed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme chosen in Settings; dark while force_white_theme is unset.
        AppCompatDelegate.setDefaultNightMode(
            if (getSharedPreferences("songsdav_preferences", MODE_PRIVATE).getBoolean("force_white_theme", false)) AppCompatDelegate.MODE_NIGHT_NO
            else AppCompatDelegate.MODE_NIGHT_YES
        )
        // Night mode is set above, before super.onCreate, so the layout inflated next already uses
        // it.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        toolbar = findViewById(R.id.toolbar)
        toolbar.setOnMenuItemClickListener(::onToolbarItemSelected)
        status = findViewById(R.id.status)
        list = findViewById(R.id.playlist_list)
        loading = findViewById(R.id.loading)
        list.layoutManager = LinearLayoutManager(this)
        // Callbacks in order: open the playlist screen, fix it (passing the row button), open its
        // file, and confirm deletion.
        playlistAdapter = PlaylistAdapter(
            this,
            { playlist -> startActivity(Intent(this, PlaylistActivity::class.java).putExtra("playlist_name", playlist.name)) },
            { playlist, button -> fixPlaylist(playlist.name, button) },
            { playlist -> openPlaylistFile(playlist.name) },
            { playlist -> confirmDeletePlaylist(playlist.name) }
        )
        list.adapter = playlistAdapter
        // Both run on every onCreate, including when the activity is recreated.
        checkForAppUpdate()
        requestLegacyStoragePermission()
    }

    override fun onResume() {
        super.onResume()
        // Updated on each resume so the label matches the sign-in state after returning from login
        // or profile.
        toolbar.menu.findItem(R.id.nav_account)?.title = getString(
            if (OAuthService.isSignedIn(this)) R.string.profile else R.string.sign_in
        )
        refresh()
    }

    /**
     * Returns true for handled items; false leaves the item to default handling.
     */
    private fun onToolbarItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.nav_account -> {
            startActivity(Intent(this, if (OAuthService.isSignedIn(this)) ProfileActivity::class.java else LoginActivity::class.java))
            true
        }
        R.id.nav_sync -> {
            sync()
            true
        }
        R.id.nav_language -> {
            LanguageSelectorDialog.show(supportFragmentManager)
            true
        }
        R.id.nav_update -> {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://apps.example/?q=com.zalroria.songsdav")))
            true
        }
        R.id.nav_settings -> {
            startActivity(Intent(this, SettingsActivity::class.java))
            true
        }
        R.id.nav_information -> {
            startActivity(Intent(this, InformationActivity::class.java))
            true
        }
        R.id.nav_help -> {
            startActivity(Intent(this, HelpActivity::class.java))
            true
        }
        else -> false
    }

    // Runtime storage permissions are only needed on API 23..28.
    private fun hasLegacyStoragePermission(): Boolean =
        Build.VERSION.SDK_INT !in Build.VERSION_CODES.M..<Build.VERSION_CODES.Q ||
            (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)

    /**
     * Returns early outside API 23..28, when both permissions are held, or while a request is
     * pending. Request code 402 is matched in onRequestPermissionsResult. For example, API 30
     * needs no request, while API 26 needs both grants.
     */
    private fun requestLegacyStoragePermission() {
        if (Build.VERSION.SDK_INT !in Build.VERSION_CODES.M..<Build.VERSION_CODES.Q ||
            hasLegacyStoragePermission() ||
            permissionRequestInFlight
        ) return
        permissionRequestInFlight = true
        requestPermissions(
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
            402
        )
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Reads the actual permission state instead of grantResults, so both permissions must be
        // held.
        if (requestCode == 402) {
            permissionRequestInFlight = false
            val granted = hasLegacyStoragePermission()
            if (granted) {
                refresh()
                if (pendingSyncForPermission) {
                    pendingSyncForPermission = false
                    sync()
                }
            } else {
                // A denial drops the pending sync, so a later grant does not start it
                // unexpectedly.
                pendingSyncForPermission = false
                status.text = getString(R.string.storage_permission_required)
            }
        }
    }

    /**
     * Sync and fix pass updateStatus = false so their own result message is not replaced by the
     * playlist count.
     */
    private fun refresh(updateStatus: Boolean = true) {
        // A sync or fix may end after onDestroy has shut the loader down.
        if (activityDestroyed) return
        val request = ++refreshRequest
        loadingPlaylists = true
        // Shown before the load starts; cleared only by a callback whose request number is still
        // current.
        updateLoadingIndicator()
        playlistLoader.execute {
            // "Collected" playlists are listed last.
            val items = try {
                // The order is kept within each group and the name match ignores case. For
                // example, [collected, A, B] becomes [A, B, collected].
                SongsRepository.load(this).let { loaded ->
                    loaded.filterNot { it.name.equals("Collected", true) } +
                        loaded.filter { it.name.equals("Collected", true) }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    // Stale, finishing or destroyed requests are ignored, so only the latest load
                    // changes the views.
                    if (request != refreshRequest || isFinishing || activityDestroyed) return@runOnUiThread
                    loadingPlaylists = false
                    status.text = getString(R.string.load_failed, e.message.orEmpty())
                    updateLoadingIndicator()
                }
                return@execute
            }
            runOnUiThread {
                if (request != refreshRequest || isFinishing || activityDestroyed) return@runOnUiThread
                loadingPlaylists = false
                playlistAdapter.submitItems(items)
                if (updateStatus) {
                    // all on an empty list is true, so having no playlists also shows the folder
                    // hint rather than "0".
                    status.text = if (items.all { it.virtual }) getString(R.string.choose_folders_hint)
                    else getString(R.string.playlist_count, items.size)
                }
                updateLoadingIndicator()
            }
        }
    }

    private fun updateLoadingIndicator() {
        // Any one of the three activities keeps the bar visible.
        loading.visibility = if (syncRunning || loadingPlaylists || activeFixes > 0) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    /**
     * A second tap while a sync runs does nothing. Without permission, the sync is queued and
     * permission is requested.
     */
    private fun sync() {
        if (syncRunning) return
        if (!hasLegacyStoragePermission()) {
            pendingSyncForPermission = true
            status.text = getString(R.string.storage_permission_required)
            requestLegacyStoragePermission()
            return
        }
        syncRunning = true
        // Disabled until finishSync runs, on both the success and failure paths.
        toolbar.menu.findItem(R.id.nav_sync)?.isEnabled = false
        updateLoadingIndicator()
        status.text = getString(R.string.syncing)
        val startedAt = SystemClock.elapsedRealtime()
        Log.i("SongsDAV.Sync", "User started VSONGS sync")
        thread {
            try {
                // The returned string becomes the status text.
                val result = SongsRepository.sync(this)
                Log.i("SongsDAV.Sync", "UI sync completed in ${SystemClock.elapsedRealtime() - startedAt}")
                runOnUiThread {
                    // The list is reloaded only after a successful sync. The status is left to
                    // show the sync result.
                    refresh(updateStatus = false)
                    status.text = result
                    finishSync()
                }
            } catch (e: Exception) {
                Log.e("SongsDAV.Sync", "VSONGS sync failed after ${SystemClock.elapsedRealtime() - startedAt}", e)
                runOnUiThread {
                    status.text = getString(R.string.sync_failed, e.message.orEmpty())
                    finishSync()
                }
            }
        }
    }

    private fun finishSync() {
        syncRunning = false
        toolbar.menu.findItem(R.id.nav_sync)?.isEnabled = true
        updateLoadingIndicator()
    }

    /**
     * The row's button stays disabled until this fix ends. The playlist is looked up again by
     * name, and a missing one raises an error that reaches the catch below.
     */
    private fun fixPlaylist(name: String, button: View) {
        button.isEnabled = false
        activeFixes++
        updateLoadingIndicator()
        status.text = getString(R.string.fixing_playlist, name)
        thread {
            try {
                val playlist = SongsRepository.get(this, name) ?: error("Playlist not found.")
                val result = SongsRepository.fix(this, playlist)
                runOnUiThread {
                    button.isEnabled = true
                    // Clamped so the counter never goes below zero.
                    activeFixes = (activeFixes - 1).coerceAtLeast(0)
                    refresh(updateStatus = false)
                    status.text = getString(R.string.fixed_playlist, name, result)
                    updateLoadingIndicator()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    status.text = getString(R.string.fix_failed, e.message.orEmpty())
                    button.isEnabled = true
                    activeFixes = (activeFixes - 1).coerceAtLeast(0)
                    updateLoadingIndicator()
                }
            }
        }
    }

    override fun onDestroy() {
        // Set before shutdownNow, so UI callbacks already posted by a load return early.
        // shutdownNow interrupts a running load and drops queued ones.
        activityDestroyed = true
        playlistLoader.shutdownNow()
        super.onDestroy()
    }

    private fun openPlaylistFile(name: String) {
        // A null URI means no file for this name; the status says so and nothing opens.
        val uri = SongsRepository.playlistFile(this, name)
        if (uri == null) {
            status.text = getString(R.string.playlist_not_found)
            return
        }
        // Format "zpl" maps to application/xml, "m3u8" to the Apple HLS type, and anything else to
        // audio/x-mpegurl. The match ignores case.
        val mimeType = when {
            SongsRepository.format(this).equals("zpl", true) -> "application/xml"
            SongsRepository.format(this).equals("m3u8", true) -> "application/vnd.apple.mpegurl"
            else -> "audio/x-mpegurl"
        }
        try {
            // The chooser lets the user pick an app, and the read grant lets that app read the
            // URI. Any exception, such as having no matching app, is shown in the status.
            startActivity(Intent.createChooser(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, mimeType)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                getString(R.string.open_playlist)
            ))
        } catch (e: Exception) {
            status.text = getString(R.string.open_failed, e.message.orEmpty())
        }
    }

    private fun confirmDeletePlaylist(name: String) {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.delete_playlist_title, name))
            .setMessage(R.string.delete_playlist_message)
            .setPositiveButton(R.string.delete_song) { _, _ ->
                try {
                    // The delete runs on the UI thread inside the click handler. The list is
                    // reloaded only if it succeeds.
                    SongsRepository.deletePlaylist(this, name)
                    refresh()
                } catch (e: Exception) {
                    status.text = e.message
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun checkForAppUpdate() {
        thread {
            try {
                // Uses the update_url preference when set, otherwise the built-in address. Both
                // timeouts are 8 seconds.
                val connection = URL(getSharedPreferences("songsdav_preferences", MODE_PRIVATE).getString("update_url", null) ?: "https://apps.example/com.zalroria.songsdav.json").openConnection() as HttpURLConnection
                connection.connectTimeout = 8_000
                connection.readTimeout = 8_000
                try {
                    // A non-2xx response ends the check quietly; the finally block still
                    // disconnects.
                    if (connection.responseCode !in 200..299) return@thread
                    val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
                    // Reads "version", falling back to "appVersion", then to an empty string.
                    val latest = json.optString("version", json.optString("appVersion"))
                    // Compares the third dot-separated part as a number. For example, remote
                    // "1.4.27" gives 27 and installed "1.4.25" gives 25, so the update item shows.
                    // If the remote has no numeric third part, its "build" integer, or 0, is used.
                    // If the installed version has none, the check stops.
                    val latestCode = latest.split('.').getOrNull(2)?.toIntOrNull() ?: json.optInt("build", 0)
                    val currentCode = BuildConfig.VERSION_NAME.split('.').getOrNull(2)?.toIntOrNull() ?: return@thread
                    if (latestCode > currentCode && !isFinishing) {
                        // The menu item is made visible only on the UI thread, and only if the
                        // activity is not finishing.
                        runOnUiThread { toolbar.menu.findItem(R.id.nav_update)?.isVisible = true }
                    }
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                // The update check is best-effort; failures are ignored.
            }
        }
    }
}
