/*
 * Shows a playlist's tracks in a RecyclerView, each row with a title, an artist and a strip of
 * icon buttons whose set depends on the playlist name. submitItems replaces both the track list
 * and the favorites used for the heart icon, then redraws every row. Each button only calls one of
 * the constructor callbacks with its track, so the adapter changes no data itself.
 */
package com.zalroria.songsdav

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton
import androidx.recyclerview.widget.RecyclerView

class SongTrackAdapter(
    private val activity: PlaylistActivity,
    private val playlistName: String,
    private val onFavorite: (SongTrack) -> Unit,
    private val onArchive: (SongTrack) -> Unit,
    private val onCopy: (SongTrack) -> Unit,
    private val onSearch: (SongTrack) -> Unit,
    private val onDelete: (SongTrack) -> Unit,
) : RecyclerView.Adapter<SongTrackAdapter.Holder>() {
    /**
     * Owned copy of the displayed items, refilled by submitItems, so later changes to the caller's
     * list don't show until resubmitted.
     */
    private val tracks = ArrayList<SongTrack>()
    private var favorites: List<SongTrack> = emptyList()

    fun submitItems(items: List<SongTrack>, favoriteItems: List<SongTrack>) {
        tracks.clear()
        tracks.addAll(items)
        favorites = favoriteItems
        // Redraws every row, which also refreshes favorite icons whose state lives in favorites
        // rather than in tracks.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(LayoutInflater.from(parent.context).inflate(R.layout.row_song, parent, false))
    }

    override fun getItemCount(): Int = tracks.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val track = tracks[position]
        // Blank titles fall back to the file name, stripping both slash kinds: "a/b\c.mp3" gives
        // "c.mp3".
        holder.title.text =
            track.title.ifBlank { track.path.substringAfterLast('/').substringAfterLast('\\') }
        holder.artist.text = track.artist
        // Required because recycled holders still carry the previous track's buttons.
        holder.actions.removeAllViews()
        // The Collected playlist gets copy, search and delete, with no favorite or archive button.
        if (playlistName.equals("Collected", ignoreCase = true)) {
            addIconAction(holder, R.drawable.outline_content_copy, R.string.copy_song) { onCopy(track) }
            addIconAction(holder, R.drawable.outline_feature_search, R.string.search_song) { onSearch(track) }
            addIconAction(
                holder,
                R.drawable.outline_delete,
                R.string.delete_song
            ) { onDelete(track) }
        } else {
            // In the Favorites playlist every row is shown as favorited without checking the list.
            val favoritesPlaylist = playlistName.equals("Favorites", ignoreCase = true)
            // Archived rows get no favorite button.
            if (!playlistName.equals("Archived", ignoreCase = true)) {
                // A track counts as favorite if its path matches, or both title and artist match
                val favorite =
                    favoritesPlaylist || favorites.any {
                        it.path.equals(
                            track.path,
                            ignoreCase = true
                        ) || (it.title.equals(
                            track.title,
                            ignoreCase = true
                        ) && it.artist.equals(track.artist, ignoreCase = true))
                    }
                // The icon and its spoken label flip together, so accessibility matches the visual
                // state.
                addIconAction(
                    holder,
                    if (favorite) R.drawable.ic_favorite else R.drawable.ic_favorite_border,
                    if (favorite) R.string.unfavorite else R.string.favorite
                ) { onFavorite(track) }
            }
            // Archived rows also get no archive button, leaving only copy and search.
            if (!playlistName.equals("Archived", ignoreCase = true)) {
                addIconAction(
                    holder,
                    R.drawable.outline_archive,
                    R.string.archive_song
                ) { onArchive(track) }
            }
            addIconAction(holder, R.drawable.outline_content_copy, R.string.copy_song) { onCopy(track) }
            addIconAction(holder, R.drawable.outline_feature_search, R.string.search_song) { onSearch(track) }
        }
    }

    /**
     * Creates one transparent image button labelled from the string resource and appends it to the
     * row; button order follows call order.
     */
    private fun addIconAction(
        holder: Holder,
        icon: Int,
        label: Int,
        callback: () -> Unit,
    ) {
        val button = AppCompatImageButton(activity)
        button.setImageResource(icon)
        button.contentDescription = activity.getString(label)
        // Converts 12 dp of padding to pixels; at density 2.0 this is 24 px.
        val padding = (12 * button.resources.displayMetrics.density).toInt()
        button.setPadding(padding, padding, padding, padding)
        button.setBackgroundColor(Color.TRANSPARENT)
        button.setOnClickListener { callback() }

        val iconPadding = (4 * activity.resources.displayMetrics.density + 0.5f).toInt()
        // Adding 0.5 before truncation rounds to nearest: 48 dp at density 1.33 is 63.84, giving
        // 64 px rather than 63.
        val iconSize = (48 * activity.resources.displayMetrics.density + 0.5f).toInt()
        holder.actions.addView(
            button,
            LinearLayout.LayoutParams(iconSize, iconSize).apply {
                setMargins(iconPadding, iconPadding, iconPadding, iconPadding)
            })
    }

    /**
     * Caches the row's views so binding avoids repeated lookups; actions is the container the
     * buttons go into.
     */
    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.song_title)
        val artist: TextView = view.findViewById(R.id.song_artist)
        val actions: LinearLayout = view.findViewById(R.id.song_actions)
    }
}
