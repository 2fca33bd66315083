/*
 * Mutable playlist: a name, its tracks, and a virtual flag.
 */
package com.zalroria.songsdav

data class SongPlaylist(
    var name: String,
    var tracks: MutableList<SongTrack> = mutableListOf(),
    var virtual: Boolean = false
)
