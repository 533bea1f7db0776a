package com.obvifen.app.ui

/**
 * Returns null for every item, whatever its value, so no item gets its own key.
 */
internal object AccessItemDefaultKey  : (Any?) -> Any? {

    override fun invoke(item: Any?): Any? {
        return null
    }
}
