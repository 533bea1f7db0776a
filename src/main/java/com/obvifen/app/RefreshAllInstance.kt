/*
 * Fetches the record for this view model's instance from the API with the given token.
 */
package com.obvifen.app

internal suspend fun SettingsViewModel.refreshAllInstance(token: String) =
  api.getInstance(token, instanceId)
