/*
 * Matches strings equal to the pair's second element, ignoring case.
 */
package com.zalroria.songsdav

class RemovalSecondMatch(private val removal: Pair<String, String>) : (String) -> Boolean {
    override fun invoke(it: String): Boolean = it.equals(removal.second, true)
}
