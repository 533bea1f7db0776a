package com.obvifen.app.ui

/** Default content type for a picker list item: none. */
object PickerItemDefaultContentType : (Any?) -> Any? {
    /**
     * Null for every item, so all rows share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
