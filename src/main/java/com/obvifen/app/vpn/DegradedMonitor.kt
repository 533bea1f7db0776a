package com.obvifen.app.vpn

/**
 * Reachable → unreachable transition detector: turns a stream of success and
 * failure signals into edge-triggered degraded flips.
 */
class DegradedMonitor(
    private val onChange: (degraded: Boolean) -> Unit = {},
) {
    // Volatile so reads outside the lock see the latest value.
    @Volatile
    var degraded: Boolean = false
        private set

    fun recordSuccess() = transition(false)

    fun recordFailure() = transition(true)

    /** Clear state without notifying. */
    fun reset() = synchronized(this) { degraded = false }

    // Only a real change notifies, so repeated failures while degraded stay silent.
    private fun transition(to: Boolean) {
        val changed = synchronized(this) {
            if (degraded == to) {
                false
            } else {
                degraded = to
                true
            }
        }
        // Notify outside the lock: the observer may take its own locks.
        if (changed) onChange(to)
    }
}
