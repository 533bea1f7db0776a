package com.obvifen.app

import com.obvifen.app.api.AllowRule
import com.obvifen.app.api.BlockRule
import com.obvifen.app.api.CategoryEntry
import com.obvifen.app.api.GeoRule
import com.obvifen.app.api.ImportReport
import com.obvifen.app.api.Instance
import com.obvifen.app.api.OverrideRule
import com.obvifen.app.api.PauseResponse
import com.obvifen.app.api.Schedule
import com.obvifen.app.api.ServiceBundle
import com.obvifen.app.api.ServiceEntry
import com.obvifen.app.api.WhitelistedIp

/**
 * Every field has a default, so SettingsUiState() is a complete idle state: no instance, nothing
 * loading or in flight, empty rule lists and preference maps, schedules in UTC, and no error,
 * report or export text. Being a data class, it is changed through copy(), and two states are
 * equal only when every field matches.
 */
data class SettingsUiState(
    val instance: Instance? = null,
    val loading: Boolean = false,
    val loadFailed: Boolean = false,

    val categories: List<CategoryEntry> = emptyList(),
    val categoryPrefs: Map<String, Boolean> = emptyMap(),

    val services: List<ServiceEntry> = emptyList(),
    val bundles: List<ServiceBundle> = emptyList(),
    val servicePrefs: Map<String, Boolean> = emptyMap(),

    val blocklist: List<BlockRule> = emptyList(),
    val allowlist: List<AllowRule> = emptyList(),
    val overrides: List<OverrideRule> = emptyList(),
    val geoRules: List<GeoRule> = emptyList(),
    val schedules: List<Schedule> = emptyList(),
    /** time zone the [schedules] are expressed in */
    val schedulesTz: String = "UTC",
    /** current pause, or null */
    val pause: PauseResponse? = null,
    val whitelistedIps: List<WhitelistedIp> = emptyList(),

    /** a mutation is in flight */
    val busy: Boolean = false,
    val actionError: String? = null,
    /** true when [actionError] is a transport failure, not a server rejection */
    val actionErrorNetwork: Boolean = false,
    /** the last write was refused because of the plan */
    val planGated: Boolean = false,
    val importReport: ImportReport? = null,
    /** exported settings text */
    val exportText: String? = null,
    val tokenRotated: Boolean = false,
    /** session token no longer valid */
    val sessionExpired: Boolean = false,
)
