/*
 * Holds a precondition check that callers use in place of an if followed by a throw.
 */
package checks

object Checks {

    /**
     * Throws IllegalArgumentException with the message when the condition is false.
     */
    fun argument(message: String, condition: Boolean) {
        if (!condition) {
            throw IllegalArgumentException(message)
        }
    }
}
