package com.obvifen.app.ui

internal object AllowItemDefaultContentType :  (Any?) -> Any?
{

    /**
     * Returns null for every item, whatever its value, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
