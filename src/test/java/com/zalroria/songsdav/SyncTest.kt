package com.zalroria.songsdav

import android.util.Base64
import androidx.appcompat.widget.Toolbar
import java.io.File
import java.net.URLEncoder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import stubs.DavServer

class SyncTest : AppTest() {
    val server = DavServer("me@example.com", "secret")

    @Before fun signedIn() {
        chooseFolders()
        prefs.edit().putString("dav_url", server.url).putString("dav_email", "me@example.com").putString("dav_password", "secret").apply()
    }

    @After fun stop() = server.close()

    private fun syncFromMain(): String {
        val main = launch().get()
        main.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.nav_sync, 0)
        waitUntil("the sync") { statusOf(main).startsWith("Sync ") && statusOf(main) != main.getString(R.string.syncing) }
        return statusOf(main)
    }

    @Test fun syncRoundTripsPlaylistsWithTheServer() {
        val one = song("One.mp3")
        val two = song("Two.mp3")
        val three = song("Three.mp3")
        playlistFile("Road Trip.m3u", "#EXTM3U", "#EXTINF:-1,A - One", one.path, "#EXTINF:-1,B - Two", two.path)
        playlistFile("Chill.m3u", "#EXTM3U", "#EXTINF:-1,A - One", one.path)
        playlistFile("Gone.m3u", "#EXTM3U", "#EXTINF:-1,E - Old", song("Old.mp3").path)
        server.store("Three.mp3", "Three", "C", listOf("Server Mix"))
        server.store("Old.mp3", "Old", "E", listOf("Gone"))
        server.store("Four.mp3", "Four", "D", listOf("Collected"))
        launch()
        SongsRepository.deletePlaylist(app, "Gone")
        SongsRepository.deleteCollectedTrack(app, SongTrack("Four.mp3", "Four", "D"))

        assertEquals("Sync complete. 3 playlists processed.", syncFromMain())
        assertEquals(
            mapOf("One.mp3" to setOf("Chill", "Road Trip"), "Two.mp3" to setOf("Road Trip"), "Three.mp3" to setOf("Server Mix")),
            server.categories(),
        )
        assertTrue(File(playlists, "Server Mix.m3u").readText().contains(three.path))
        assertFalse(File(playlists, "Gone.m3u").exists())

        // The tombstones were spent: a second sync keeps the server as it is.
        assertEquals("Sync complete. 3 playlists processed.", syncFromMain())
        assertEquals(3, server.categories().size)
    }

    @Test fun aSyncEndingAfterTheScreenIsDestroyedDoesNotCrash() {
        val controller = launch()
        val main = controller.get()
        main.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.nav_sync, 0)
        controller.pause().stop().destroy()
        waitUntil("the sync") { statusOf(main) == "Sync complete. 0 playlists processed." }
    }

    @Test fun withoutReportTheSongsAreFetchedOneByOne() {
        server.report = false
        val three = song("Three.mp3")
        server.store("Three.mp3", "Three", "C", listOf("Server Mix"))
        assertEquals("Sync complete. 1 playlists processed.", syncFromMain())
        assertTrue(File(playlists, "Server Mix.m3u").readText().contains(three.path))
    }

    @Test fun syncWithoutCredentialsAsksToSignIn() {
        prefs.edit().remove("dav_password").apply()
        assertEquals("Sync failed: Sign in and create or set a password in your profile before syncing VSONGS.", syncFromMain())
    }

    @Test fun aRefusingServerFailsTheSync() {
        prefs.edit().putString("dav_password", "wrong").apply()
        val status = syncFromMain()
        assertTrue(status, status.startsWith("Sync failed: VSONGS PROPFIND ${server.url} returned HTTP 401"))
    }

    @Test fun functionObjectsDoWhatSongsRepositoryDoes() {
        val auth = "Basic " + Base64.encodeToString("${URLEncoder.encode("me@example.com", "UTF-8")}:secret".toByteArray(), Base64.NO_WRAP)
        val song = SongsRepository.RemoteSong("Rock, Roll.mp3", "Rock; Roll", "A", uid = "Rock, Roll.mp3").apply { categories += listOf("Mix, One", "Two") }
        RemoteSongPutter(server.url, auth)(song)
        val uri = server.url + URLEncoder.encode(song.uid, "UTF-8") + ".ics"
        val fetched = RemoteSongFetcher(auth, server.url)(uri)!!
        assertEquals(listOf("Rock, Roll.mp3", "Rock; Roll", "A", uri), listOf(fetched.uid, fetched.title, fetched.artist, fetched.uri))
        assertEquals(setOf("Mix, One", "Two"), fetched.categories)
        RemoteSongDeleter(server.url, auth)(fetched)
        assertNull(RemoteSongFetcher(auth, server.url)(uri))

        val track = SongTrack("Music/A/One.mp3", "One", "A")
        val moved = SongTrack("/storage/A/One.mp3")
        val other = SongTrack("Music/B/One.mp3")
        for (match in listOf(ArchiveTrackMatch(track), FavoriteTrackMatch(track), DeleteCollectedTrackMatch(track))) {
            assertEquals(listOf(true, false), listOf(match(moved), match(other)))
        }
        assertEquals(listOf(true, false), listOf(CategoryRemovalMatch("Mix")("MIX"), RemovalSecondMatch("x.mp3" to "Mix")("x.mp3")))
        assertEquals("<d:href>/dav/a%20b.ics</d:href>", HrefFormatter("http://host/dav/a%20b.ics"))
        assertEquals(SongsRepository.icsEscape("a,b;c\nd"), IcsEscapeFormatter("a,b;c\nd"))
        assertEquals("a\\,b\\;c\\nd", IcsEscapeFormatter("a,b;c\nd"))
        assertEquals(listOf("a", "B", "c"), listOf(SongPlaylist("c"), SongPlaylist("B"), SongPlaylist("a")).sortedWith(SongPlaylistNameComparator()).map { it.name })
        val seen = mutableListOf<Any?>()
        ForEachConcurrentAction { seen += it }(1)
        assertEquals(listOf<Any?>(1), seen)
        assertEquals(listOf(20_000, 30_000), SongsHttpClientFactory().let { listOf(it.connectTimeoutMillis, it.readTimeoutMillis) })
    }
}
