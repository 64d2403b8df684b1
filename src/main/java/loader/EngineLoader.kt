/*
 * Keeps the engine loader's state. Nothing in this class changes it, so callers set each field.
 */
package loader

import io.flutter.embedding.engine.FlutterJNI
import java.util.concurrent.ExecutorService

/**
 * Loads the embedding engine: its native bridge, the executor that loading runs on, and whether
 * it has been initialized and started.
 */
class EngineLoader {
    var initialized = false
    var started = false
    var flutterJNI: FlutterJNI? = null
    var executor: ExecutorService? = null
}
