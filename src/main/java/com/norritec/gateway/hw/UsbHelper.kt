/*
 * Central helper for finding USB devices, building identifying strings for them and requesting
 * access permission. ensurePermission asks the system once per device key and records the key in
 * pending. A single broadcast receiver, registered lazily on the application context, clears that
 * key when the answer arrives and forwards it to onPermissionResult. SerialLink also matches
 * devices by the key() string and splits it on colons, so its vid:pid:deviceName shape matters
 * beyond this object.
 */
package com.norritec.gateway.hw

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build

/** Deteksi perangkat USB + manajemen izin terpusat satu pintu. */
object UsbHelper {

    /**
     * The same action string builds the PendingIntent and the receiver's filter, so both must
     * change together.
     */
    const val ACTION_PERMISSION = "com.norritec.gateway.USB_PERMISSION"
    const val VID_CMEDIA = 0x0D8C

    /** Callback hasil izin (dipanggil di main thread). */
    @Volatile var onPermissionResult: ((UsbDevice, Boolean) -> Unit)? = null

    /** Kunci perangkat yang permintaan izinnya masih menunggu jawaban. */
    private val pending = HashSet<String>()

    /**
     * Set before the receiver is created so later calls skip registration; one receiver serves
     * every device.
     */
    private var receiverRegistered = false

    fun manager(ctx: Context): UsbManager =
        ctx.getSystemService(Context.USB_SERVICE) as UsbManager

    /** Kunci perangkat: vid:pid:deviceName. */
    fun key(d: UsbDevice): String =
        String.format("%04x:%04x:%s", d.vendorId, d.productId, d.deviceName)

    /** Label ramah pengguna; selalu menyertakan VID:PID agar user tahu yang dipilih. */
    fun label(d: UsbDevice): String {
        // Reading either name can throw, and a failure counts as an empty name.
        val prod = try { d.productName?.trim().orEmpty() } catch (e: Exception) { "" }
        val manu = try { d.manufacturerName?.trim().orEmpty() } catch (e: Exception) { "" }
        val base = listOf(manu, prod).filter { it.isNotEmpty() }.joinToString(" ")
        // With both names empty and IDs 0x1234 and 0xABCD, the result is "USB (1234:ABCD)"; IDs
        // here are upper-case while key() uses lower-case, so labels cannot stand in for keys.
        return String.format((base.ifEmpty { "USB" }) + " (%04X:%04X)", d.vendorId, d.productId)
    }

    /**
     * Pastikan izin USB ke [d].
     * - true  → sudah punya izin (boleh buka).
     * - false → BELUM punya izin; dialog diminta via PendingIntent.
     *           Pemanggil cukup tunggu `onPermissionResult`. Permintaan ganda
     *           untuk perangkat yang sama diblok lewat `pending`.
     */
    fun ensurePermission(ctx: Context, d: UsbDevice): Boolean {
        val mgr = manager(ctx)
        // When permission is already held, nothing is registered or requested.
        if (mgr.hasPermission(d)) return true

        registerReceiver(ctx)
        val k = key(d)
        // add fails when the key is already pending, so a second call before the answer shows no
        // new dialog and just returns false.
        synchronized(pending) { if (!pending.add(k)) return false }

        // From API 31 a PendingIntent must declare mutability; it is mutable so the system can
        // attach the device and grant extras that the receiver reads.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            PendingIntent.FLAG_MUTABLE else 0
        val intent = Intent(ACTION_PERMISSION).setPackage(ctx.packageName)
        // Using deviceId as the request code keeps each device's PendingIntent separate, and
        // setPackage limits the broadcast to this app.
        val pi = PendingIntent.getBroadcast(ctx, d.deviceId, intent, flags)
        try { mgr.requestPermission(d, pi) } catch (e: Exception) {
            // If the request throws, the key is removed so a later call may ask again.
            synchronized(pending) { pending.remove(k) }
        }
        // false is returned even after a request, because the answer only arrives later through
        // the receiver.
        return false
    }

    private fun registerReceiver(ctx: Context) {
        if (receiverRegistered) return
        receiverRegistered = true
        val r = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                if (i.action != ACTION_PERMISSION) return
                val dev = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    i.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
                else @Suppress("DEPRECATION") i.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                if (dev == null) return
                val granted = i.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                // pending is cleared before the callback, so a handler that calls ensurePermission
                // again is not blocked.
                synchronized(pending) { pending.remove(key(dev)) }
                onPermissionResult?.invoke(dev, granted)
            }
        }
        val f = IntentFilter(ACTION_PERMISSION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The receiver is registered on the application context so it is not tied to the
            // caller's lifetime; from API 33 an export flag is required, and it is registered as
            // not exported.
            ctx.applicationContext.registerReceiver(r, f, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            ctx.applicationContext.registerReceiver(r, f)
        }
    }

    /** Perangkat C-Media CM108/CM119 (berisi antarmuka HID) -- target native GPIO. */
    fun findCm108(ctx: Context): List<UsbDevice> {
        // A device matches on vendor ID plus at least one HID interface; Cm108Gpio.open uses the
        // first match.
        return manager(ctx).deviceList.values.filter { d ->
            d.vendorId == VID_CMEDIA && (0 until d.interfaceCount).any {
                d.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_HID
            }
        }
    }
}
