/*
 * Declares work that runs as one unit and returns the pending events it queries.
 */
package guard

/**
 * Work that runs as one unit against the store.
 */
interface CriticalSection {
    fun queryPendingEvents(): Any?
}
