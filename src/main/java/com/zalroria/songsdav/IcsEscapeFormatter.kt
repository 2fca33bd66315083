/*
 * Function-object adapter exposing SongsRepository.icsEscape as a string formatter.
 */
package com.zalroria.songsdav

object IcsEscapeFormatter : (String) -> CharSequence {
    override fun invoke(it: String): CharSequence = SongsRepository.icsEscape(it)
}
