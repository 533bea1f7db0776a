@file:JvmName("StatsViewModelKt")

package com.obvifen.app

// Time windows selectable on the stats screen.
val STATS_WINDOWS = listOf("24h", "7d", "30d", "90d", "365d")
