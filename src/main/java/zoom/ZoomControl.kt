/*
 * Zoom limits and the active array, plus zoom requests that write through a RequestControl and
 * report back as a PendingResult.
 */
package zoom

import android.graphics.Rect
import jobs.PendingResult
import session.RequestControl

/**
 * The zoom of a camera: its range, its active array, and the requests that set or remove zoom.
 */
interface ZoomControl {
    fun getActiveArraySize(): Rect

    fun getMinZoom(): Float

    fun getMaxZoom(): Float

    fun getAvailableZoomKeys(control: RequestControl): PendingResult

    fun createZoomResult(zoomRatio: Float, control: RequestControl): PendingResult
}
