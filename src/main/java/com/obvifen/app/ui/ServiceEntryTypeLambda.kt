/*
 * Maps a list index to the content type computed for that service.
 */
package com.obvifen.app.ui

internal class ServiceEntryTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
