/*
 * Maps a use case to its config using the pairs that ConfigResolver builds, keyed by use case.
 */
package selectors

import camerainternal.CameraDetails
import core.CameraUseCase
import specs.ConfigPair

/**
 * Selects a use case's config from the resolved config pairs. Kind 4 gives the use case's
 * config merged with its pair for the camera.
 */
class ConfigSelector(val kind: Int, private val configs: Map<*, *>, private val details: CameraDetails) {

    fun select(useCase: CameraUseCase): Any? {
        return when (kind) {
            4 -> {
                // Throws when the use case has no pair, because the null map result fails the
                // cast.
                val pair = configs[useCase] as ConfigPair
                useCase.mergeConfig(details, pair.extendedConfig, pair.cameraConfig)
            }

            else -> null
        }
    }
}
