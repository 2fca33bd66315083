/*
 * Fetches one VTODO by GET and parses it into a RemoteSong tagged with the uri it came from, or
 * returns null on a non-2xx status or an unparseable body, logging the latter.
 */
package com.zalroria.songsdav

import android.net.Uri

class RemoteSongFetcher(private val auth: String, private val endpoint: String) :
    (String) -> SongsRepository.RemoteSong? {
    override fun invoke(uri: String): SongsRepository.RemoteSong? {
        val response = SongsRepository.request(uri, auth, "GET", null, allowFailure = true)
        if (response.first !in 200..299) return null
        return SongsRepository.parseIcs(response.second, endpoint).also {
            if (it != null) {
                it.uri = uri
            } else {
                SongsRepository.syncLog("GET fallback returned an unparseable VTODO: ${Uri.parse(uri).lastPathSegment}")
            }
        }
    }
}
