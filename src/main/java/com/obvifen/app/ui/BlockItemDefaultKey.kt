package com.obvifen.app.ui

internal object BlockItemDefaultKey :  (Any?) -> Any?
{

    /**
     * Returns null for every item, whatever its value, so no item gets its own key.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
