/*
 * Small view helpers shared by the screens that build their views in code.
 */
package com.norritec.gateway.ui

import android.content.Context
import android.util.TypedValue
import java.util.Locale

object Ui {
    /** Converts density-independent pixels to whole pixels for this context's screen. */
    fun dp(ctx: Context, v: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, ctx.resources.displayMetrics).toInt()
}

/** English country name for an ISO 3166 two-letter code, or the code itself when unknown. */
fun iso2ToCountryName(code: String): String =
    Locale("", code.uppercase()).getDisplayCountry(Locale.ENGLISH).ifEmpty { code }
