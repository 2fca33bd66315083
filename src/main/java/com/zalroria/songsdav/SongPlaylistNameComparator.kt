/*
 * Sorts playlists by name, case-insensitively via root-locale lowercasing, independent of device
 * locale.
 */
package com.zalroria.songsdav

import java.util.Locale

class SongPlaylistNameComparator : Comparator<SongPlaylist> {
    override fun compare(p: SongPlaylist, q: SongPlaylist): Int {
        return compareValues(p.name.lowercase(Locale.ROOT), q.name.lowercase(Locale.ROOT))
    }
}
