package com.obvifen.app.ui

import com.obvifen.app.api.Instance

/** Key of the picker item at a list index. */
class PickerItemKey(
    private val key: (Instance) -> Any,
    private val items: List<Instance>,
) : (Int) -> Any {
    /**
     * Index must lie within items; lazy-list keys must be unique per item.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
