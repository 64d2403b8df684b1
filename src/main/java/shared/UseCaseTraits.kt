/*
 * Stateless helpers that derive facts about use cases and output targets, plus process-wide
 * counters that record a one-time scanner set-up under a lock.
 */
package shared

import camerainternal.UseCaseOptions
import core.CameraUseCase
import selectors.ConfigSelector
import sessioncallbacks.CallbackList
import stabilization.StabilizationMode

object UseCaseTraits {

    /**
     * PREVIEW when any selected config asks for it, else ON when any asks for that, else
     * UNSPECIFIED.
     */
    fun resolveStabilization(useCases: List<*>, selector: ConfigSelector): StabilizationMode {
        // Every element must be a CameraUseCase whose selected config is a UseCaseOptions, or the
        // casts throw; an empty list gives UNSPECIFIED.
        val modes = useCases.map {
            (selector.select(it as CameraUseCase) as UseCaseOptions)
                .retrieveOption(UseCaseOptions.STABILIZATION, StabilizationMode.UNSPECIFIED)
        }
        // PREVIEW outranks ON: modes [ON, PREVIEW, UNSPECIFIED] give PREVIEW, and [UNSPECIFIED,
        // ON] give ON.
        return if (StabilizationMode.PREVIEW in modes) {
            StabilizationMode.PREVIEW
        } else if (StabilizationMode.ON in modes) {
            StabilizationMode.ON
        } else {
            StabilizationMode.UNSPECIFIED
        }
    }

    fun isVideoCapture(useCase: CameraUseCase) = useCase.currentConfig.getCaptureType() == 2
}

object Targets {

    /**
     * Names the target bits: 1 PREVIEW, 2 VIDEO_CAPTURE, 4 IMAGE_CAPTURE, joined with "|".
     */
    fun describe(target: Int) = listOf(1 to "PREVIEW", 2 to "VIDEO_CAPTURE", 4 to "IMAGE_CAPTURE")
        .filter { target and it.first != 0 }
        .joinToString("|") { it.second }
}

object StateFlows {

    /**
     * A callback list holding a mutable copy of the value.
     */
    fun of(value: List<Any?>) = CallbackList(ArrayList(value))
}

/**
 * The options of a scanner client: 0 for a scanner, 1 for a vision client.
 */
class ScannerOptions(val kind: Int)

/**
 * The scanner's set-up, done once however many clients ensure it.
 */
object ScannerInit {
    var setUps = 0

    @Synchronized
    fun ensure() {
        // The check and the increment run under the object's lock, so concurrent callers leave
        // setUps at 1.
        if (setUps == 0) {
            setUps++
        }
    }
}
