package com.obvifen.app.ui

/** [StatsScreen.kt] Content type lambda for the indexed log items. */
class StatsIndexedContentTypeLambda(
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Uses the same index range as the key lambda, so a stale index throws.
     */
    override fun invoke(index: Int): Any? {
        items[index] // bounds check only; the content type is always null
        return null
    }
}
