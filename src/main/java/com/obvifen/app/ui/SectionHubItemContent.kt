/*
 * Renders one row of a lazy list of settings sections, chosen by index from triples of section,
 * title string resource and optional summary. Each row is a ListItem made selectable with a button
 * role, followed by a divider. Clicking it passes the row's section to onOpen through a remembered
 * SectionHubOpenAction. SectionHubHeadline turns the title resource into text, and
 * SectionHubSupporting shows the summary.
 */
package com.obvifen.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role

internal class SectionHubItemContent(
    private val items: List<Triple<SettingsSection, Int, String?>>,
    private val onOpen: (SettingsSection) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // An index outside items throws IndexOutOfBoundsException.
        val (section, titleRes, summary) = items[index]
        // Supporting text is only shown when the section has a summary.
        val supporting: (@Composable () -> Unit)? =
            if (summary == null) null else { { SectionHubSupporting(summary) } }

        // The handler is keyed on onOpen and the section's ordinal, so it is rebuilt only when one
        // of them changes.
        val onClick: () -> Unit = remember(onOpen, section.ordinal) { SectionHubOpenAction(onOpen, section) }
        ListItem(
            headlineContent = { SectionHubHeadline(titleRes) },
            modifier = Modifier.selectable(
                selected = false,
                role = Role.Button,
                onClick = onClick
            ),
            supportingContent = supporting,
        )
        HorizontalDivider()
    }
}

/** The section's title. */
@Composable
internal fun SectionHubHeadline(titleRes: Int) = Text(stringResource(titleRes))

/** The section's summary line. */
@Composable
internal fun SectionHubSupporting(summary: String) = Text(summary)

/** Opens [section]. */
internal class SectionHubOpenAction(
    private val onOpen: (SettingsSection) -> Unit,
    private val section: SettingsSection,
) : () -> Unit {
    override fun invoke() = onOpen(section)
}
