package session

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.OutputConfiguration
import android.os.Handler
import android.view.Surface
import jobs.PendingResult
import metadata.CharacteristicsSource
import sessioncallbacks.CallbackList

/**
 * The request parameters by priority. Changes apply at once, so the results they return are
 * already complete.
 */
class RequestControl {
    /**
     * A missing priority entry means nothing was ever set there; an empty map means keys were set
     * and later removed.
     */
    val parameters = HashMap<Priority, MutableMap<CaptureRequest.Key<*>, Any>>()

    fun removeParameters(keys: List<CaptureRequest.Key<*>>, priority: Priority): PendingResult {
        // Does nothing when the priority has no map yet; keys that are not present are ignored,
        // and the map stays in place even when emptied.
        parameters[priority]?.keys?.removeAll(keys)
        return PendingResult.completedFuture(null)
    }

    companion object {
        /**
         * Sets the parameters at the default priority.
         */
        fun setParameters(control: RequestControl, parameters: Map<CaptureRequest.Key<*>, Any>): PendingResult {
            // Later values overwrite earlier ones for the same key, so setting zoom 2.0 and then
            // 8.0 leaves 8.0.
            control.parameters.getOrPut(Priority.DEFAULT) { HashMap() }.putAll(parameters)
            return PendingResult.completedFuture(null)
        }
    }
}

enum class Priority {
    DEFAULT
}

/**
 * Holds a camera's metadata.
 */
class CameraMetadataHolder(val metadata: CharacteristicsSource)

/**
 * The sessions of a camera, as a list that callbacks are added to.
 */
class SessionState {
    var sessions: CallbackList? = null
}

/**
 * Stands for a capture session in state callbacks. It holds no camera session, so every session
 * call throws UnsupportedOperationException.
 */
class CaptureSessionWrapper : CameraCaptureSession() {
    /**
     * The Nothing return type lets each override below match its declared return type while always
     * throwing.
     */
    private fun unsupported(): Nothing = throw UnsupportedOperationException("No camera session")

    override fun getDevice() = unsupported()

    override fun prepare(surface: Surface) = unsupported()

    override fun prepare(maxCount: Int, surface: Surface) = unsupported()

    override fun tearDown(surface: Surface) = unsupported()

    override fun finalizeOutputConfigurations(configs: MutableList<OutputConfiguration>?) = unsupported()

    override fun capture(request: CaptureRequest, listener: CaptureCallback?, handler: Handler?) = unsupported()

    override fun captureBurst(requests: MutableList<CaptureRequest>, listener: CaptureCallback?, handler: Handler?) = unsupported()

    override fun setRepeatingRequest(request: CaptureRequest, listener: CaptureCallback?, handler: Handler?) = unsupported()

    override fun setRepeatingBurst(requests: MutableList<CaptureRequest>, listener: CaptureCallback?, handler: Handler?) = unsupported()

    override fun stopRepeating() = unsupported()

    override fun abortCaptures() = unsupported()

    override fun isReprocessable() = unsupported()

    override fun getInputSurface() = unsupported()

    override fun close() = unsupported()
}
