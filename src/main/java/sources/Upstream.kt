/*
 * Default collection for providers: each collection calls get() once and emits that single value.
 */
package sources

import app.camera.InstanceProvider
import streams.EventCollector
import streams.EventFlow

/**
 * A flow with a current instance; unless it says otherwise, collecting it emits that instance once.
 */
interface Upstream : EventFlow, InstanceProvider {

    override suspend fun collectOnce(collector: EventCollector) {
        collector.emit(get())
    }
}
