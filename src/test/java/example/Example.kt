/*
 * Walks through three calls a caller makes. First it reads a setting by name, which falls back to
 * the shared settings file. Then it asks a zoom helper over a 1.0 to 4.0 range for 2.5 and reads
 * the request it writes at default priority. Last it listens to the scanner event channel through
 * an in-process HostMessenger. Everything is printed and nothing is asserted.
 */
package example

import android.os.Looper
import android.util.Range
import app.camera.CaptureHelper
import host.HostMessenger
import metadata.CharacteristicsSource
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import session.CameraMetadataHolder
import session.Priority
import session.RequestControl

/** What a caller does: read a setting, request a zoom and listen to the scanner event stream. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        // Only the shared file holds mode, so the "scanner" lookup falls back to it.
        context.getSharedPreferences("FlutterSecureStorageConfiguration", 0).edit().putString("mode", "shared").commit()
        println("setting mode = " + CaptureHelper(context, "scanner").getStringPref("mode"))

        val camera = CharacteristicsSource("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        val zoom = CaptureHelper(0, CameraMetadataHolder(camera), Range(1.0f, 4.0f))
        val control = RequestControl()
        zoom.createZoomResult(2.5f, control)
        println("zoom ${zoom.getMinZoom()}..${zoom.getMaxZoom()}, request " + control.parameters[Priority.DEFAULT])

        val messenger = HostMessenger()
        val channel = "dev.example.mobile_scanner/scanner/event"
        messenger.setOtherSideHandler(channel) { event, _ -> println("scanner event $event") }
        val scanner = CaptureHelper(messenger)
        // "listen" must come before the result is posted, because a result posted before "listen"
        // is dropped.
        messenger.sendFromOtherSide(channel, mapOf("method" to "listen"))
        scanner.postResult(mapOf("barcode" to "4006381333931"))
        // Delivery waits on the main looper, so nothing is printed without this idle.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
