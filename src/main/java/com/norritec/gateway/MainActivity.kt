/*
 * The gateway's one screen, built in code: status (redrawn through GatewayState's listener),
 * channel and connection, accounts, the settings GatewayService reads, hardware tests, the user
 * database and updates. It starts GatewayService and talks to it through GatewayService.instance.
 */
package com.norritec.gateway

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import com.norritec.gateway.data.ChannelRepository
import com.norritec.gateway.data.GatewaySettings
import com.norritec.gateway.data.UserDatabase
import com.norritec.gateway.data.UserProfile
import com.norritec.gateway.hw.SerialLink
import com.norritec.gateway.hw.UsbHelper
import com.norritec.gateway.service.GatewayService
import com.norritec.gateway.service.GatewayState
import com.norritec.gateway.service.Updater
import com.norritec.gateway.ui.Ui

/**
 * Builds the whole screen in onCreate as one vertical column. Every helper below adds its view at
 * the end of that column, or at the end of the box set by inBox, so the order of the calls is the
 * order on screen.
 */
class MainActivity : Activity() {

    /**
     * Text, background and heading colours used by the helpers. toInt() turns each unsigned hex
     * literal into the signed Int that Android's colour setters take.
     */
    private val fg = 0xFFEEF1F7.toInt()
    private val bg = 0xFF151A24.toInt()
    private val accent = 0xFF7FB2FF.toInt()
    private val st = GatewayState

    private lateinit var root: LinearLayout
    private lateinit var linkView: TextView
    private lateinit var callerView: TextView
    private lateinit var levelView: TextView
    private lateinit var hwView: TextView
    private lateinit var errorView: TextView
    private lateinit var heardView: TextView
    private lateinit var channelSpinner: Spinner
    private lateinit var accountSpinner: Spinner
    private lateinit var accountMsg: TextView
    private lateinit var callField: EditText
    private lateinit var passField: EditText
    private lateinit var idField: EditText
    private lateinit var dbView: TextView
    private lateinit var updateView: TextView
    /**
     * Lazy, so this column is created on first use inside onCreate. buildSettings empties and
     * refills this one box, so a rebuild stays in place under its header.
     */
    private val settingsBox by lazy { column() }

