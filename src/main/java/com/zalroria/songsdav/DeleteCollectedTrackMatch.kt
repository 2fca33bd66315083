/*
 * Matches tracks that SongsRepository.sameTrack pairs with the captured track.
 */
package com.zalroria.songsdav

class DeleteCollectedTrackMatch(private val track: SongTrack) : (SongTrack) -> Boolean {
    override fun invoke(it: SongTrack): Boolean = with(SongsRepository) { it.sameTrack(track) }
}
