/*
 * Starts the gateway on its own after a boot, a quick-boot power-on or an update of this app, but
 * only when auto-start is on in the settings. The service is started first, then the main screen
 * is opened in a new task.
 */
package com.norritec.gateway.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.norritec.gateway.MainActivity
import com.norritec.gateway.data.GatewaySettings

/**
 * Menyalakan gateway otomatis setelah perangkat dinyalakan / aplikasi
 * di-update / di-power-on. Cuma aktif kalau auto-start di pengaturan nyala.
 */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        if (action != Intent.ACTION_BOOT_COMPLETED &&
            action != "android.intent.action.QUICKBOOT_POWERON" &&
            action != Intent.ACTION_MY_PACKAGE_REPLACED
        ) return
        // Settings are loaded from the given context before autoStart is read.
        GatewaySettings.init(context)
        if (!GatewaySettings.autoStart) return
        // start service dulu, lalu buka UI-nya (kecuali setelah update aplikasi)
        try {
            GatewayService.start(context)
        } catch (_: Exception) { }
        // After an app update only the service is restarted, and the UI is not opened.
        if (action != Intent.ACTION_MY_PACKAGE_REPLACED) {
            try { context.startActivity(Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Exception) { }
        }
    }
}
