package fonts

import android.graphics.Typeface

/**
 * The result of a font request: status 0 with the typeface, or the failure status.
 */
class TypefaceResult(val typeface: Typeface?, val status: Int)
