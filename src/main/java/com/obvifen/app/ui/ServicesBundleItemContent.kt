package com.obvifen.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.ui.res.StringResources_androidKt

import com.obvifen.app.R
import com.obvifen.app.SettingsUiState
import com.obvifen.app.SettingsViewModel
import com.obvifen.app.api.ServiceBundle

/**
 * Draws one service bundle row with a switch for the whole bundle and a service count.
 */
internal class ServicesBundleItemContent(
    private val items: List<ServiceBundle>,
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
            val bundle: ServiceBundle = items[index]
            composer.startReplaceGroup(-349886227)
            ComposerKt.sourceInformation(
                composer,
                "C*439@18943L77,442@19125L40,437@18853L312:SettingsScreen.kt#jhn87k"
            )
            // all() returns true on an empty list, so without this check an empty bundle would
            // show as on. For example, with services [a, b] and prefs {a=true}, b is missing, so
            // the bundle shows as off.
            val hasServices: Boolean = bundle.services.isNotEmpty()
            // A bundle is on only when it has services and every one of them is enabled.
            val allEnabled = hasServices && bundle.services.all { state.servicePrefs[it] == true }
            val displayName = bundle.displayName
            // The count is the number of services, so a bundle with three services shows 3.
            val countLabel = StringResources_androidKt.stringResource(
                R.string.settings_services_bundle_count,
                arrayOf<Any>(bundle.services.size),
                composer,
                0
            )
            // Every switch is disabled while the state reports busy.
            val enabled = !state.busy
            ComposerKt.sourceInformationMarkerStart(
                composer,
                -1535294534,
                "CC(remember):SettingsScreen.kt#9igjgp"
            )
            // The toggle is rebuilt only when the view model or the bundle instance changes by
            // identity.
            val invalid = composer.changedInstance(vm) or
                    composer.changedInstance(bundle)
            var remembered = composer.rememberedValue()
            if (invalid || remembered == Composer.Empty) {
                remembered = ServiceBundleToggle(vm, bundle)
                composer.updateRememberedValue(remembered)
            }

            @Suppress("UNCHECKED_CAST")
            val onToggle: (Boolean) -> Unit = remembered as (Boolean) -> Unit
            ComposerKt.sourceInformationMarkerEnd(composer)
            SwitchRow(displayName, countLabel, allEnabled, enabled, onToggle, composer, 0)
            composer.endReplaceGroup()
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
