package dualprocessing

import processing.SurfaceProcessor

/**
 * A processor that composes two camera streams; it takes outputs as a SurfaceProcessor does.
 */
class DualSurfaceProcessor : SurfaceProcessor()
