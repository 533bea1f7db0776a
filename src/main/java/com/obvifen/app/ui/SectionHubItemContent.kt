package com.obvifen.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.DividerKt
import androidx.compose.material3.ListItemKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.ComposableLambdaKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role

/**
 * Draws one settings section row: a headline, an optional summary and a divider below it.
 */
internal class SectionHubItemContent(
    private val items: List<Triple<SettingsSection, Int, String?>>,
    private val onOpen: (SettingsSection) -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        ComposerKt.sourceInformation(composer, "C178@8826L22:LazyDsl.kt#428nma")
        var dirty = changed
        // The scope's change state is unknown, so the composer is asked. 4 means changed and 2
        // means unchanged.
        if ((changed and 6) == 0) {
            dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        }
        if ((changed and 48) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The body is skipped only when the masked flags equal 146, meaning scope and index both
        // count as unchanged.
        if (composer.shouldExecute((dirty and 147) != 146, dirty and 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            // Throws if index is outside items.
            val entry = items[index]
            composer.startReplaceGroup(1420821017)
            ComposerKt.sourceInformation(
                composer,
                "C*242@10076L15,240@9847L31,239@9803L303,244@10119L19:SettingsScreen.kt#jhn87k"
            )
            val (section, titleRes, summary) = entry
            // Supporting text is only shown when the section has a summary.
            val supporting: ComposableLambda?
            if (summary == null) {
                // Each branch opens its own group key, so slots stay aligned when a summary
                // appears or disappears.
                composer.startReplaceGroup(1420933638)
                composer.endReplaceGroup()
                supporting = null
            } else {
                composer.startReplaceGroup(1420933639)
                ComposerKt.sourceInformation(composer, "*241@9931L56")
                supporting = ComposableLambdaKt.rememberComposableLambda(
                    -943326955,
                    true,
                    SectionHubSupporting(summary),
                    composer,
                    54
                )
                composer.endReplaceGroup()
            }

            val modifier: Modifier = Modifier
            val role: Role = Role.Button
            ComposerKt.sourceInformationMarkerStart(
                composer,
                -2032368630,
                "CC(remember):SettingsScreen.kt#9igjgp"
            )
            // The click action is rebuilt only when onOpen or the section's ordinal changes.
            // Otherwise the remembered instance is reused.
            val invalid = composer.changed(onOpen) or composer.changed(section.ordinal)
            var remembered = composer.rememberedValue()
            // Composer.Empty marks a slot that holds no remembered value yet, as on first
            // composition.
            if (invalid || remembered == Composer.Empty) {
                remembered = SectionHubOpenAction(onOpen, section)
                composer.updateRememberedValue(remembered)
            }

            @Suppress("UNCHECKED_CAST")
            val onClick: () -> Unit = remembered as () -> Unit
            ComposerKt.sourceInformationMarkerEnd(composer)
            // selected is always false, so the row acts as a button and never shows a selected
            // state.
            val selectableModifier = modifier.selectable(
                selected = false,
                role = role,
                onClick = onClick
            )
            ListItemKt.ListItem_HXNGIdc(
                ComposableLambdaKt.rememberComposableLambda(
                    -307520739,
                    true,
                    SectionHubHeadline(titleRes),
                    composer,
                    54
                ),
                selectableModifier,
                null,
                supporting,
                null,
                null,
                null,
                0.0F,
                0.0F,
                composer,
                6,
                500
            )
            // A divider follows every row, including the last.
            DividerKt.HorizontalDivider_9IZ8Weo(
                null,
                0.0F,
                0L,
                composer,
                0,
                7
            )
            // Closes the group opened before the entry was read. The start and end calls must stay
            // paired.
            composer.endReplaceGroup()
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
