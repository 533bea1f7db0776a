package com.obvifen.app

import com.obvifen.app.api.QueryLogRow
import com.obvifen.app.api.StatsOverview

/**
 * Whole-screen state for the Stats tab: the overview section and the paged
 * query log, plus the session-expiry flag.
 */
data class StatsUiState(
    val window: String = "24h",
    val instanceId: Long? = null,
    val overview: StatsOverview? = null,
    val overviewLoading: Boolean = false,
    val overviewError: Boolean = false,
    val logAction: String = "all",
    val logSearch: String = "",
    val logRows: List<QueryLogRow> = emptyList(),
    val logTotal: Long = 0,
    val logPage: Int = 0,
    val logLoading: Boolean = false,
    val logError: Boolean = false,
    val sessionExpired: Boolean = false,
) {
    /** True while more rows remain to page in, up to [LOG_ROW_CAP]. */
    val logHasMore: Boolean
        get() = logRows.size.toLong() < logTotal &&
            logRows.size < LOG_ROW_CAP

    /**
     * The cap stops paging even when the server reports more, e.g. logTotal 25,000 makes
     * logHasMore false once 10,000 rows are loaded.
     */
    companion object {
        /** Maximum number of query-log rows paged in. */
        const val LOG_ROW_CAP = 10_000
    }
}
