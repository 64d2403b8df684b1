/*
 * Gives camera work one dedicated thread.
 */
package devices

import android.os.Handler
import android.os.HandlerThread
import executors.HandlerExecutor

/**
 * The camera's own thread. The handler and the executor both run their work on it; the executor
 * is made on first use.
 */
class CameraThreads {
    /**
     * The thread is started before its looper is read, because an unstarted HandlerThread gives a
     * null looper.
     */
    private val handler = Handler(HandlerThread("CameraThread").apply { start() }.looper)
    /**
     * Nothing is created until cameraExecutor.value is read.
     */
    val cameraExecutor = lazy { HandlerExecutor(handler) }

    fun getHandler() = handler
}
