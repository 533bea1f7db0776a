/*
 * Fetches the allowlist for this view model's instance from the API with the given token.
 */
package com.obvifen.app

internal suspend fun SettingsViewModel.refreshAllAllowlist(token: String) =
  api.listAllowlist(token, instanceId)
