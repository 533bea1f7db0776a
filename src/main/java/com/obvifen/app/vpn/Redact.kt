package com.obvifen.app.vpn

/**
 * Secret-redaction helper for logging: shortens token-shaped values so the full
 * token does not appear in log output.
 */
object Redact {
    /**
     * Tokens no longer than KEEP print as a bare ellipsis, since their prefix would be the whole
     * token.
     */
    private const val KEEP = 4

    /** Short, non-secret token label for log lines: first [KEEP] chars then ellipsis. */
    fun token(token: String): String =
        if (token.length <= KEEP) "…" else token.take(KEEP) + "…"

    /**
     * Replace every occurrence of [token] in an arbitrary string with its short label.
     */
    fun scrub(text: String, token: String): String =
        if (token.isEmpty()) text else text.replace(token, token(token))
}
