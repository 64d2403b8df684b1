package flowsource

/**
 * A flow that values are collected from: the same thing as an EventFlow.
 */
typealias SourceFlow = streams.EventFlow
