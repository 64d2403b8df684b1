/*
 * Holds the camera layer's plain data: option maps read by key with defaults, resolved stream
 * settings, surfaces of attached use cases, size bounds and spec results, plus small key-response
 * and dispatch helpers. Options are stored under the string keys in UseCaseOptions' companion and
 * are cast to their type on read, so a value of the wrong type throws at the getter.
 */
package camerainternal

import android.graphics.ImageFormat
import android.util.Range
import android.util.Size
import app.camera.CaptureHelper
import core.RangeProfile
import messaging.StreamSink
import processing.SurfaceOutput
import processing.SurfaceProcessor

/**
 * A configuration: options by key, each read with a default for a missing key.
 */
class UseCaseOptions(val options: Map<String, Any?>) {

    /**
     * The check uses containsKey rather than a null test, so a key set to null gives null and not
     * the default. For example, {captureType: null} makes getCaptureType throw on its Int cast.
     */
    fun retrieveOption(key: String, default: Any?): Any? = if (options.containsKey(key)) options[key] else default

    /** ImageFormat.PRIVATE unless set. */
    fun getInputFormat() = retrieveOption(INPUT_FORMAT, ImageFormat.PRIVATE) as Int

    fun getStreamUseCase() = retrieveOption(STREAM_USE_CASE, 0L) as Long

    /** The target bit of the use case (1 preview, 2 video capture, 4 image capture); 1 unless set. */
    fun getCaptureType() = retrieveOption(CAPTURE_TYPE, 1) as Int

    /**
     * The size's aspect ratio in lowest terms, for example "4:3".
     */
    fun getSizeClass(size: Size): String {
        // Dividing both sides by their greatest common divisor gives lowest terms: 1920x1080 has
        // gcd 120 and gives "16:9". A 0x0 size has gcd 0, and the division throws
        // ArithmeticException.
        val divisor = size.width.toBigInteger().gcd(size.height.toBigInteger()).toInt()
        return "${size.width / divisor}:${size.height / divisor}"
    }

    /**
     * The keys under which an option map stores its values.
     */
    companion object {
        const val INPUT_FORMAT = "inputFormat"
        const val STREAM_USE_CASE = "streamUseCase"
        const val CAPTURE_TYPE = "captureType"
        const val PRIORITY = "priority"
        const val STRICT_FRAME_RATE = "strictFrameRate"
        const val TARGET_FRAME_RATE = "targetFrameRate"
        const val SESSION_TYPE = "sessionType"
        const val DYNAMIC_RANGE = "dynamicRange"
        const val STABILIZATION = "stabilization"
        const val CONFIG_FACTORY = "configFactory"
    }
}

/**
 * The camera's settings are options too.
 */
typealias CameraSettings = UseCaseOptions

/**
 * The camera that a use case runs on.
 */
typealias CameraDetails = metadata.CharacteristicsSource

/**
 * Gives the default config for a capture type, or null when it has none.
 */
fun interface ConfigFactory {
    fun getConfig(captureType: Int): UseCaseOptions?

    companion object {
        // Has no default config for any capture type.
        val EMPTY = ConfigFactory { null }
    }
}

/**
 * A stream's resolved settings. FRAME_RATE_UNSPECIFIED is the frame rate that asks for nothing.
 */
data class StreamSettings(
    val resolution: Size,
    val dynamicRange: RangeProfile = RangeProfile.SDR,
    val frameRate: Range<*> = FRAME_RATE_UNSPECIFIED,
    val implementationOptions: Any? = null
) {
    companion object {
        /**
         * Frame rates are compared to this by equality, so any other range counts as a request,
         * even one with a bound of 0.
         */
        val FRAME_RATE_UNSPECIFIED = Range(0, 0)
    }
}

/**
 * A surface of an already attached use case, as resolution sees it.
 */
class AttachedSurface(
    val surfaceSpec: Pair<Int, Int>,
    val imageFormat: Int,
    val size: Size,
    val dynamicRange: RangeProfile,
    val captureTypes: List<Any?>,
    val implementationOptions: Any?,
    val sessionType: Int,
    val targetFrameRate: Range<*>,
    val isStrictFrameRate: Boolean,
    val sizeClass: String
)

/**
 * The nine size bounds of a camera: single sizes, and the largest size per format within each
 * bound.
 */
data class SizeDefinition(
    val analysisSize: Size,
    val s720pSizes: Map<Int, Size>,
    val previewSize: Size,
    val s1440pSizes: Map<Int, Size>,
    val recordSize: Size,
    val maximumSizes: Map<Int, Size>,
    val maximum4x3Sizes: Map<Int, Size>,
    val ultraMaximumSizes: Map<Int, Size>,
    val uhdSizes: Map<Int, Size>
)

/**
 * The specs resolved for new configs and for attached surfaces, and the highest frame rate that
 * the camera supports.
 */
class SpecResult(val useCaseSpecs: Map<*, *>, val attachedSpecs: Map<*, *>, val maxSupportedFrameRate: Int)

/**
 * Records whether a key event was handled; result is the answer until it is reset.
 */
class ResponseCallback {
    /**
     * Holds the Boolean from the last respond call, and is null until the first one.
     */
    var result: Any? = null
    /**
     * respond only ever clears this flag.
     */
    var pending = false

    fun respond(handled: Boolean) {
        result = handled
        pending = false
    }
}

/**
 * Kind 10 sends the map through the sink that the helper holds while listened to, and nothing
 * when no one listens. Kinds 23 and 27 hand the output to the processor.
 */
class TaskRunnable(val kind: Int, val first: Any?, val second: Any?) : Runnable {

    /**
     * Other kinds do nothing. first and second must have the types that the kind expects, or the
     * cast throws ClassCastException.
     */
    override fun run() {
        when (kind) {
            // The ?. skips the send when primary is null. A non-null primary that is not a
            // StreamSink throws.
            10 -> ((first as CaptureHelper).primary as StreamSink?)?.success(second)
            // Both kinds append second to the processor's outputs in the same way.
            23, 27 -> (first as SurfaceProcessor).outputs.add(second as SurfaceOutput)
        }
    }
}
