/*
 * Checks CaptureHelper's resolveStreamSpecs, which picks an output size and a frame rate for each
 * new camera use case and keeps or updates the specs of attached ones. Camera "0" is described by
 * Robolectric characteristics with PRIVATE and BLOB output sizes, an active array and two AE frame
 * rate ranges. The registry gives that camera one surface combination with a size of 1280x720. The
 * resolve helper always builds CaptureHelper over this camera and registry and varies only the use
 * cases, the camera id and the combination flag; the last test lists every input that must be
 * rejected.
 */
package app.camera

import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.util.Range
import android.util.Size
import camerainternal.CameraSettings
import camerainternal.StreamSettings
import camerainternal.UseCaseOptions
import core.CameraUseCase
import metadata.CharacteristicsSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder
import pipe.CombinationRegistry
import pipe.SurfaceCombination
import specs.SpecResolution
import stabilization.StabilizationMode

/** Stream spec resolution. */
@RunWith(RobolectricTestRunner::class)
class StreamSpecTest {
    private val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics().also {
        val map = StreamConfigurationMapBuilder.newBuilder()
        listOf(Size(1920, 1080), Size(1280, 720), Size(640, 480)).forEach { size -> map.addOutputSize(ImageFormat.PRIVATE, size) }
        listOf(Size(4000, 3000), Size(1920, 1080)).forEach { size -> map.addOutputSize(0x21, size) } // BLOB: JPEG
        shadowOf(it).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build())
        shadowOf(it).set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 4000, 3000))
        shadowOf(it).set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, 30), Range(30, 60)))
    }
    private val camera = CharacteristicsSource("0", characteristics)
    private val registry = CombinationRegistry().apply {
        // Two captures are rejected later, so this single list of format pairs does not admit a
        // second JPEG stream.
        combinations["0"] = SurfaceCombination(camera, Size(1280, 720), listOf(listOf(ImageFormat.PRIVATE to 1, ImageFormat.JPEG to 3)))
    }

    /**
     * A preview reads PRIVATE frames, and any extra options are added to the map after the input
     * format.
     */
    private fun preview(vararg options: Pair<String, Any?>) =
        CameraUseCase(UseCaseOptions(mapOf(UseCaseOptions.INPUT_FORMAT to ImageFormat.PRIVATE, *options)))

    /**
     * A capture takes JPEG with capture type 4.
     */
    private fun capture(vararg options: Pair<String, Any?>) =
        CameraUseCase(UseCaseOptions(mapOf(UseCaseOptions.INPUT_FORMAT to ImageFormat.JPEG, UseCaseOptions.CAPTURE_TYPE to 4, *options)))

    /**
     * The id defaults to "0", the only camera the registry knows, and the frame rate argument is
     * left unspecified.
     */
    private fun resolve(new: List<CameraUseCase>, attached: List<CameraUseCase> = emptyList(), id: String = "0", combo: Boolean = false) =
        CaptureHelper(0, camera, registry).resolveStreamSpecs(0, CharacteristicsSource(id, characteristics), ArrayList(new),
            ArrayList(attached), CameraSettings(emptyMap()), StreamSettings.FRAME_RATE_UNSPECIFIED, combo)

    /**
     * Sets the spec and surface resolution that an already attached use case brings in.
     */
    private fun attached(spec: StreamSettings?, resolution: Size?) =
        preview().apply { attachedStreamSpec = spec; attachedSurfaceResolution = resolution }

    @Test
    fun previewAndCaptureGetSizesFromTheirListsAndTheMergedFrameRate() {
        val preview = preview(UseCaseOptions.TARGET_FRAME_RATE to Range(30, 60))
        val capture = capture(UseCaseOptions.TARGET_FRAME_RATE to Range(15, 30))
        // The ranges 30-60 and 15-30 overlap only at 30, so both streams get 30-30. The preview
        // gets 1280x720 rather than the larger 1920x1080, and the capture gets the largest JPEG
        // size, 4000x3000.
        val result = resolve(listOf(preview, capture))
        assertEquals(SpecResolution(mapOf(preview to StreamSettings(Size(1280, 720), frameRate = Range(30, 30)),
            capture to StreamSettings(Size(4000, 3000), frameRate = Range(30, 30))), 60), result)
    }

    @Test
    fun attachedUseCasesKeepTheirSpecsUnlessResolvedAgain() {
        val spec = StreamSettings(Size(1280, 720))
        val old = attached(spec, Size(1280, 720))
        // With no new use cases, the attached spec is returned as it is, along with Int.MAX_VALUE.
        assertEquals(SpecResolution(mapOf(old to spec), Int.MAX_VALUE), resolve(emptyList(), listOf(old)))
        // A new capture with no target frame rate leaves the attached spec unchanged.
        assertEquals(spec, resolve(listOf(capture()), listOf(old)).streamSpecs[old])
        val rated = resolve(listOf(capture(UseCaseOptions.TARGET_FRAME_RATE to Range(30, 30))), listOf(old))
        // A new target of 30-30 is copied into the attached spec, and the rest of that spec stays
        // the same.
        assertEquals(spec.copy(frameRate = Range(30, 30)), rated.streamSpecs[old])
    }

    @Test
    fun everyNamedErrorIsThrown() {
        // In order, the rejected inputs are: an attached use case without a spec, one without a
        // surface resolution, an unknown camera id, a session type 1 preview next to a capture,
        // preview stabilization with the combination flag set, two captures, and two disjoint
        // ranges merged with the flag true.
        val illegal = listOf(
            { resolve(emptyList(), listOf(attached(null, Size(1280, 720)))) },
            { resolve(emptyList(), listOf(attached(StreamSettings(Size(1280, 720)), null))) },
            { resolve(listOf(preview()), id = "9") },
            { resolve(listOf(preview(UseCaseOptions.SESSION_TYPE to 1), capture())) },
            { resolve(listOf(preview(UseCaseOptions.STABILIZATION to StabilizationMode.PREVIEW)), combo = true) },
            { resolve(listOf(capture(), capture())) },
            { SurfaceCombination.mergeFrameRate(Range(30, 30), Range(60, 60), true) }
        )
        illegal.forEach { assertThrows(IllegalArgumentException::class.java) { it() } }
        // A preview with a strict frame rate next to a capture fails with IllegalStateException
        // instead.
        assertThrows(IllegalStateException::class.java) {
            resolve(listOf(preview(UseCaseOptions.STRICT_FRAME_RATE to true), capture()))
        }
        // With the flag false, the disjoint ranges 30-30 and 60-60 merge to the second range
        // instead of failing.
        assertEquals(Range(60, 60), SurfaceCombination.mergeFrameRate(Range(30, 30), Range(60, 60), false))
    }
}
