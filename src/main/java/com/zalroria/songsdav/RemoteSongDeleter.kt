/*
 * Deletes each given remote song's uri through SongsRepository.deleteRemote, using the fixed
 * endpoint and auth.
 */
package com.zalroria.songsdav

class RemoteSongDeleter(private val endpoint: String, private val auth: String) :
    (SongsRepository.RemoteSong) -> Unit {
    override fun invoke(it: SongsRepository.RemoteSong) {
        SongsRepository.deleteRemote(endpoint, auth, it.uri)
    }
}
