/*
 * Checks MainActivity's first load. With folders chosen, rows are sorted by name with Collected
 * after the playlists from files, and the status counts every row. Without folders the status
 * shows the choose-folders hint.
 */
package com.zalroria.songsdav

import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test

class MainActivityTest : AppTest() {
    @Test fun startListsThePlaylistsWithCollectedLast() {
        chooseFolders()
        playlistFile("Road Trip.m3u", "#EXTM3U", "#EXTINF:-1,A - One", "/music/one.mp3")
        playlistFile("Chill.m3u", "#EXTM3U")
        val activity = launch().get()
        assertEquals(listOf("Chill", "Road Trip", "Collected"), rowTitles(activity.findViewById<RecyclerView>(R.id.playlist_list)))
        // Three rows: the two written files plus Collected, which this test never wrote.
        assertEquals("3 playlists", statusOf(activity))
    }

    @Test fun startWithoutFoldersShowsTheHint() {
        val activity = launch().get()
        assertEquals(activity.getString(R.string.choose_folders_hint), statusOf(activity))
    }
}
