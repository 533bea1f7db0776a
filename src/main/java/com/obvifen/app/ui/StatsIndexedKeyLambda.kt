package com.obvifen.app.ui

/** [StatsScreen.kt] Key lambda for the indexed log items: passes the index and its item to the key function. */
class StatsIndexedKeyLambda(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Index must be within items; an out-of-range index throws before key runs.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
