/*
 * Looks up the camera system service, and the !! throws if the context returns none.
 */
package inject

import android.content.Context

/**
 * Gives the system's CameraManager for the context.
 */
class ServiceProvider(private val context: Context) {
    fun get(): Any = context.getSystemService(Context.CAMERA_SERVICE)!!
}
