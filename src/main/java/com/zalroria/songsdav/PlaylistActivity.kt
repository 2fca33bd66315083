/*
 * Shows the tracks of one playlist, named by an intent extra and read from SongsRepository. The
 * adapter receives callbacks for favoriting, archiving, copying, web search and deletion. The
 * callbacks that change the repository then call refresh, which reads the playlist again and
 * passes the tracks to the adapter. Copy and search stay inside the activity and do not reload the
 * list.
 */
package com.zalroria.songsdav

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class PlaylistActivity : AppCompatActivity() {
  private lateinit var trackAdapter: SongTrackAdapter
  private lateinit var list: RecyclerView
  private lateinit var status: TextView
  private lateinit var name: String

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_playlist)
    // A missing extra gives an empty name, which is then used as the lookup key unchanged.
    name = intent.getStringExtra(EXTRA_NAME).orEmpty()

    val toolbar = findViewById<Toolbar>(R.id.playlist_toolbar)
    toolbar.title = name
    setSupportActionBar(toolbar)
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    toolbar.setNavigationOnClickListener { finish() }

    list = findViewById(R.id.song_list)
    status = findViewById(R.id.playlist_status)
    list.layoutManager = LinearLayoutManager(this)
    // The lambdas are passed in this order: favorite, archive, copy, search, delete. Each one that
    // changes data calls refresh afterward.
    trackAdapter = SongTrackAdapter(
      this,
      name,
      {
        SongsRepository.favorite(this, it)
        refresh()
      },
      {
        SongsRepository.archive(this, name, it)
        refresh()
      },
      ::copyTrack,
      ::searchTrack,
      {
        SongsRepository.deleteCollectedTrack(this, it)
        refresh()
      },
    )
    list.adapter = trackAdapter
    refresh()
  }

  private fun refresh() {
    val current = SongsRepository.get(this, name)
    // If the playlist does not exist, both lists are cleared so stale rows do not stay on screen.
    if (current == null) {
      status.text = getString(R.string.playlist_not_found)
      trackAdapter.submitItems(emptyList(), emptyList())
      return
    }
    // The tracks of the playlist named "Favorites" are passed alongside, or an empty list if that
    // playlist does not exist.
    val favorites = SongsRepository.get(this, "Favorites")?.tracks.orEmpty()
    status.text = getString(R.string.track_count, current.tracks.size)
    trackAdapter.submitItems(current.tracks, favorites)
  }

  private fun copyTrack(track: SongTrack) {
    // Blank parts are skipped: artist "A" and title "B" give "A - B", and a blank artist gives
    // just the title.
    val text = listOf(track.artist, track.title).filter { it.isNotBlank() }.joinToString(" - ")
    val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("Song", text))
    status.text = getString(R.string.copied)
  }

  private fun searchTrack(track: SongTrack) {
    // Blank parts are not skipped here, so a blank artist still leaves the " - " separator in the
    // query.
    val query = Uri.encode("${track.artist} - ${track.title}")
    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/search?q=$query")))
  }

  companion object {
    const val EXTRA_NAME = "playlist_name"
  }
}
