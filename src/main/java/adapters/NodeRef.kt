package adapters

import dualprocessing.DualSurfaceProcessor

/**
 * Points at the dual surface processor of a processing node.
 */
class NodeRef(val node: DualSurfaceProcessor)
