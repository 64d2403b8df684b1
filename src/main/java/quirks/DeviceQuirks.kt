/*
 * Looks up device quirks by class from a list built once per DeviceQuirks object; a quirk whose
 * load returns null is dropped.
 */
package quirks

import androidx.camera.core.internal.compat.quirk.ImageCaptureFailedForSpecificCombinationQuirk
import androidx.camera.core.internal.compat.quirk.PreviewGreenTintQuirk

/**
 * The quirks of this device, loaded once at construction: each quirk class decides from Build
 * whether it applies.
 */
class DeviceQuirks {
    private val quirks = listOfNotNull(ImageCaptureFailedForSpecificCombinationQuirk.load(), PreviewGreenTintQuirk.load())

    /**
     * The loaded quirk of that class, or null when it does not apply.
     */
    fun <T> get(cls: Class<T>): T? = quirks.firstOrNull { cls.isInstance(it) }?.let { cls.cast(it) }

    companion object {
        /**
         * Created on first use, so it reflects Build as it was then; later Build changes need a
         * fresh DeviceQuirks.
         */
        val instance by lazy { DeviceQuirks() }
    }
}
