/*
 * Settings screen that stores its values in a private preferences file, lets the user pick a
 * playlists folder and a music library folder, and shows the chosen folder names as summaries. A
 * folder click records which preference is being picked in pickKey, then opens either the system
 * tree picker or FolderPickerActivity. The result comes back through onActivityResult, which saves
 * the uri through SongsRepository and refreshes the summaries. pickKey is saved with the instance
 * state, so a result that arrives after recreation still reaches the right preference.
 */
package com.zalroria.songsdav

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.View

import androidx.appcompat.app.AppCompatDelegate
import androidx.documentfile.provider.DocumentFile
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

class SettingsFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {

    private var pickKey: String? = null   // which folder preference we are picking

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        preferenceManager.sharedPreferencesName = "songsdav_preferences"
        preferenceManager.sharedPreferencesMode = Context.MODE_PRIVATE
        setPreferencesFromResource(R.xml.settings_preferences, rootKey)
        // Restores the preference whose picker was open before recreation; null on a fresh start.
        pickKey = savedInstanceState?.getString(STATE_PICK_KEY)

        // Hook up click handlers for the two folder preferences.
        listOf("playlists_folder", "music_library").forEach { key ->
            findPreference<Preference>(key)?.setOnPreferenceClickListener {
                chooseFolder(key)
                true
            }
        }
        // Show the chosen entry as the format summary.
        findPreference<ListPreference>(SongsRepository.prefKeyFormat())
            ?.summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
        updateFolderSummary()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Kept across recreation, so a result that returns afterwards still finds its preference.
        outState.putString(STATE_PICK_KEY, pickKey)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Turns off item change animations in the preference list, so summary updates redraw
        // without animating.
        listView.itemAnimator = null
    }

    override fun onResume() {
        super.onResume()
        // The listener is active only while the screen is resumed, and the summary refresh covers
        // any changes made while it was paused.
        preferenceManager.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
        updateFolderSummary()
    }

    override fun onPause() {
        preferenceManager.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        super.onPause()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        if (key == "force_white_theme") {
            val forceWhite = sharedPreferences.getBoolean(key, false)
            // Switching the theme off forces night mode rather than following the system setting.
            AppCompatDelegate.setDefaultNightMode(if (forceWhite) AppCompatDelegate.MODE_NIGHT_NO else AppCompatDelegate.MODE_NIGHT_YES)
        }
        if (key == SongsRepository.prefKeyFormat()) updateFolderSummary()
    }

    private fun chooseFolder(key: String) {
        // The document tree picker needs API 21; older devices fall back to browsing real file
        // paths.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            pickKey = key
            startActivityForResult(
                Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                    .addFlags(
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                            Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                    ),
                REQ_TREE
            )
        } else {
            // Legacy folder picker (no SAF on old devices) — browse real folders.
            pickKey = key
            val current = if (key == "playlists_folder")
                SongsRepository.playlistUri(requireContext()) else SongsRepository.libraryUri(requireContext())
            // Only a file-scheme uri gives a usable start path; a content uri or no uri starts at
            // external storage root.
            val start = current?.takeIf { it.scheme == "file" }?.path
                ?: Environment.getExternalStorageDirectory().absolutePath
            startActivityForResult(
                Intent(requireContext(), FolderPickerActivity::class.java).putExtra("start_path", start),
                REQ_PICK_LEGACY
            )
        }
    }

    @Deprecated("Legacy activity result API for Android SDK 18 support")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Relies on the two request codes being consecutive, so 401..402 matches exactly these two
        // requests.
        if (requestCode !in REQ_TREE..REQ_PICK_LEGACY) return
        // A result with no data, such as a cancelled pick, leaves the settings unchanged.
        val uri = data?.data ?: return
        if (requestCode == REQ_TREE) {
            // Persists only the read and write bits that were actually granted; if that fails, the
            // uri is still saved.
            try {
                requireContext().contentResolver.takePersistableUriPermission(
                    uri, data.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                )
            } catch (_: Exception) {}
        }
        // Any other pickKey saves to the library key.
        val key = if (pickKey == "playlists_folder") SongsRepository.prefKeyPlaylists()
        else SongsRepository.prefKeyLibrary()
        SongsRepository.saveTree(requireContext(), key, uri)
        updateFolderSummary()
    }

    private fun updateFolderSummary() {
        // Returns when the fragment is detached and has no context.
        val ctx = context ?: return
        findPreference<Preference>("playlists_folder")?.summary =
            folderName(SongsRepository.playlistUri(ctx)) ?: getString(R.string.not_selected)
        findPreference<Preference>("music_library")?.summary =
            folderName(SongsRepository.libraryUri(ctx)) ?: getString(R.string.not_selected)
    }

    private fun folderName(uri: Uri?): String? {
        // A null uri gives null, so the caller shows the not selected text.
        if (uri == null) return null
        return try {
            // Prefers the document's display name, then the last path segment, then the whole uri;
            // the same fallback is used if resolving throws, e.g. a uri ending in /Music yields
            // "Music".
            DocumentFile.fromTreeUri(requireContext(), uri)?.name
                ?: uri.lastPathSegment ?: uri.toString()
        } catch (_: Exception) {
            uri.lastPathSegment ?: uri.toString()
        }
    }

    companion object {
        /**
         * Must stay consecutive with REQ_PICK_LEGACY because of the range check in
         * onActivityResult.
         */
        private const val REQ_TREE = 401
        private const val REQ_PICK_LEGACY = 402
        private const val STATE_PICK_KEY = "pick_key"
    }
}
