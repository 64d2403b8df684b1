/*
 * Serves one fixed instance both as a provider and as a flow.
 */
package providers

import sources.Upstream

/**
 * Hands out the instance that it was given, and emits it once when collected.
 */
class InstanceFactory(val instance: Any) : Upstream {
    override fun get() = instance
}
