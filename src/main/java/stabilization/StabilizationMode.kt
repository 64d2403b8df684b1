/*
 * Stabilization requests that UseCaseTraits combines, with PREVIEW winning over ON.
 */
package stabilization

enum class StabilizationMode {
    UNSPECIFIED,
    ON,
    PREVIEW
}
