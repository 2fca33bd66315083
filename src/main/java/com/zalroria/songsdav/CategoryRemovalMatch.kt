/*
 * Matches a category against the removed name, ignoring letter case.
 */
package com.zalroria.songsdav

class CategoryRemovalMatch(private val removed: String) : (String) -> Boolean {
    override fun invoke(category: String): Boolean = category.equals(removed, true)
}
