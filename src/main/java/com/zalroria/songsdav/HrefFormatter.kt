/*
 * Emits an XML-escaped d:href element holding the URI's encoded path, else the raw input.
 */
package com.zalroria.songsdav

import android.net.Uri

object HrefFormatter : (String) -> CharSequence {
    override fun invoke(it: String): CharSequence {
        return "<d:href>${
            SongsRepository.xmlEscape(Uri.parse(it).encodedPath ?: it)
        }</d:href>"
    }
}
