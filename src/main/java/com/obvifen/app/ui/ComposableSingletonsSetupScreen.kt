/*
 * Keeps composable lambdas in a singleton object, so each is created once and every read returns
 * the same instance across recompositions. Each one only renders a localized string, fetched
 * through stringResource when composed, either as text or as an icon's content description.
 */
package com.obvifen.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.obvifen.app.R

/**
 * Static slot content for [SetupScreen] — identity-stable lambdas.
 */
object ComposableSingletonsSetupScreen {

    val setupTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.setup_title))
    }

    /**
     * The second argument is the content description, so accessibility services announce the
     * setup_back string for this icon.
     */
    val setupBackIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.setup_back))
    }

    val setupRefreshIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Refresh, stringResource(R.string.setup_refresh))
    }

    val setupLogoutText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.setup_logout))
    }

    val setupCopyText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.setup_copy))
    }

    val setupOpenPrivateDnsText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.setup_open_private_dns))
    }

    val setupChooseOtherText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.setup_choose_other))
    }

    /**
     * Renders the same setup_choose_other string as setupChooseOtherText but is a separate
     * instance, so the two are not equal by reference.
     */
    val setupChooseOtherButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.setup_choose_other))
    }
}
