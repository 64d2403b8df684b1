/*
 * Decides which outputs a camera can stream together, and with what settings.
 * generateSurfaceSizeDefinition reads the size bounds once from the stream configuration map.
 * transformSurfaceConfig reduces each format and size to a (format, size class) pair, and fits
 * matches a set of such pairs against one supported combination. resolveSpecs uses fits to search
 * sizes per config in priority order, while validate and DynamicRangeResolver reject features and
 * ranges that the camera lacks.
 */
package pipe

import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.util.Range
import android.util.Size
import camerainternal.AttachedSurface
import camerainternal.SizeDefinition
import camerainternal.SpecResult
import camerainternal.StreamSettings
import camerainternal.UseCaseOptions
import core.RangeProfile
import geometry.Sizes
import highspeed.HighSpeedResolver
import metadata.CharacteristicsSource
import plugin.ReplyHandler
import stabilization.StabilizationMode
import streams.EventCollector

/**
 * The camera whose properties resolution reads.
 */
typealias CameraProperties = CharacteristicsSource

/**
 * One camera's supported output streams. A surface config is a (format, size class) pair, the size
 * class being the smallest bound of the size definition that holds the size: 0 VGA (analysis size),
 * 1 PREVIEW, 2 RECORD, else 3 MAXIMUM. Each supported combination lists the largest class allowed per
 * stream; a set of surfaces is supported when one combination holds each of them in an entry of its
 * format and at least its class, one surface an entry.
 */
