/*
 * Describes a camera use case and small holders that work with it. The use case keeps a config
 * that mergeConfig layers over the camera's config and an extended config. It also holds the
 * stream spec and resolution that are set once it is attached.
 */
package core

import android.util.Size
import camerainternal.CameraDetails
import camerainternal.StreamSettings
import camerainternal.UseCaseOptions
import listeners.ListenerHandle
import processing.SurfaceProcessor

/**
 * A use case of the camera: its config, and once attached its stream spec and surface resolution.
 */
open class CameraUseCase(var currentConfig: UseCaseOptions) {
    var attachedStreamSpec: StreamSettings? = null

    @JvmField
    var attachedSurfaceResolution: Size? = null

    fun getAttachedSurfaceResolution() = attachedSurfaceResolution

    /**
     * A new config: the camera's options, overridden by the extended config's, overridden by the
     * use case's own.
     */
    fun mergeConfig(details: CameraDetails, extendedConfig: UseCaseOptions, cameraConfig: UseCaseOptions): UseCaseOptions {
        // Map plus keeps the right operand's value for a repeated key, so later maps win. For
        // example, a camera {captureType: 1} with an own {captureType: 4} gives 4.
        return UseCaseOptions(cameraConfig.options + extendedConfig.options + currentConfig.options)
    }
}

/**
 * The bridge that creates transport backends.
 */
class ChannelBridge

/**
 * Holds the handle of the listener that is registered.
 */
class ListenerHolder(@JvmField var listener: Any?) {
    /**
     * Throws when the held value is not a ListenerHandle, and null counts as not one.
     */
    fun getListener() = listener as ListenerHandle
}

/**
 * Points at the surface processor of a processing node.
 */
class ProcessorRef(val processor: SurfaceProcessor)

/**
 * A dynamic range and its bit depth. UNSPECIFIED asks for nothing in particular.
 */
enum class RangeProfile(val bitDepth: Int) {
    UNSPECIFIED(0),
    SDR(8),
    HDR(10)
}