    /**
     * Read fresh on every use. It is null until the started service has set its instance, and each
     * service?.call does nothing then.
     */
    private val service: GatewayService? get() = GatewayService.instance
    /**
     * Kept in a field so that onDestroy hands removeListener the same object that addListener
     * received.
     */
    private val listener: () -> Unit = { redraw() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Settings and channels are initialised before anything reads them: the service start, the
        // channel spinner and redraw all use this data.
        GatewaySettings.init(this)
        ChannelRepository.init(this)
        // The runtime permission check exists only from API 23. Below that, RECORD_AUDIO is
        // granted at install.
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 1)
        }
        // Started here, before any view exists. GatewayService.instance may still be null when the
        // first button is pressed, which connect() handles.
        GatewayService.start(this)

        root = column().apply { setBackgroundColor(bg); val p = Ui.dp(this@MainActivity, 12f); setPadding(p, p, p, p) }
        // The ScrollView lets the long column scroll on small screens.
        setContentView(ScrollView(this).apply { setBackgroundColor(bg); addView(root) })

        // ---- status ----
        header("Status")
        linkView = text(); callerView = text(); levelView = text(); hwView = text()
        errorView = text().apply { setTextColor(0xFFFF8A80.toInt()) }
        heardView = text()

        // ---- channel ----
        header("Channel")
        // The empty handler means picking a channel does nothing by itself. The position is read
        // only when a button below is pressed.
        channelSpinner = spinner(ChannelRepository.channels.map { it.name }, st.channelIndex) {}
        buttons("Sambung" to { connect(channelSpinner.selectedItemPosition) },
            "Putus" to { service?.setConnected(false) },
            "Sambung ulang" to { service?.setConnected(true) })

        // ---- accounts ----
        header("Akun")
        // Built directly rather than through spinner(), so its listener is active at once. Its
        // adapter and selection come from refreshAccounts.
        accountSpinner = Spinner(this).also { root.addView(it) }
        accountSpinner.onItemSelectedListener = picked { i ->
            ChannelRepository.setActiveProfile(i); fillAccount(i)
        }
        callField = field("Callsign", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS)
        passField = field("Password", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        idField = field("DMR ID", InputType.TYPE_CLASS_NUMBER)
        accountMsg = text()
        buttons("Tambah" to {
            val p = accountInput()
            // If accountInput returns null, it has already written its own message. A false result
            // from addProfile is reported as the profile limit being reached.
            if (p != null) accountMsg.text = if (ChannelRepository.addProfile(p)) "Akun ${p.callsign} ditambahkan"
                else "Tidak bisa menambah: maksimal ${ChannelRepository.MAX_PROFILES} akun"
            refreshAccounts()
        }, "Simpan" to {
            // Overwrites the profile at the selected position with the field values. Nothing is
            // stored when the input is invalid.
            accountInput()?.let { ChannelRepository.updateProfile(accountSpinner.selectedItemPosition, it); accountMsg.text = "Akun disimpan" }
            refreshAccounts()
        }, "Hapus" to {
            // Deletes by position. refreshAccounts then reloads the list and selects
            // activeProfileIndex again.
            ChannelRepository.deleteProfile(accountSpinner.selectedItemPosition); refreshAccounts()
        })
        buttons("Pakai akun ini untuk channel" to {
            // Links the two selections by position, channel index to profile index.
            ChannelRepository.setChannelProfile(channelSpinner.selectedItemPosition, accountSpinner.selectedItemPosition)
            accountMsg.text = "Channel ${channelSpinner.selectedItem} memakai akun ${accountSpinner.selectedItem}"
        })
        refreshAccounts()

        // ---- settings ----
        header("Setelan")
        // The box is added at this point so that buildSettings can later refill it without moving
        // it.
        root.addView(settingsBox)
        buildSettings()

        // ---- hardware ----
        header("Hardware")
        buttons("Test PTT" to { service?.testPtt(2000) },
            "Scan ulang" to { service?.rescanHardware(); buildSettings() })

        // ---- user database ----
        header("Database pengguna")
        val lookup = field("Callsign / DMR ID", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS)
        dbView = text()
        buttons("Cari" to {
            val q = lookup.text.toString().trim()
            // Text that parses as an Int is tried as a DMR ID first. When it is not a number, or
            // no user has that ID, it falls back to a callsign lookup. For example, "3101234" with
            // no ID match is then looked up as a callsign.
            val r = q.toIntOrNull()?.let { UserDatabase.lookupById(it) } ?: UserDatabase.lookupByCallsign(q)
            dbView.text = r?.let { "${it.callsign} (${it.radioId}) ${it.firstName} ${it.lastName}, ${it.city} ${it.state}, ${it.country}" }
                ?: "$q tidak ditemukan (${UserDatabase.recordCount} data)"
        }, "Sync" to {
            dbView.text = "Sinkronisasi..."
            // The result is applied through runOnUiThread, because dbView may only be touched on
            // the UI thread.
            UserDatabase.syncFromNetwork(this) { r -> runOnUiThread { dbView.text = r.message } }
        })

        // ---- updates ----
        header("Update")
        updateView = text()
        buttons("Periksa" to { Updater.check(this, false) },
            "Unduh" to { Updater.download(this) },
            "Pasang" to { Updater.install(this) })

        // Registered only after every lateinit view is assigned, because redraw writes to all of
        // them. The direct call then fills the screen once without waiting for a state change.
        st.addListener(listener)
        redraw()
    }

    override fun onDestroy() {
        // Removed before the activity goes away, so GatewayState no longer calls redraw on its
        // dead views.
        st.removeListener(listener)
        super.onDestroy()
    }

    private fun connect(index: Int) {
        val s = service
        // With no service instance yet, the index is left in GatewayService.pendingChannel and the
        // service is started again.
        if (s != null) s.connectChannel(index) else { GatewayService.pendingChannel = index; GatewayService.start(this) }
    }

    // ---- status ----

    private fun redraw() {
        // An out-of-range channel index shows as "-" instead of throwing.
        val ch = ChannelRepository.channels.getOrNull(st.channelIndex)?.name ?: "-"
        linkView.text = "[${st.link}] ${st.linkText}  (channel: $ch)"
        linkView.setTextColor(if (st.link == GatewayState.Link.REGISTERED) 0xFF80E27E.toInt() else fg)
        val c = st.caller
        callerView.text = if (c == null) "Tidak ada panggilan"
            else "Bicara: ${c.callsign} ${c.name} | ${c.location} | ${c.country} | TG ${c.tg}"
        levelView.text = "In ${st.inLevel}  Out ${st.outLevel}  RX ${onOff(st.rfActive)}  TX jaringan ${onOff(st.txToNet)}" +
            "  PTT radio ${onOff(st.radioKeyed)}" + if (st.totLocked) "  TOT terkunci" else ""
        // Empty parts are dropped. For example, hwText "" and audioText "USB" give just "USB",
        // with no blank line.
        hwView.text = listOf(st.hwText, st.audioText).filter { it.isNotEmpty() }.joinToString("\n")
        errorView.text = st.lastError
        // Shows at most 10 entries. A line starts with "> " when the heard entry came from the
        // radio and "< " otherwise.
        heardView.text = "Terdengar:\n" + st.heard().take(10).joinToString("\n") {
            (if (it.fromRadio) "> " else "< ") + "${it.callsign} ${it.name} TG ${it.tg}"
        }
        // The percentage is appended only while DOWNLOADING. Release notes go on their own line,
        // and only when they are not empty.
        updateView.text = "${Updater.state}: ${Updater.message}" +
            (if (Updater.state == Updater.State.DOWNLOADING) " ${Updater.progress}%" else "") +
            (Updater.latest?.notes?.takeIf { it.isNotEmpty() }?.let { "\n$it" } ?: "")
    }

    private fun onOff(b: Boolean) = if (b) "ON" else "off"

    // ---- accounts ----

    private fun refreshAccounts() {
        val labels = ChannelRepository.profiles.map { "${it.callsign} (${it.norriTec})" }
        // A new adapter is built on every refresh, so added or deleted profiles show up at once.
        accountSpinner.adapter = AccountAdapter(this, labels)
        val i = ChannelRepository.activeProfileIndex
        accountSpinner.setSelection(i)
        fillAccount(i)
    }

    private fun fillAccount(i: Int) {
        // An index with no profile, for example on an empty list, leaves the fields as they are.
        val p = ChannelRepository.profiles.getOrNull(i) ?: return
        callField.setText(p.callsign); passField.setText(p.password); idField.setText(p.norriTec.toString())
    }

    private fun accountInput(): UserProfile? {
        // The callsign is stored trimmed and upper-cased. The password is taken as typed and is
        // not checked, so it may be empty.
        val call = callField.text.toString().trim().uppercase()
        val id = idField.text.toString().trim().toIntOrNull()
        if (call.isEmpty() || id == null) { accountMsg.text = "Isi callsign dan DMR ID"; return null }
        return UserProfile(call, passField.text.toString(), id)
    }

    // ---- settings ----

    private fun buildSettings() {
        val s = GatewaySettings
        // Clearing first lets buildSettings be called again (after a rescan or Reset EQ) without
        // doubling the views.
        settingsBox.removeAllViews()
        inBox(settingsBox) {
            choice("Trigger", GatewaySettings.Trigger.values().toList(), s.trigger) { s.trigger = it }
            choice("PTT keluar", GatewaySettings.PttOut.values().toList(), s.pttOut) { s.pttOut = it }
            choice("Pin COS", GatewaySettings.CosPin.values().toList(), s.cosPin) { s.cosPin = it }
            check("COS aktif tinggi", s.cosActiveHigh) { s.cosActiveHigh = it }
            val drivers = SerialLink.findDrivers(this)
            // Index 0 stands for automatic choice, with an empty key. A saved device that is no
            // longer attached makes indexOf return -1, and the coercion maps that to index 0,
            // "Otomatis".
            val keys = listOf("") + drivers.map { UsbHelper.key(it.device) }
            val labels = listOf("Otomatis") + drivers.map { "${UsbHelper.label(it.device)} ${SerialLink.chipName(it)}" }
            label("USB-COM")
            spinner(labels, keys.indexOf(s.serialDevice).coerceAtLeast(0)) { s.serialDevice = keys[it] }
            number("CM108 GPIO PTT (1-8)", s.cm108PttGpio) { s.cm108PttGpio = it }
            number("CM108 bit COS (0-3)", s.cm108CosBit) { s.cm108CosBit = it }
            number("Sensitivitas VOX (1-100)", s.voxSensitivity) { s.voxSensitivity = it }
            number("VOX hang (ms)", s.voxHangMs) { s.voxHangMs = it }
            number("TOT (detik)", s.totSeconds) { s.totSeconds = it }
            number("Tail PTT (ms)", s.pttTailMs) { s.pttTailMs = it }
            // With no running service the list is empty and only "Default" is offered.
            device("Audio masuk", service?.audioInputs().orEmpty().map { it.id to it.name }, s.inputDeviceId) { id, n ->
                s.inputDeviceId = id; s.inputDeviceName = n
            }
            device("Audio keluar", service?.audioOutputs().orEmpty().map { it.id to it.name }, s.outputDeviceId) { id, n ->
                s.outputDeviceId = id; s.outputDeviceName = n
            }
            number("Gain masuk (%)", s.inputGain) { s.inputGain = it }
            number("Gain keluar (%)", s.outputGain) { s.outputGain = it }
            number("Peredam noise (0-100)", s.noiseReduce) { s.noiseReduce = it }
            for (k in GatewaySettings.EQ_KEYS) number("EQ $k (dB)", s.eq(k), signed = true) { s.setEq(k, it) }
            // A rebuild makes the EQ fields show the values left by resetEq.
            buttons("Reset EQ" to { s.resetEq(); buildSettings() })
            check("Simplex", s.simplex) { s.simplex = it }
            check("Nyala otomatis", s.autoStart) { s.autoStart = it }
        }
    }

    private fun <T> choice(label: String, items: List<T>, current: T, set: (T) -> Unit) {
        label(label)
        // When current is not in items, indexOf gives -1 and spinner() skips setSelection, so the
        // first item shows.
        spinner(items.map { it.toString() }, items.indexOf(current)) { set(items[it]) }
    }

    private fun device(label: String, list: List<Pair<Int, String>>, current: Int, set: (Int, String) -> Unit) {
        // Id 0 means the system default and is stored with an empty name. An id that is not in the
        // list falls back to index 0.
        val all = listOf(0 to "Default") + list
        label(label)
        spinner(all.map { it.second }, all.indexOfFirst { it.first == current }.coerceAtLeast(0)) {
            set(all[it].first, if (all[it].first == 0) "" else all[it].second)
        }
    }

    private fun check(label: String, value: Boolean, set: (Boolean) -> Unit) {
        add(CheckBox(this).apply {
            text = label; setTextColor(fg); isChecked = value
            // The listener is attached after isChecked is set, so showing the saved value does not
            // write it back.
            setOnCheckedChangeListener { _, b -> set(b) }
        })
    }

    /** A number field; the value is stored when the field loses focus or Enter is pressed. */
    private fun number(label: String, value: Int, signed: Boolean = false, set: (Int) -> Unit) {
        // The signed flag lets the keyboard accept a minus sign, which the EQ fields need.
        val f = field(label, InputType.TYPE_CLASS_NUMBER or (if (signed) InputType.TYPE_NUMBER_FLAG_SIGNED else 0))
        f.setText(value.toString())
        // Empty or non-numeric text is ignored and the previous setting stays. The trailing Unit
        // gives the lambda the type () -> Unit.
        val store = { f.text.toString().trim().toIntOrNull()?.let(set); Unit }
        f.setOnFocusChangeListener { _, has -> if (!has) store() }
        // Returning false lets the editor carry out its default action as well.
        f.setOnEditorActionListener { _, _, _ -> store(); false }
    }

    // ---- view helpers ----

    /** Views added inside [block] go to [box] instead of the screen's column. */
    private var target: LinearLayout? = null
    /**
     * finally restores target even when block throws. target is reset to null, not to an earlier
     * box, so inBox calls do not nest.
     */
    private fun inBox(box: LinearLayout, block: () -> Unit) { target = box; try { block() } finally { target = null } }
    private fun add(v: View) = (target ?: root).addView(v)

    private fun column() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

    private fun text(): TextView = TextView(this).apply { setTextColor(fg); textSize = 15f }.also { add(it) }

    private fun label(s: String) { text().apply { text = s; setTextColor(accent) } }

    private fun header(s: String) {
        text().apply {
            text = s; textSize = 18f; setTextColor(accent)
            setPadding(0, Ui.dp(this@MainActivity, 14f), 0, Ui.dp(this@MainActivity, 4f))
        }
    }

    /**
     * The same text serves as both the label above the field and the field's hint.
     */
    private fun field(hint: String, type: Int): EditText {
        label(hint)
        return EditText(this).apply {
            this.hint = hint; inputType = type; setTextColor(fg); setHintTextColor(0xFF8A93A6.toInt())
        }.also { add(it) }
    }

    private fun spinner(items: List<String>, selected: Int, onPick: (Int) -> Unit): Spinner {
        val sp = Spinner(this)
        sp.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, items).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        sp.setBackgroundColor(0xFF243044.toInt())
        // A selected index outside the items leaves the spinner on its first item.
        if (selected in items.indices) sp.setSelection(selected)
        add(sp)
        // The listener is set after the first selection, so building the view stores nothing.
        sp.post { sp.onItemSelectedListener = picked(onPick) }
        return sp
    }

    private fun picked(onPick: (Int) -> Unit) = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) { onPick(pos) }
        override fun onNothingSelected(p: AdapterView<*>?) {}
    }

    private fun buttons(vararg list: Pair<String, () -> Unit>) {
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        for ((label, action) in list) {
            // Each button gets width 0 with weight 1, so the buttons share the row equally. Three
            // buttons take a third each.
            row.addView(Button(this).apply {
                text = label; setTextColor(fg); setBackgroundColor(0xFF2F4A78.toInt())
                setOnClickListener { action() }
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                val m = Ui.dp(this@MainActivity, 3f); setMargins(m, m, m, m)
            })
        }
        add(row)
    }
}