class SurfaceCombination(
    private val camera: CharacteristicsSource,
    displaySize: Size,
    private val supportedCombinations: List<List<Pair<Int, Int>>>
) {
    /**
     * Read first and with !!, so a camera without a stream configuration map fails at
     * construction. DisplayInfo and the size definition read it later.
     */
    private val map = camera.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!
    /**
     * A camera that lists no stabilization modes gets an empty array, so every stabilization check
     * fails.
     */
    private val stabilizationModes =
        camera.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES) ?: IntArray(0)
    val displayInfo = DisplayInfo(displaySize)
    val highSpeedResolver = HighSpeedResolver(camera)
    val dynamicRangeResolver = DynamicRangeResolver()
    val isPreviewStabilizationSupported = CameraCharacteristics.CONTROL_VIDEO_STABILIZATION_MODE_PREVIEW_STABILIZATION in stabilizationModes

    @JvmField
    var surfaceSizeDefinition: SizeDefinition? = null

    /** The size definition, generated on first use. */
    fun getSurfaceSizeDefinition(): SizeDefinition {
        if (surfaceSizeDefinition == null) {
            generateSurfaceSizeDefinition()
        }
        return surfaceSizeDefinition!!
    }

    /**
     * Bounds from the camera's output sizes: VGA for analysis, the display's preview size, 1080p of
     * private output for recording, and per format the largest size within 720p, 1440p, UHD, 4:3 and
     * no bound. No format has an ultra maximum size.
     */
    fun generateSurfaceSizeDefinition() {
        // For each format, picks the size of greatest area whose area is no larger than the
        // bound's; width and height are not checked separately. Under 720p (921600 pixels),
        // 1024x768 (786432) is accepted. Formats with no such size are left out of the map.
        fun largest(bound: Size?, accept: (Size) -> Boolean = { true }): Map<Int, Size> {
            val sizes = HashMap<Int, Size>()
            for (format in map.outputFormats) {
                map.getOutputSizes(format)
                    .filter { (bound == null || Sizes.area(it) <= Sizes.area(bound)) && accept(it) }
                    .maxByOrNull(Sizes::area)
                    ?.let { sizes[format] = it }
            }
            return sizes
        }
        // The record bound takes the private-format entry of the 1080p map, or 1920x1080 itself
        // when there is none. The 4:3 test is exact, width*3 == height*4, as with 4032x3024, which
        // gives 12096 on both sides.
        surfaceSizeDefinition = SizeDefinition(
            Size(640, 480),
            largest(Size(1280, 720)),
            displayInfo.getPreviewSize(),
            largest(Size(1920, 1440)),
            largest(Size(1920, 1080))[ImageFormat.PRIVATE] ?: Size(1920, 1080),
            largest(null),
            largest(null) { it.width * 3 == it.height * 4 },
            emptyMap(),
            largest(Size(3840, 2160))
        )
    }

    /**
     * The size class is the index of the first bound whose area holds the size's area, checked in
     * the order analysis, preview, record. With a 1920x1080 preview, 1280x720 (921600 pixels) is
     * over 640x480 (307200) and gets class 1. A 4000x3000 size fits no bound and gets 3.
     */
    fun transformSurfaceConfig(sessionType: Int, format: Int, size: Size, streamUseCase: Long): Pair<Int, Int> {
        val definition = getSurfaceSizeDefinition()
        val bounds = listOf(definition.analysisSize, definition.previewSize, definition.recordSize)
        val sizeClass = bounds.indexOfFirst { Sizes.area(size) <= Sizes.area(it) }
        return Pair(format, if (sizeClass < 0) 3 else sizeClass)
    }

    /**
     * The first surface takes an entry of the same format whose class is at least its own, and the
     * remaining surfaces must fit the remaining entries, each entry used once. [(PRIVATE, 1)]
     * fails against [(PRIVATE, 0)] and fits [(PRIVATE, 2)]. An empty list fits any combination.
     */
    private fun fits(surfaces: List<Pair<Int, Int>>, combination: List<Pair<Int, Int>>): Boolean {
        if (surfaces.isEmpty()) {
            return true
        }
        val surface = surfaces[0]
        // Every matching entry is tried, not just the first. [(P, 1), (P, 2)] against [(P, 2), (P,
        // 1)] fails if (P, 1) takes entry 0. It fits once (P, 1) takes entry 1, which leaves entry
        // 0 for (P, 2).
        return combination.indices.any { i ->
            combination[i].first == surface.first && surface.second <= combination[i].second &&
                fits(surfaces.drop(1), combination.filterIndexed { j, _ -> j != i })
        }
    }

    /**
     * HDR is offered only with the ten-bit dynamic range capability, and SDR is always offered.
     * The capabilities are read again on every call.
     */
    private fun supportedRanges(): List<RangeProfile> {
        val capabilities = camera.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES) ?: IntArray(0)
        val tenBit = CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_DYNAMIC_RANGE_TEN_BIT in capabilities
        return if (tenBit) listOf(RangeProfile.SDR, RangeProfile.HDR) else listOf(RangeProfile.SDR)
    }

    /**
     * Throws IllegalArgumentException for a feature of the query that the camera lacks.
     */
    fun validate(query: SpecQuery) {
        // Only a bit depth of exactly 10 is checked, so any other depth passes.
        require(query.bitDepth != 10 || RangeProfile.HDR in supportedRanges()) { "10-bit output is not supported by the camera." }
        require(!query.isHighSpeed || highSpeedResolver.supportedSizes.value.isNotEmpty()) {
            "High-speed sessions are not supported by the camera."
        }
        require(!query.hasUltraHdr || ImageFormat.JPEG_R in map.outputFormats) { "Ultra HDR is not supported by the camera." }
        require(query.stabilizationMode != StabilizationMode.PREVIEW || isPreviewStabilizationSupported) {
            "Preview stabilization is not supported by the camera."
        }
        require(
            query.stabilizationMode != StabilizationMode.ON ||
                CameraCharacteristics.CONTROL_VIDEO_STABILIZATION_MODE_ON in stabilizationModes
        ) { "Video stabilization is not supported by the camera." }
        // A camera that does not list the query version counts as 0, so a feature-combo query
        // fails.
        val queryVersion = camera.get(CameraCharacteristics.INFO_SESSION_CONFIGURATION_QUERY_VERSION) ?: 0
        require(!query.useFeatureCombo || queryVersion >= 35) { "Feature combinations are not supported by the camera." }
    }

    /**
     * Picks for each config, in priority order, the first size of its list with which the camera can
     * stream it together with the attached surfaces and the configs picked before. Each config's spec
     * has that size, its range and the query's frame rate; an attached surface whose target frame rate
     * differs from the query's gets a new spec with the query's. The highest frame rate is the highest
     * upper bound of the camera's target fps ranges, or Int.MAX_VALUE when it lists none.
     */
    fun resolveSpecs(
        query: SpecQuery,
        attached: List<Any?>,
        sizesByConfig: Map<Any?, Any?>,
        configs: List<Any?>,
        priorityOrder: List<Int>,
        ranges: Map<*, *>
    ): SpecResult {
        // Insertion-ordered, so specs come out in priority order. A config keeps its position
        // while its candidate size changes.
        val chosen = LinkedHashMap<Any?, Size>()
        // Recomputed on each check: the attached surfaces' pairs, then one pair for each config
        // chosen so far, including the config being tried.
        fun surfaces() = attached.map { (it as AttachedSurface).surfaceSpec } + chosen.map { (config, size) ->
            val options = config as UseCaseOptions
            transformSurfaceConfig(query.sessionType, options.getInputFormat(), size, options.getStreamUseCase())
        }

        // depth counts the configs placed so far. A false return leaves chosen as it was on entry,
        // because a config whose sizes all fail is removed, so the caller can try its next size.
        // Sizes are tried in list order, so each config gets the earliest size that still lets all
        // later configs be placed.
        fun choose(depth: Int): Boolean {
            if (depth == priorityOrder.size) {
                return true
            }
            val config = configs[priorityOrder[depth]]
            for (size in sizesByConfig[config] as List<*>) {
                chosen[config] = size as Size
                // A size is kept only if some combination holds every surface so far and the
                // configs after it can still be placed.
                if (supportedCombinations.any { fits(surfaces(), it) } && choose(depth + 1)) {
                    return true
                }
            }
            chosen.remove(config)
            return false
        }
        // With an empty priorityOrder, choose(0) is true at once and there are no config specs. A
        // failed search throws IllegalArgumentException.
        require(choose(0)) { "No supported surface combination is found for camera device - Id : " + camera.getCameraId() }
        val useCaseSpecs = chosen.mapValues { (config, size) ->
            StreamSettings(size, ranges[config] as RangeProfile, query.targetFrameRate)
        }
        // Attached surfaces already at the query's frame rate get no new spec. Range equality
        // compares both bounds.
        val attachedSpecs = attached.map { it as AttachedSurface }.filter { it.targetFrameRate != query.targetFrameRate }
            .associateWith { StreamSettings(it.size, it.dynamicRange, query.targetFrameRate, it.implementationOptions) }
        val fpsRanges = camera.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
        // For [15, 30] and [30, 60] this gives 60. An absent or empty list gives Int.MAX_VALUE.
        return SpecResult(useCaseSpecs, attachedSpecs, fpsRanges?.maxOfOrNull { it.upper } ?: Int.MAX_VALUE)
    }

    /**
     * The display's size capped by the camera's private output: the largest output no bigger than
     * the display, or the display's size when none is.
     */
    inner class DisplayInfo(private val displaySize: Size) {
        val lock = Any()

        @JvmField
        var previewSize: Size? = null

        /**
         * With a 2400x1080 display (2592000 pixels) and outputs of 1920x1080 and 2560x1440, the
         * result is 1920x1080. Only areas are compared.
         */
        fun computePreviewSize(): Size {
            return map.getOutputSizes(ImageFormat.PRIVATE)
                ?.filter { Sizes.area(it) <= Sizes.area(displaySize) }
                ?.maxByOrNull(Sizes::area) ?: displaySize
        }

        fun getPreviewSize(): Size {
            // Computed on the first call and then cached in previewSize.
            return previewSize ?: computePreviewSize().also { previewSize = it }
        }
    }

    /**
     * Resolves each config's requested range in priority order: an unspecified request takes the
     * range resolved just before it (the first attached surface's to start with, else SDR). A range
     * that the camera does not support throws IllegalArgumentException.
     */
    inner class DynamicRangeResolver {
        fun resolveAndValidate(attached: List<Any?>, configs: List<Any?>, priorityOrder: List<Int>): Map<Any?, RangeProfile> {
            val resolved = LinkedHashMap<Any?, RangeProfile>()
            var previous = (attached.firstOrNull() as AttachedSurface?)?.dynamicRange ?: RangeProfile.SDR
            for (index in priorityOrder) {
                val config = configs[index] as UseCaseOptions
                val requested = config.retrieveOption(UseCaseOptions.DYNAMIC_RANGE, RangeProfile.UNSPECIFIED)
                // With no attached surfaces and priority order [0, 1], config 0 asking for HDR and
                // config 1 asking for nothing both get HDR.
                val range = if (requested == RangeProfile.UNSPECIFIED) previous else requested as RangeProfile
                // One failing config stops the whole resolution, and no map is returned for the
                // others.
                require(range in supportedRanges()) { "Dynamic range $range is not supported by the camera." }
                resolved[config] = range
                previous = range
            }
            return resolved
        }
    }

    companion object {
        /**
         * An unspecified range takes the other; two ranges merge to their overlap. Ranges that don't
         * overlap keep the merged one, or throw IllegalArgumentException when strict.
         */
        fun mergeFrameRate(range: Range<*>, merged: Range<*>, strict: Boolean): Range<*> {
            // An unspecified range takes the other range as it is, even when strict.
            if (range == StreamSettings.FRAME_RATE_UNSPECIFIED) {
                return merged
            }
            if (merged == StreamSettings.FRAME_RATE_UNSPECIFIED) {
                return range
            }
            // The overlap runs from the larger lower bound to the smaller upper bound, so [15, 30]
            // and [24, 60] give [24, 30]. A range of [10, 20] with merged [30, 60] gives lower 30
            // over upper 20, so [30, 60] comes back, or strict throws. Touching ranges overlap at
            // one value.
            val lower = maxOf(range.lower as Int, merged.lower as Int)
            val upper = minOf(range.upper as Int, merged.upper as Int)
            if (lower <= upper) {
                return Range(lower, upper)
            }
            require(!strict) { "Strict frame rates $range and $merged can't be merged." }
            return merged
        }
    }
}

