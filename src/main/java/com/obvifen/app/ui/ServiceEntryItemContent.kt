package com.obvifen.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt

import com.obvifen.app.SettingsUiState
import com.obvifen.app.SettingsViewModel
import com.obvifen.app.api.ServiceEntry

/**
 * Draws one service row whose switch mirrors that service's saved preference.
 */
internal class ServiceEntryItemContent(
    private val items: List<ServiceEntry>,
    private val state: SettingsUiState,
    private val vm: SettingsViewModel,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        ComposerKt.sourceInformation(composer, "C178@8826L22:LazyDsl.kt#428nma")
        var dirty = changed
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
            val svc: ServiceEntry = items[index]
            composer.startReplaceGroup(-782774126)
            ComposerKt.sourceInformation(
                composer,
                "C*460@19921L31,455@19699L253:SettingsScreen.kt#jhn87k"
            )
            val displayName = svc.displayName
            // A service that is missing from servicePrefs, or maps to false, shows as off.
            val checked = state.servicePrefs.get(svc.code) == true
            val enabled = !state.busy
            ComposerKt.sourceInformationMarkerStart(
                composer,
                -717980557,
                "CC(remember):SettingsScreen.kt#9igjgp"
            )
            // svc is compared by equality, so an equal new instance keeps the old toggle.
            val invalid = composer.changedInstance(vm) or composer.changed(svc)
            var remembered = composer.rememberedValue()
            if (invalid || remembered == Composer.Empty) {
                remembered = ServiceToggle(vm, svc)
                composer.updateRememberedValue(remembered)
            }

            @Suppress("UNCHECKED_CAST")
            val onToggle: (Boolean) -> Unit = remembered as (Boolean) -> Unit
            ComposerKt.sourceInformationMarkerEnd(composer)
            // Service rows pass null for the second line, so no subtitle is shown.
            SwitchRow(displayName, null, checked, enabled, onToggle, composer, 48)
            composer.endReplaceGroup()
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
