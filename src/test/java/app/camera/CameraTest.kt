/*
 * Robolectric tests that build CaptureHelper through several constructors and check the camera
 * pieces around it. Each test gives the helper inputs and then checks what it leaves behind:
 * processor outputs, log records, opened devices, callback order, request parameters and quirk
 * lookups. Background work is made predictable by draining the processor's single thread or idling
 * the camera looper before asserting.
 */
package app.camera

import adapters.NodeRef
import android.content.Context
import android.graphics.Rect
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.util.Log
import android.util.Range
import androidx.camera.core.internal.compat.quirk.ImageCaptureFailedForSpecificCombinationQuirk
import androidx.camera.core.internal.compat.quirk.PreviewGreenTintQuirk
import core.ProcessorRef
import devices.CameraThreads
import dualprocessing.DualSurfaceProcessor
import inject.ServiceProvider
import metadata.CharacteristicsSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLog
import processing.OutputSpec
import processing.SurfaceOutput
import processing.SurfaceProcessor
import quirks.DeviceQuirks
import session.CameraMetadataHolder
import session.Priority
import session.RequestControl
import sessioncallbacks.CallbackList
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The camera basics: surface outputs, device opening, session callbacks, zoom and quirks. */
@RunWith(RobolectricTestRunner::class)
class CameraTest {

    /**
     * Queues a task that counts down whether or not the processor is released, so when drain
     * returns, every earlier task on that thread has run.
     */
    private fun drain(processor: SurfaceProcessor) {
        val done = CountDownLatch(1)
        processor.execute({ done.countDown() }, { done.countDown() })
        done.await()
    }

    @Test
    fun framesGoToLiveProcessorsAndReleasedOnesCloseThem() {
        // Kind 21 pairs a plain SurfaceProcessor with a ProcessorRef, and kind 0 pairs a
        // DualSurfaceProcessor with a NodeRef; both must behave the same.
        for (kind in listOf(21, 0)) {
            fun processor() = if (kind == 21) SurfaceProcessor() else DualSurfaceProcessor()
            fun helper(processor: SurfaceProcessor) =
                CaptureHelper(if (kind == 21) ProcessorRef(processor) else NodeRef(processor as DualSurfaceProcessor), OutputSpec(1), kind)
            val live = processor()
            val outputs = listOf(SurfaceOutput(), SurfaceOutput())
            outputs.forEach(helper(live)::handleFrame)
            drain(live)
            // Both outputs arrive in order, because the processor runs its tasks on one thread.
            assertEquals(outputs, live.outputs)

            // The processor is already released, so the frame's output must be closed, not added.
            val released = processor().apply { this.released.set(true) }
            val output = SurfaceOutput()
            helper(released).handleFrame(output)
            assertTrue(output.closed && released.outputs.isEmpty())

            val releasing = processor()
            val gate = CountDownLatch(1)
            // Blocks the processor thread, so the frame's task stays queued while the release
            // happens.
            releasing.execute({ gate.await() }, {})
            val late = SurfaceOutput()
            helper(releasing).handleFrame(late)
            // Set after handleFrame but before the queued task runs, so only a check made at run
            // time can close the late output.
            releasing.released.set(true)
            gate.countDown()
            drain(releasing)
            assertTrue(late.closed && releasing.outputs.isEmpty())
        }
    }

    @Test
    fun downstreamFailuresAreLoggedWithTheirTarget() {
        // Makes Log.isLoggable report debug as enabled for this tag, so code that checks it before
        // logging writes a record.
        ShadowLog.setLoggable("DualSurfaceProcessorNode", Log.DEBUG)
        // A cancellation on the dual node is expected to give a single debug record, while the
        // plain node's error below gives a warning.
        CaptureHelper(null, OutputSpec(2), 0).handleFailure(CancellationException())
        val error = IllegalStateException()
        CaptureHelper(null, OutputSpec(5), 21).handleFailure(error)
        val debug = ShadowLog.getLogsForTag("DualSurfaceProcessorNode").single()
        assertEquals(Log.DEBUG, debug.type)
        val warning = ShadowLog.getLogsForTag("SurfaceProcessorNode").single()
        assertEquals(Log.WARN, warning.type)
        // Target 5 sets bits 1 and 4, so the message names PREVIEW|IMAGE_CAPTURE, as
        // Targets.describe would.
        assertEquals("Downstream node failed to provide Surface. Target: PREVIEW|IMAGE_CAPTURE", warning.msg)
        assertSame(error, warning.throwable)
    }

