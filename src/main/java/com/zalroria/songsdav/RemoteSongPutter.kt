/*
 * Uploads each given remote song through SongsRepository.putRemote with the fixed endpoint and
 * auth.
 */
package com.zalroria.songsdav

class RemoteSongPutter(private val endpoint: String, private val auth: String) :
    (SongsRepository.RemoteSong) -> Unit {
    override fun invoke(song: SongsRepository.RemoteSong) {
        SongsRepository.putRemote(endpoint, auth, song)
    }
}
