// Stand-in for two device quirk classes of the androidx camera library, which no registry here
// serves. The rules below are this project's own test rules, not the library's: each quirk
// applies only to a device that Build names as made by "QuirkLab".
package androidx.camera.core.internal.compat.quirk

import android.os.Build

/**
 * Applies when Build.MANUFACTURER is "QuirkLab" and Build.MODEL starts with "QL-IC".
 */
class ImageCaptureFailedForSpecificCombinationQuirk {
    companion object {
        fun load() = if (Build.MANUFACTURER == "QuirkLab" && Build.MODEL.startsWith("QL-IC")) {
            ImageCaptureFailedForSpecificCombinationQuirk()
        } else {
            null
        }
    }
}

/**
 * Applies when Build.MANUFACTURER is "QuirkLab" and Build.MODEL starts with "QL-GT".
 */
class PreviewGreenTintQuirk {
    companion object {
        fun load() = if (Build.MANUFACTURER == "QuirkLab" && Build.MODEL.startsWith("QL-GT")) PreviewGreenTintQuirk() else null
    }
}
