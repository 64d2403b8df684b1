/*
 * Small engine-side types: a component tagged by kind and a receiver for errors.
 */
package engine

/**
 * A component of the embedding engine, told apart by its kind.
 */
class EngineComponent(val kind: Int)

/**
 * Receives error messages to report.
 */
interface ErrorSink {
    fun report(message: String)
}
