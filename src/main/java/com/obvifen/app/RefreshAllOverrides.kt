/*
 * Fetches the overrides for this view model's instance from the API with the given token.
 */
package com.obvifen.app

internal suspend fun SettingsViewModel.refreshAllOverrides(token: String) =
  api.listOverrides(token, instanceId)
