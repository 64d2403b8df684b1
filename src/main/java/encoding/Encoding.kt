package encoding

/**
 * Names the encoding of an event payload, for example "proto".
 */
data class Encoding(val name: String)
