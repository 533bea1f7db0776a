package com.obvifen.app.ui

/**
 * Returns null for every item, so all items get the same value.
 */
internal object ServiceEntryNoKey : (Any?) -> Any? {
    override fun invoke(p0: Any?): Any? = null
}
