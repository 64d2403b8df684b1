/*
 * Reads a camera's high-speed video sizes and intersects lists of sizes.
 */
package highspeed

import android.hardware.camera2.CameraCharacteristics
import android.util.Size
import metadata.CharacteristicsSource

/**
 * The camera's high-speed video sizes, read on first use; none when the camera lists none.
 */
class HighSpeedResolver(camera: CharacteristicsSource) {
    val supportedSizes = lazy {
        // A camera without a stream configuration map also gives an empty list.
        camera.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)?.highSpeedVideoSizes?.toList() ?: emptyList()
    }

    companion object {
        /**
         * The sizes of the first list that every other list holds too, in the first list's order.
         */
        fun findCommonSizes(lists: List<Any?>): List<Size> {
            // No lists, or a null first list, gives an empty result.
            val first = lists.firstOrNull() as List<*>? ?: return emptyList()
            // For example, [[a, b], [b, c]] gives [b]. An element that is not a List throws
            // ClassCastException.
            return first.filterIsInstance<Size>().filter { size -> lists.all { (it as List<*>).contains(size) } }
        }
    }
}
