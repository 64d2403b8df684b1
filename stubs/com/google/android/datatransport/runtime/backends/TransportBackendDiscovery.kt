// Stand-in for the transport runtime's discovery service, which no registry here serves: the
// Service whose manifest meta-data names the transport backends. It binds to nothing.
package com.google.android.datatransport.runtime.backends

import android.app.Service
import android.content.Intent
import android.os.IBinder

class TransportBackendDiscovery : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
