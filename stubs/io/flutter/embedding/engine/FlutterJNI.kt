// Stand-in for the embedding engine's native bridge, which can't be had here: the engine loader
// only holds it.
package io.flutter.embedding.engine

/**
 * This stub is an empty class, unlike the engine's FlutterJNI, which holds the native engine
 * calls.
 */
class FlutterJNI
