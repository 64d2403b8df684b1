/*
 * newThread is synchronized, so two threads never get the same number, and count equals the number
 * of threads made.
 */
package threads

import java.util.concurrent.ThreadFactory

/**
 * Makes pool threads named by their number, "pool-thread-0" first, and counts them.
 */
class PoolThreadFactory : ThreadFactory {
    var count = 0

    @Synchronized
    override fun newThread(runnable: Runnable) = Thread(runnable, "pool-thread-" + count++)
}
