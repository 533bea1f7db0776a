/*
 * Fetches the category catalog with only the token; no instance id is passed.
 */
package com.obvifen.app

internal suspend fun SettingsViewModel.refreshAllCatalog(token: String) =
  api.categoryCatalog(token)
