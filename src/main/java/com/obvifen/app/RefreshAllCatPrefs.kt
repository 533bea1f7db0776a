/*
 * Fetches the categories for this view model's instance from the API with the given token.
 */
package com.obvifen.app

internal suspend fun SettingsViewModel.refreshAllCatPrefs(token: String) =
  api.instanceCategories(token, instanceId)
