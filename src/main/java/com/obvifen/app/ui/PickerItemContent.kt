package com.obvifen.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.obvifen.app.api.Instance

/** Row for a picker list item; tapping it passes the instance to [onChoose]. */
class PickerItemContent(
    private val items: List<Instance>,
    private val onChoose: (Instance) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val instance = items[index]
        // The tap passes the instance read here rather than looking items up by index again.
        InstanceRow(instance) { onChoose(instance) }
    }
}
