/*
 * Wraps one camera's id and characteristics for typed lookups.
 */
package metadata

import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics

/**
 * One camera described: its id and its characteristics. getSensorRect() throws
 * NullPointerException when the camera lists no active array.
 */
class CharacteristicsSource(private val cameraId: String, private val characteristics: CameraCharacteristics) {

    /**
     * Gives null for a key that the camera does not list.
     */
    fun <T> get(key: CameraCharacteristics.Key<T>): T? = characteristics.get(key)

    fun getCameraId() = cameraId

    fun getSensorRect(): Rect = get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)!!
}
