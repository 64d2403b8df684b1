/*
 * A mutable cell whose EMPTY start lets the first distinct check pass.
 */
package refs

/**
 * Holds one value; it starts as EMPTY, which equals nothing else.
 */
class ValueRef {
    var value: Any? = EMPTY

    companion object {
        val EMPTY = Any()
    }
}
