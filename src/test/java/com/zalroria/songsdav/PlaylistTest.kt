/*
 * Tests the playlist screens and SongsRepository against real files in the temporary Playlists and
 * Music folders. Before each test both folders are chosen, two empty songs are made, and Road
 * Trip.m3u lists them with EXTINF lines. Each test acts through the UI, then checks both the
 * repository's tracks (titles) and the file's raw text (read). Covered are the row actions
 * favorite, archive, copy, search and delete, the fix that resolves paths against the music
 * library, opening, deleting and protecting playlists, and reading and writing each format.
 */
package com.zalroria.songsdav

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class PlaylistTest : AppTest() {
    lateinit var one: File
    lateinit var two: File

    @Before fun roadTrip() {
        chooseFolders()
        one = song("Artist A/One.mp3")
        two = song("Two.mp3")
        // The paths are absolute. The EXTINF text A - One is artist and title, and 215 is the
        // length in seconds.
        playlistFile("Road Trip.m3u", "#EXTM3U", "#EXTINF:215,A - One", one.path, "#EXTINF:-1,B - Two", two.path)
    }

    private fun read(name: String) = File(playlists, name).readText()

    /**
     * A missing playlist gives an empty list rather than null, so titles can't tell it apart from
     * an empty playlist.
     */
    private fun titles(name: String) = SongsRepository.get(app, name)?.tracks.orEmpty().map { it.title }

    @Test fun openingAPlaylistListsItsTracks() {
        val activity = open("Road Trip")
        assertEquals("2 tracks", activity.findViewById<TextView>(R.id.playlist_status).text.toString())
        // Rows show only the title part of A - One.
        assertEquals(listOf("One", "Two"), children(activity.findViewById(R.id.song_list)).map { it.findViewById<TextView>(R.id.song_title).text.toString() })
    }

    @Test fun favoriteThenUnfavorite() {
        val activity = open("Road Trip")
        tap(activity, "One", "Favorite")
        assertEquals(listOf("One"), titles("Favorites"))
        assertTrue(read("Favorites.m3u").contains(one.path))
        // The first action button toggles, and its label reads Unfavorite only on the row that was
        // favored.
        assertEquals("Unfavorite", actions(activity, "One").first().contentDescription)
        assertEquals("Favorite", actions(activity, "Two").first().contentDescription)

        tap(activity, "One", "Unfavorite")
        assertEquals(emptyList<String>(), titles("Favorites"))
        assertFalse(read("Favorites.m3u").contains(one.path))
        assertEquals("Favorite", actions(activity, "One").first().contentDescription)
    }

    @Test fun archiveMovesTheTrackToArchived() {
        val activity = open("Road Trip")
        tap(activity, "One", "Archive")
        assertEquals(listOf("One"), titles("Archived"))
        assertTrue(read("Archived.m3u").contains(one.path))
        // Archiving moves the track: it leaves Road Trip both in the repository and in the file.
        assertEquals(listOf("Two"), titles("Road Trip"))
        assertFalse(read("Road Trip.m3u").contains(one.path))
        // The open screen's count changes without reopening it.
        assertEquals("1 tracks", activity.findViewById<TextView>(R.id.playlist_status).text.toString())
        // Archived rows offer neither favorite nor archive.
        assertEquals(listOf("Copy", "Search"), open("Archived").let { archived -> actions(archived, "One").map { it.contentDescription } })
    }

    @Test fun copyPutsArtistAndTitleOnTheClipboard() {
        val activity = open("Road Trip")
        tap(activity, "One", "Copy")
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("A - One", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals(activity.getString(R.string.copied), activity.findViewById<TextView>(R.id.playlist_status).text.toString())
    }

    @Test fun searchOpensTheBrowserWithTheEncodedQuery() {
        tap(open("Road Trip"), "One", "Search")
        val intent = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://www.google.com/search?q=A%20-%20One", intent.dataString)
    }

    @Test fun deletingACollectedTrackRemovesItEverywhere() {
        launch()
        SongsRepository.save(app, SongPlaylist("Collected", mutableListOf(SongTrack(one.path, "One", "A"))))
        val activity = open("Collected")
        // Collected rows offer Delete instead of Favorite and Archive.
        assertEquals(listOf("Copy", "Search", "Delete"), actions(activity, "One").map { it.contentDescription })
        tap(activity, "One", "Delete")
        assertEquals("0 tracks", activity.findViewById<TextView>(R.id.playlist_status).text.toString())
        // Deleting from Collected also removes the track from the other playlists that hold its
        // path, here Road Trip.
        assertEquals(listOf("Two"), titles("Road Trip"))
        assertFalse(read("Road Trip.m3u").contains(one.path))
    }

    @Test fun fixResolvesTracksAgainstTheLibrary() {
        val three = song("Sub/Three.mp3")
        song("Four.mp3")
        // Files with no title or artist tags are told apart by their paths alone.
        val five = song("Five.mp3")
        val six = song("Six.mp3")
        // Four is archived under its relative path. Seven, also untagged, is archived, and that
        // must not drop Five or Six.
        SongsRepository.save(app, SongPlaylist("Archived", mutableListOf(SongTrack("Four.mp3", "Four", "D"), SongTrack(song("Seven.mp3").path))))
        // Mix has a relative One (twice), Three under a wrong folder, a Missing file, the archived
        // Four, and Five (twice) and Six with no EXTINF lines.
        playlistFile(
            "Mix.m3u", "#EXTM3U",
            "#EXTINF:-1,A - One", "Artist A/One.mp3",
            "#EXTINF:-1,C - Three", "/elsewhere/Three.mp3",
            "#EXTINF:-1,X - Missing", "Missing.mp3",
            "#EXTINF:-1,A - One", "Artist A/One.mp3",
            "#EXTINF:-1,D - Four", "Four.mp3",
            "Five.mp3", "Six.mp3", "Five.mp3",
        )
        val main = launch().get()
        row(main.findViewById(R.id.playlist_list), "Mix").findViewById<View>(R.id.playlist_fix).performClick()
        // The fix runs off the main thread, and its status starts with Fixed once it is done.
        waitUntil("the fix") { statusOf(main).startsWith("Fixed") }

        // Worked through: One is kept once, Three is found in Sub, Missing has no file, Four is
        // archived, and Five is kept once. That leaves One, Three, Five and Six, which is 4
        // tracks.
        assertEquals("Fixed Mix: 4 tracks.", statusOf(main))
        val fixed = SongsRepository.get(app, "Mix")!!.tracks
        assertEquals(listOf(one.path to "One", three.path to "Three", five.path to "", six.path to ""), fixed.map { it.path to it.title })
        // The file is rewritten with absolute paths, and untagged tracks get the empty text
        // #EXTINF:-1,.
        assertEquals(
            listOf("#EXTM3U", "#EXTINF:-1,A - One", one.path, "#EXTINF:-1,C - Three", three.path, "#EXTINF:-1,", five.path, "#EXTINF:-1,", six.path),
            read("Mix.m3u").lines().filter { it.isNotEmpty() },
        )
    }

    @Test fun fixWithoutALibraryAsksForIt() {
        // Only the library is unset; the playlists folder stays chosen.
        prefs.edit().remove("library_tree_uri").apply()
        val main = launch().get()
        row(main.findViewById(R.id.playlist_list), "Road Trip").findViewById<View>(R.id.playlist_fix).performClick()
        waitUntil("the fix") { statusOf(main).startsWith("Fix failed") }
        assertEquals("Fix failed: Choose the music library in Settings first.", statusOf(main))
    }

    @Test fun openFileOffersAChooserWithTheFormatsType() {
        // Each format is paired with the MIME type the opened file must carry.
        for ((format, type) in listOf("m3u" to "audio/x-mpegurl", "zpl" to "application/xml")) {
            prefs.edit().putString("playlist_format", format).apply()
            // Saved after switching playlist_format, so Road Trip.<format> exists for the chooser
            // to point at.
            SongsRepository.save(app, SongPlaylist("Road Trip", mutableListOf(SongTrack(one.path, "One", "A"))))
            val main = launch().get()
            row(main.findViewById(R.id.playlist_list), "Road Trip").findViewById<View>(R.id.playlist_open).performClick()
            val chooser = nextStarted()!!
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            // The chooser carries the real VIEW intent in EXTRA_INTENT.
            val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(type, view.type)
            assertEquals(Uri.fromFile(File(playlists, "Road Trip.$format")), view.data)
        }
    }

    @Test fun deleteAPlaylistAfterTheDialog() {
        val main = launch().get()
        val list = main.findViewById<RecyclerView>(R.id.playlist_list)
        row(list, "Road Trip").findViewById<View>(R.id.playlist_delete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The list is updated asynchronously, so the row's removal is awaited before the file is
        // checked.
        waitUntil("the list") { "Road Trip" !in rowTitles(list) }
        assertFalse(File(playlists, "Road Trip.m3u").exists())
        assertNull(SongsRepository.get(app, "Road Trip"))
    }

    @Test fun protectedPlaylistsRefuseDeletion() {
        SongsRepository.save(app, SongPlaylist("Favorites", mutableListOf(SongTrack(one.path, "One", "A"))))
        val main = launch().get()
        // The row hides Delete, and the repository also refuses with an exception, leaving the
        // file in place.
        assertEquals(View.GONE, row(main.findViewById(R.id.playlist_list), "Favorites").findViewById<View>(R.id.playlist_delete).visibility)
        val refusal = runCatching { SongsRepository.deletePlaylist(app, "Favorites") }.exceptionOrNull()
        assertEquals("This playlist is protected.", refusal?.message)
        assertTrue(File(playlists, "Favorites.m3u").exists())
    }

    @Test fun eachFormatIsWrittenAndReadBack() {
        for (format in listOf("zpl", "m3u8", "m3u")) {
            prefs.edit().putString("playlist_format", format).apply()
            // The name holds & and :, so it exercises both XML escaping and file-name rules. The
            // duration 215000 comes out as 215 in EXTINF.
            SongsRepository.save(app, SongPlaylist("Rock & Roll: Hits", mutableListOf(SongTrack(one.path, "One", "A", duration = "215000"))))
            // The colon becomes an underscore in the file name.
            val text = read("Rock & Roll_ Hits.$format")
            if (format == "zpl") assertTrue(text.contains("<title>Rock &amp; Roll: Hits</title>"))
            else assertTrue(text.startsWith("#EXTM3U\r\n#EXTINF:215,A - One\r\n"))
            // zpl keeps the original name in its title element. The m3u forms take the name from
            // the file, so they read back with the underscore.
            val back = SongsRepository.get(app, if (format == "zpl") "Rock & Roll: Hits" else "Rock & Roll_ Hits")!!
            assertEquals(listOf(Triple(one.path, "One", "A")), back.tracks.map { Triple(it.path, it.title, it.artist) })
        }
    }
}
