package com.obvifen.app.ui

import java.util.Locale

/** Pure display formatting for settings + stats. */
object SettingsFormat {

    private val DAY_LABELS = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")

    /**
     * Locale.ROOT keeps ASCII digits and a dot decimal separator whatever the device locale.
     */
    private fun fmt(spec: String, vararg args: Any) =
        String.format(Locale.ROOT, spec, *args)

    /** Bitmask (bit0=Mon..bit6=Sun) -> label. */
    fun days(mask: Int): String {
        // Bits above bit 6 are ignored, and a mask of 0 gives an empty string.
        if (mask and 0x7F == 0x7F) return "Every day"
        return DAY_LABELS.mapIndexedNotNull { i, d ->
            if (mask and (1 shl i) != 0) d else null
        }.joinToString(", ")
    }

    /** Minutes-of-day -> "HH:mm". */
    fun hhmm(minutes: Int) = fmt("%02d:%02d", minutes / 60, minutes % 60)

    /** "HH:mm" -> minutes, null on invalid; "24:00" only when [allowEndOfDay]. */
    fun parseHhmm(text: String, allowEndOfDay: Boolean = false): Int? {
        val m = Regex("^(\\d{1,2}):(\\d{2})$").find(text.trim()) ?: return null
        val h = m.groupValues[1].toInt()
        val mi = m.groupValues[2].toInt()
        if (mi > 59) return null
        val total = h * 60 + mi
        // "7:05" gives 425. "24:00" gives 1440 only with allowEndOfDay, and "24:30" is always
        // rejected.
        return if (total <= (if (allowEndOfDay) 24 * 60 else 24 * 60 - 1) && h <= 24 && !(h == 24 && mi != 0)) total else null
    }

    fun mode(m: String) = when (m) {
        "block_during" -> "Block during"
        "allow_during" -> "Allow only during"
        else -> m
    }

    fun target(kind: String, code: String, label: String?): String = when (kind) {
        "category" -> "Category: ${label ?: code}"
        "service" -> "Service: ${label ?: code}"
        "all" -> "Everything"
        "custom" -> "Custom blocklist"
        else -> "$kind $code".trim()
    }

    /** Seconds (rounded up to minutes) -> "M min" / "H h MM min". */
    fun secondsLeft(s: Long): String {
        // Rounds up and clamps negatives: 61 s gives 2 min, and -5 s gives 0 min.
        val minutes = (maxOf(0, s) + 59) / 60
        val h = minutes / 60
        val m = minutes % 60
        return if (h > 0) "$h h ${fmt("%02d min", m)}" else "$m min"
    }

    /** rate 0..1 -> "12.3 %". */
    fun blockRate(rate: Double) = fmt("%.1f %%", rate * 100)

    /** Compact count: 1.2k / 45k / 1.2M. */
    fun count(n: Long): String = when {
        // Rounding can reach the next band: 9_999 shows "10.0k" and 999_999 shows "1000k".
        // Negatives fall through to toString().
        n >= 1_000_000 -> fmt("%.1fM", n / 1_000_000.0)
        n >= 10_000 -> fmt("%.0fk", n / 1_000.0)
        n >= 1_000 -> fmt("%.1fk", n / 1_000.0)
        else -> n.toString()
    }

    /** Characters 5..16 of a timestamp (month, day and time of an ISO-8601 ts), best-effort. */
    fun shortTs(ts: String): String =
        if (ts.length >= 16) ts.substring(5, 16) else ts
}
