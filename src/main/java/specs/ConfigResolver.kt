/*
 * Prepares per-use-case configs and filters output sizes for stream setup. resolveUseCaseConfigs
 * pairs each use case with an extended config from the factory and with one camera config shared
 * by all of them. ConfigSelector later reads these pairs to merge a use case's config, while
 * SizeFilter and SpecResolution carry the size and spec results.
 */
package specs

import android.hardware.camera2.CameraCharacteristics
import android.util.Range
import android.util.Size
import camerainternal.CameraDetails
import camerainternal.ConfigFactory
import camerainternal.StreamSettings
import camerainternal.UseCaseOptions
import core.CameraUseCase
import geometry.Sizes
import pipe.CameraProperties

object ConfigResolver {

    /**
     * Pairs each use case with the factory's config for its capture type (empty when it has none)
     * and the camera config, which carries the target frame rate unless that is unspecified.
     */
    fun resolveUseCaseConfigs(
        useCases: List<*>,
        factory: ConfigFactory,
        properties: CameraProperties,
        targetFrameRate: Range<*>
    ): Map<Any?, Any?> {
        // Built once and shared by every pair, so all use cases get the same frame-rate target.
        val cameraConfig = UseCaseOptions(
            if (targetFrameRate == StreamSettings.FRAME_RATE_UNSPECIFIED) emptyMap()
            else mapOf(UseCaseOptions.TARGET_FRAME_RATE to targetFrameRate)
        )
        // associateWith keys the map by use case, so a use case listed twice yields one entry.
        return useCases.associateWith {
            val extended = factory.getConfig((it as CameraUseCase).currentConfig.getCaptureType()) ?: UseCaseOptions(emptyMap())
            ConfigPair(extended, cameraConfig)
        }
    }
}

data class ConfigPair(val extendedConfig: UseCaseOptions, val cameraConfig: UseCaseOptions)

/**
 * Gives a config the camera's output sizes for its format that fit in the sensor, largest first.
 */
class SizeFilter(private val details: CameraDetails, private val sensorSize: Size?) {

    fun getSupportedSizes(config: Any?): List<Size> {
        val map = details.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: return emptyList()
        val sizes = map.getOutputSizes((config as UseCaseOptions).getInputFormat()) ?: return emptyList()
        // With no sensor size every size passes; sizes 4000x3000, 640x480 and 8000x6000 against a
        // 4000x3000 sensor give 4000x3000, then 640x480.
        return sizes.filter { sensorSize == null || Sizes.area(it) <= Sizes.area(sensorSize) }.sortedByDescending(Sizes::area)
    }
}

/**
 * The stream spec of each use case, and the highest frame rate that they allow together.
 */
data class SpecResolution(val streamSpecs: Map<Any?, Any?>, val maxSupportedFrameRate: Int)
