/*
 * Callback pair for frame results, with one method per outcome.
 */
package futures

/**
 * Told of a frame's value, or of the error that took its place.
 */
interface FrameCallback {
    fun handleFrame(value: Any?)

    fun handleFailure(error: Throwable)
}
