package backends

import android.content.Context
import core.ChannelBridge

/**
 * The transport backend registry: the application context and the bridge that creates backends.
 */
class TransportBackends(val context: Context, val bridge: ChannelBridge)