/**
 * The camera's registered combinations by camera id, read under the lock.
 */
class CombinationRegistry {
    val combinations = HashMap<String, SurfaceCombination>()
    val lock = Any()
}

/**
 * What a stream spec query asks of the camera.
 */
data class SpecQuery(
    val sessionType: Int,
    val bitDepth: Int,
    val hasVideoCapture: Boolean,
    val stabilizationMode: StabilizationMode,
    val hasUltraHdr: Boolean,
    val isHighSpeed: Boolean,
    val isFeatureComboInvocation: Boolean,
    val useFeatureCombo: Boolean,
    val targetFrameRate: Range<*>,
    val isStrictFrameRate: Boolean
)

enum class CheckingMethod {
    WITHOUT_FEATURE_COMBO,
    WITH_FEATURE_COMBO,
    WITHOUT_FEATURE_COMBO_FIRST_AND_THEN_WITH_IT
}

/**
 * Runs after an upstream ended with an error, and may emit to the collector.
 */
interface CatchAction {
    suspend fun handle(collector: EventCollector, error: Throwable)
}

/**
 * Decodes a channel reply for its handler. Kind 3 reads {"handled": true/false}; a missing reply
 * counts as false.
 */
class ReplyAdapter(private val handler: ReplyHandler, val kind: Int) : (Any?) -> Unit {

    /**
     * Other kinds do nothing, so the handler is never told.
     */
    override fun invoke(reply: Any?) {
        when (kind) {
            // Only a Boolean true counts, so {"handled": "true"} gives false. A reply that is not
            // a Map throws ClassCastException.
            3 -> handler.handle((reply as Map<*, *>?)?.get("handled") == true)
        }
    }
}