    @Test
    fun cameraDeviceOpensOnTheCameraThreads() {
        val context: Context = RuntimeEnvironment.getApplication()
        val manager = context.getSystemService(CameraManager::class.java)
        // Two cameras are registered, so opening "1" shows that the helper uses the given id and
        // not the first camera.
        for (id in listOf("0", "1")) {
            shadowOf(manager).addCamera(id, ShadowCameraCharacteristics.newCameraCharacteristics())
        }
        val opened = CountDownLatch(1)
        var device: CameraDevice? = null
        val callback = object : CameraDevice.StateCallback() {
            override fun onOpened(camera: CameraDevice) {
                device = camera
                opened.countDown()
            }

            override fun onDisconnected(camera: CameraDevice) {}

            override fun onError(camera: CameraDevice, error: Int) {}
        }
        val threads = CameraThreads()
        val helper = CaptureHelper(ServiceProvider(context), threads)
        helper.openCameraDevice("1", callback)
        // Idling the camera threads' looper runs the posted open, so onOpened fires before the
        // latch wait.
        shadowOf(threads.getHandler().looper).idle()
        assertTrue(opened.await(5, TimeUnit.SECONDS))
        assertEquals("1", device!!.id)
        // An id with no registered camera is expected to throw IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { helper.openCameraDevice("7", callback) }
    }

    @Test
    fun sessionStateReachesEveryCallback() {
        // Kind 19 exposes its callback list as secondary and its session object as primary.
        val helper = CaptureHelper(19)
        val calls = ArrayList<String>()
        repeat(2) { i ->
            (helper.secondary as CallbackList).callbacks.add(object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(session: CameraCaptureSession) {
                    calls.add("configured$i")
                    assertSame(helper.primary, session)
                }

                override fun onConfigureFailed(session: CameraCaptureSession) {
                    calls.add("failed$i")
                }

                override fun onClosed(session: CameraCaptureSession) {
                    calls.add("closed$i")
                }
            })
        }
        helper.notifyConfigured("0")
        helper.notifyClosed("0")
        helper.notifyConfigureFailed("0")
        // Each notification reaches every callback in registration order before the next
        // notification starts.
        assertEquals(listOf("configured0", "configured1", "closed0", "closed1", "failed0", "failed1"), calls)
        // With no callbacks registered, notifying must not throw.
        CaptureHelper(19).notifyConfigured("0")
    }

    @Test
    fun zoomStaysInRangeAndSetsItsKeys() {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        // A 4000x3000 active array and one settings-override value are set, so the zoom path has
        // both to report and to copy.
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 4000, 3000))
        shadowOf(characteristics).set(CameraCharacteristics.CONTROL_AVAILABLE_SETTINGS_OVERRIDES, intArrayOf(1))
        val helper = CaptureHelper(0, CameraMetadataHolder(CharacteristicsSource("0", characteristics)), Range(1.0f, 8.0f))
        // The limits come straight from the range passed to the helper.
        assertEquals(1.0f to 8.0f, helper.getMinZoom() to helper.getMaxZoom())
        assertEquals(Rect(0, 0, 4000, 3000), helper.getActiveArraySize())
        val control = RequestControl()
        // Applying 8.0 completes at once and writes both the ratio and the override value from the
        // characteristics.
        assertTrue(helper.createZoomResult(8.0f, control).isDone)
        val expected = mapOf(CaptureRequest.CONTROL_ZOOM_RATIO to 8.0f, CaptureRequest.CONTROL_SETTINGS_OVERRIDE to 1)
        assertEquals(expected, control.parameters[Priority.DEFAULT])
        // 0.5 lies below the 1.0 minimum and must be rejected.
        assertThrows(IllegalArgumentException::class.java) { helper.createZoomResult(0.5f, control) }
        helper.getAvailableZoomKeys(control)
        // Asking for the zoom keys removes them again, which leaves an empty DEFAULT map rather
        // than no map.
        assertEquals(emptyMap<Any, Any>(), control.parameters[Priority.DEFAULT])

        val plain = ShadowCameraCharacteristics.newCameraCharacteristics()
        val plainControl = RequestControl()
        // Without overrides in the characteristics, only the zoom ratio is set.
        CaptureHelper(0, CameraMetadataHolder(CharacteristicsSource("1", plain)), Range(1.0f, 2.0f)).createZoomResult(2.0f, plainControl)
        assertEquals(mapOf(CaptureRequest.CONTROL_ZOOM_RATIO to 2.0f), plainControl.parameters[Priority.DEFAULT])
    }

    @Test
    fun deviceQuirksFollowBuild() {
        val helper = CaptureHelper(0)
        // The single-int constructor leaves both primary and secondary null.
        assertNull(helper.primary)
        assertNull(helper.secondary)
        ShadowBuild.setManufacturer("QuirkLab")
        ShadowBuild.setModel("QL-GT1")
        // A fresh DeviceQuirks is made because the shared instance may already have loaded under
        // other Build values.
        val quirks = DeviceQuirks()
        // With this manufacturer and model, the green-tint quirk applies and the image-capture
        // quirk does not.
        assertNotNull(quirks.get(PreviewGreenTintQuirk::class.java))
        assertNull(quirks.get(ImageCaptureFailedForSpecificCombinationQuirk::class.java))
    }
}
