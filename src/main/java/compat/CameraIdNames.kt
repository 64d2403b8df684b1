/*
 * Formats camera ids into the names used in traces.
 */
package compat

object CameraIdNames {

    /**
     * The name that traces use for a camera, for example "Camera-0".
     */
    fun of(cameraId: String) = "Camera-$cameraId"
}
