package com.obvifen.app.ui

import com.obvifen.app.api.Instance

/** Content type of the picker item at a list index. */
class PickerItemContentType(
    private val contentType: (Instance) -> Any?,
    private val items: List<Instance>,
) : (Int) -> Any? {
    /**
     * Index must lie within items; equal types let rows reuse compositions.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
