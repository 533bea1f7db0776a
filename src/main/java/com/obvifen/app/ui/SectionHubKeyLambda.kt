/*
 * Maps a list index to the key function's result for that section.
 */
package com.obvifen.app.ui

internal class SectionHubKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
