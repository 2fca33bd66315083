package com.zalroria.songsdav

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.provider.DocumentsContract
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import stubs.LocalDocumentsProvider

class SettingsTest : AppTest() {
    /** SettingsActivity as MainActivity's Settings item starts it. */
    private fun settingsScreen(): ActivityController<SettingsActivity> {
        launch().get().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.nav_settings, 0)
        return start(SettingsActivity::class.java, nextStarted())
    }

    private fun settings() = settingsScreen().get()

    private fun fragment(activity: SettingsActivity) =
        activity.supportFragmentManager.findFragmentById(R.id.fragment_other_settings) as SettingsFragment

    /** Taps the folder preference and answers the picker it starts with [result]. */
    private fun pick(activity: SettingsActivity, key: String, result: (Intent) -> Intent) {
        fragment(activity).findPreference<Preference>(key)!!.performClick()
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result(request))
    }

    private fun summary(activity: SettingsActivity, key: String) = fragment(activity).findPreference<Preference>(key)!!.summary.toString()

    @Test fun treePickerFoldersAreSavedShownAndUsed() {
        LocalDocumentsProvider.serve(temp.root)
        val one = song("One.mp3")
        playlistFile("Road Trip.m3u", "#EXTM3U", "#EXTINF:-1,A - One", "/storage/emulated/0/Music/One.mp3", "#EXTINF:-1,B - Gone", "Gone.mp3")
        val activity = settings()
        assertEquals("Not selected", summary(activity, "playlists_folder"))
        for ((key, folder) in listOf("playlists_folder" to "Playlists", "music_library" to "Music")) {
            pick(activity, key) { request ->
                assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.action)
                Intent().setData(DocumentsContract.buildTreeDocumentUri(LocalDocumentsProvider.AUTHORITY, "primary:$folder"))
            }
            assertEquals(folder, summary(activity, key))
        }

        val main = launch().get()
        assertEquals("2 playlists", statusOf(main))
        val list = main.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.playlist_list)
        assertEquals(listOf("Road Trip", "Collected"), rowTitles(list))
        row(list, "Road Trip").findViewById<View>(R.id.playlist_fix).performClick()
        waitUntil("the fix") { statusOf(main).startsWith("Fixed") }
        assertEquals("Fixed Road Trip: 1 tracks.", statusOf(main))
        assertEquals("#EXTM3U\r\n#EXTINF:-1,A - One\r\n/storage/emulated/0/Music/One.mp3\r\n", File(playlists, "Road Trip.m3u").readText())

        SongsRepository.save(app, SongPlaylist("New Mix", mutableListOf(SongTrack(one.path, "One", "A"))))
        assertTrue(File(playlists, "New Mix.m3u").readText().endsWith("/storage/emulated/0/Music/One.mp3\r\n"))
        row(list, "Road Trip").findViewById<View>(R.id.playlist_delete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("the deletion") { !File(playlists, "Road Trip.m3u").exists() }
    }

    @Test fun aFolderPickedWhileTheScreenIsRecreatedKeepsItsPreference() {
        LocalDocumentsProvider.serve(temp.root)
        val screen = settingsScreen()
        fragment(screen.get()).findPreference<Preference>("playlists_folder")!!.performClick()
        val request = shadowOf(screen.get()).nextStartedActivityForResult.intent
        val activity = screen.recreate().get()
        val tree = DocumentsContract.buildTreeDocumentUri(LocalDocumentsProvider.AUTHORITY, "primary:Playlists")
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(tree))
        assertEquals("Playlists", summary(activity, "playlists_folder"))
        assertEquals("Not selected", summary(activity, "music_library"))
    }

    @Test fun folderPickerBelowApi21BrowsesAndReturnsTheFolder() {
        prefs.edit().putString("playlists_tree_uri", android.net.Uri.fromFile(temp.root).toString()).apply()
        playlistFile("Chill.m3u", "#EXTM3U")
        val activity = settings()
        val sdk = Build.VERSION.SDK_INT
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 19)
        try {
            fragment(activity).findPreference<Preference>("playlists_folder")!!.performClick()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(temp.root.path, request.getStringExtra("start_path"))
        val picker = start(FolderPickerActivity::class.java, request).get()
        val folders = picker.findViewById<ListView>(R.id.folder_picker_list)
        assertEquals(listOf("Music", "Playlists"), (0 until folders.adapter.count).map { folders.adapter.getItem(it) })
        folders.performItemClick(null, 1, 1)
        assertEquals(playlists.path, picker.findViewById<TextView>(R.id.folder_picker_path).text.toString())
        assertEquals(View.VISIBLE, picker.findViewById<View>(R.id.folder_picker_empty).visibility)
        picker.findViewById<View>(R.id.folder_picker_select).performClick()
        assertTrue(picker.isFinishing)
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(picker).resultIntent)
        assertEquals("Playlists", summary(activity, "playlists_folder"))
        assertEquals(listOf("Chill", "Collected"), rowTitles(launch().get().findViewById(R.id.playlist_list)))
    }

    @Test fun theFormatChosenOnTheScreenIsWritten() {
        chooseFolders()
        val one = song("One.mp3")
        val format = fragment(settings()).findPreference<ListPreference>("playlist_format")!!
        assertEquals("M3U", format.summary)
        format.value = "zpl"
        assertEquals("ZPL", format.summary)
        SongsRepository.save(app, SongPlaylist("Road Trip", mutableListOf(SongTrack(one.path, "One", "A"))))
        assertTrue(File(playlists, "Road Trip.zpl").readText().contains("<media src=\"${one.path}\""))
        assertFalse(File(playlists, "Road Trip.m3u").exists())
    }

    @Test fun theWhiteThemeSwitchSetsNightModeAlsoAfterARestart() {
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, launch().let { AppCompatDelegate.getDefaultNightMode() })
        val theme = fragment(settings()).findPreference<SwitchPreferenceCompat>("force_white_theme")!!
        theme.performClick()
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED)
        launch()
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        theme.performClick()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }
}
