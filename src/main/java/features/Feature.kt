/*
 * Names and versions a service feature.
 */
package features

/**
 * A feature that a service offers, by name and version.
 */
class Feature(val name: String, private val version: Long) {
    fun getVersion() = version
}
