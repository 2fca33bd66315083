/*
 * Shows playlists as rows, each with a title, a track count and up to three image buttons whose
 * taps are handed to callbacks supplied by the caller. submitItems replaces the whole backing list
 * and redraws every row, and onBindViewHolder reads from that list, so rows always reflect the
 * latest snapshot submitted. Holder finds a row's views once when the row is inflated, so binding
 * does not look them up again.
 */
package com.zalroria.songsdav

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.recyclerview.widget.RecyclerView

class PlaylistAdapter(
    private val activity: MainActivity,
    private val onOpen: (SongPlaylist) -> Unit,
    private val onFix: (SongPlaylist, AppCompatImageButton) -> Unit,
    private val onOpenFile: (SongPlaylist) -> Unit,
    private val onDelete: (SongPlaylist) -> Unit
) : RecyclerView.Adapter<PlaylistAdapter.Holder>() {

    /**
     * Holds its own copy of the submitted entries, so later changes to the caller's list do not
     * reach the rows until submitItems is called again.
     */
    private val items = mutableListOf<SongPlaylist>()

    fun submitItems(playlists: List<SongPlaylist>) {
        items.clear()
        items.addAll(playlists)
        // Rebinds every visible row rather than only the changed ones, so rows do not animate.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_playlist, parent, false)
        return Holder(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val playlist = items[position]
        // The name check ignores case, so "collected" or "COLLECTED" are treated the same way.
        val isCollected = playlist.name.equals("Collected", true)
        holder.title.text = playlist.name
        holder.count.text = activity.getString(R.string.track_count, playlist.tracks.size)
        holder.itemView.setOnClickListener { onOpen(playlist) }
        holder.fix.apply {
            // Visibility is set on every bind, in both directions, because a recycled holder keeps
            // whatever state its previous playlist left on it.
            visibility = if (isCollected) View.GONE else View.VISIBLE
            contentDescription = activity.getString(R.string.fix_playlist)
            // The tapped button is passed along with the playlist, so the callback receives the
            // view as well.
            setOnClickListener { onFix(playlist, this) }
        }
        holder.open.apply {
            visibility = if (isCollected) View.GONE else View.VISIBLE
            contentDescription = activity.getString(R.string.open_playlist)
            setOnClickListener { onOpenFile(playlist) }
        }
        holder.delete.apply {
            // Collected, Archived and Favorites, in any case, hide the delete button, so those
            // rows offer no delete action.
            val isProtected = isCollected ||
                playlist.name.equals("Archived", true) ||
                playlist.name.equals("Favorites", true)
            visibility = if (isProtected) View.GONE else View.VISIBLE
            contentDescription = activity.getString(R.string.delete_song)
            setOnClickListener { onDelete(playlist) }
        }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.playlist_title)
        val count: TextView = view.findViewById(R.id.playlist_count)
        val fix: AppCompatImageButton = view.findViewById(R.id.playlist_fix)
        val delete: AppCompatImageButton = view.findViewById(R.id.playlist_delete)
        val open: AppCompatImageButton = view.findViewById(R.id.playlist_open)
    }
}
