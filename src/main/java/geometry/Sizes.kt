/*
 * Size helpers. area returns a Long, so a large width times height does not overflow Int.
 */
package geometry

import android.graphics.Rect
import android.util.Size

object Sizes {
    fun fromRect(rect: Rect) = Size(rect.width(), rect.height())

    fun area(size: Size) = size.width.toLong() * size.height
}
