package com.obvifen.app.ui

/**
 * Returns null for every item, whatever its value, so all items share one content type.
 */
internal object AccessItemDefaultContentType  : (Any?) -> Any? {

    override fun invoke(item: Any?): Any? {
        return null
    }
}
