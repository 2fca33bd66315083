/*
 * Mutable track identified by path, with optional text metadata defaulting to empty.
 */
package com.zalroria.songsdav

data class SongTrack(
    var path: String,
    var title: String = "",
    var artist: String = "",
    var album: String = "",
    var duration: String = ""
)
