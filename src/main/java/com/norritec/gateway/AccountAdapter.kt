/*
 * Styles the account spinner's rows by letting ArrayAdapter inflate or recycle the standard
 * spinner item, then reapplying text colour, size and padding on every call.
 */
package com.norritec.gateway

import android.widget.ArrayAdapter
import android.widget.TextView
import com.norritec.gateway.ui.Ui

/**
 * Adapter spinner akun: teks label rapi,
 * di daftar (dropdown) maupun di baris yang dipilih.
 */
class AccountAdapter(ctx: MainActivity, labels: List<String>) :
    ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, labels) {

    override fun getView(position: Int, convertView: android.view.View?, parent: android.view.ViewGroup): android.view.View {
        // The cast holds because simple_spinner_item is a single TextView.
        val tv = super.getView(position, convertView, parent) as TextView
        tv.setTextColor(0xFFEEF1F7.toInt())
        tv.textSize = 16f
        // Only left padding is set, so top, right and bottom become 0.
        tv.setPadding(Ui.dp(tv.context, 12f), 0, 0, 0)   // jangan nempel ke tepi
        return tv
    }

    override fun getDropDownView(position: Int, convertView: android.view.View?, parent: android.view.ViewGroup): android.view.View {
        val tv = super.getDropDownView(position, convertView, parent) as TextView
        tv.setTextColor(0xFFEEF1F7.toInt())
        // Only dropdown rows get the dark background, while the collapsed row keeps its own.
        tv.setBackgroundColor(0xFF151A24.toInt())
        tv.textSize = 16f
        val pad = Ui.dp(tv.context, 12f)
        tv.setPadding(pad, pad, pad, pad)
        return tv
    }
}
