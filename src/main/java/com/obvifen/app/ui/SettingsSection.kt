package com.obvifen.app.ui

/** Sections of the in-app settings screen. */
enum class SettingsSection { PAUSE, GENERAL, CATEGORIES, SERVICES, BLOCKLIST, ALLOWLIST, OVERRIDES, GEO, SCHEDULES, ACCESS, TOKEN }
