/*
 * Function object that forwards each argument unchanged to the wrapped action.
 */
package com.zalroria.songsdav

class ForEachConcurrentAction(private val action: (Any?) -> Unit) : (Any?) -> Unit {
    override fun invoke(o: Any?) {
        action(o)
    }
}
