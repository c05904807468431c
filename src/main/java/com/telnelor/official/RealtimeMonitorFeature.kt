/*
 * Builds the screens that set up, control and switch a floating monitor overlay run by
 * RealtimeMonitorService. Shown metrics are a bitmask saved in the TelnelorPrefs key MonitorRows,
 * and the size is a float scale saved in MonitorScale. The setup dialog saves both and then starts
 * the overlay through toggleRealtimeMonitor. The runtime sheet sends action intents to the running
 * service instead. toggleRealtimeMonitor is the one on/off path: it keeps isMonitorEnabled, the
 * MonitorEnabled pref and the status TextView in step with the service.
 */
package com.telnelor.official

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.SystemClock
import android.provider.Settings
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.edit
import es.dmoral.toasty.Toasty
import kotlin.math.abs

// metric rows: each label string resource ↔ its bitmask value
private val MONITOR_ROW_DEFS = listOf(
    R.string.monitor_row_cpu to 0x01,
    R.string.monitor_row_ram to 0x02,
    R.string.monitor_row_sto to 0x04,
    R.string.monitor_row_bat to 0x08,
    R.string.monitor_row_disp to 0x10,
    R.string.monitor_row_net to 0x20
)
/**
 * Scale per size preset: index 0 small, 1 medium, 2 large. Both sheets index this array by row
 * position, so sizeNames and the presetRow labels must keep this order.
 */
private val MONITOR_SCALES = floatArrayOf(0.75f, 1.0f, 1.4f)

/** Small bold heading above a group of toggle/preset rows inside a sheet. */
internal fun sectionTitle(ctx: Context, @StringRes res: Int) = TextView(ctx).apply {
    text = ctx.getString(res)
    textSize = 13f
    setTypeface(typeface, Typeface.BOLD)
    setTextColor(Ui.onSurfaceVariant(ctx))
    setPadding(dp(ctx, 4), dp(ctx, 18), dp(ctx, 4), 0)
}

/**
 * Pre-enable dialog shown from the toggle. Lets the user choose which metric rows the
 * overlay shows and its default size before it appears. "Show monitor" saves the chosen
 * rows + size, then turns the overlay on.
 */
fun MainActivity.showMonitorSetupDialog() {
    val act = this
    // Without overlay permission the dialog is never built; the user is sent to the system page
    // for this package and has to open it again.
    if (!Settings.canDrawOverlays(act)) {
        startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
        Toasty.info(act, getString(R.string.toast_allow_overlay), Toast.LENGTH_LONG, true).show()
        return
    }
    val prefs = getSharedPreferences("TelnelorPrefs", Context.MODE_PRIVATE)
    // A stored 0 is read as 0x3F (all six bits), so the dialog always opens with at least one
    // metric checked.
    var rows = prefs.getInt("MonitorRows", 0x3F).let { if (it == 0) 0x3F else it }
    val savedScale = prefs.getFloat("MonitorScale", 1.0f)
    // Picks the preset nearest the saved scale, e.g. 1.3f is 0.3 from 1.0 but 0.1 from 1.4, so
    // index 2. On a tie the first index wins. The fallback 1 is used only if the array were empty.
    val sizeIdx = MONITOR_SCALES.indices.minByOrNull { abs(MONITOR_SCALES[it] - savedScale) } ?: 1
    // Stays null until a size row is tapped, so saving without a tap leaves MonitorScale as it was
    // rather than snapping it to a preset.
    var size: Int? = null
    val sizeNames = listOf(R.string.monitor_size_small, R.string.monitor_size_medium, R.string.monitor_size_large)

    val content = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
    val metrics = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
    val sizes = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }

    // Every tap rebuilds all rows from rows. XOR flips one bit, e.g. 0x05 with CPU tapped gives
    // 0x04. With only 0x01 left, the same tap gives 0, which is refused with a toast, and the
    // redraw shows the row checked again.
    fun renderMetrics() {
        metrics.removeAllViews()
        MONITOR_ROW_DEFS.forEach { (labelRes, bit) ->
            val label = getString(labelRes)
            metrics.addView(optionRow(act, label, null, null, false, (rows and bit) != 0) {
                val next = rows xor bit
                if (next != 0) rows = next else Toasty.info(act, getString(R.string.monitor_keep_one), Toast.LENGTH_SHORT, true).show()
                renderMetrics()
            })
        }
    }
    // Single choice: the tapped index is highlighted, or the preset nearest the saved scale until
    // a tap.
    fun renderSizes() {
        sizes.removeAllViews()
        sizeNames.forEachIndexed { i, nameRes ->
            val name = getString(nameRes)
            sizes.addView(optionRow(act, name, null, null, false, i == (size ?: sizeIdx)) {
                size = i; renderSizes()
            })
        }
    }
    renderMetrics()
    renderSizes()

    content.addView(infoCard(act, getString(R.string.monitor_steps), Ui.accent(act)))
    content.addView(sectionTitle(act, R.string.monitor_show))
    content.addView(metrics)
    content.addView(sectionTitle(act, R.string.monitor_section_size))
    content.addView(sizes)

    // Cancel has no handler, so changes made in the dialog are dropped and nothing is written.
    Sheet(act)
        .icon(R.drawable.ic_monitor)
        .title(getString(R.string.monitor_sheet_title))
        .message(getString(R.string.dlg_monitor_msg))
        .content(content)
        .button(getString(R.string.btn_cancel), SheetStyle.TEXT)
        .button(getString(R.string.btn_show_monitor), SheetStyle.PRIMARY) {
            // Save the requested rows + size, then show the badge if it isn't on yet.
            prefs.edit {
                putInt("MonitorRows", rows)
                size?.let { putFloat("MonitorScale", MONITOR_SCALES[it]) }
            }
            // Called only when the overlay is off, because toggleRealtimeMonitor would otherwise
            // stop a running overlay.
            if (!isMonitorEnabled) toggleRealtimeMonitor()
        }
        .show()
}

/**
 * Runtime-control sheet for the overlay while it's already on: move the badge, change
 * its size, choose the shown metric rows, reset its position or turn it off.
 */
fun MainActivity.showMonitorSheet() {
    val act = this
    val prefs = getSharedPreferences("TelnelorPrefs", Context.MODE_PRIVATE)
    // A stored 0 is not replaced here, unlike in the setup dialog.
    var rows = prefs.getInt("MonitorRows", 0x3F)
    var dialog: Sheet? = null

    // Each control reaches the running service as a startService call with an action string. Only
    // the size action adds the scale extra.
    fun send(a: String, scale: Float? = null) {
        val i = Intent(act, RealtimeMonitorService::class.java).setAction(a)
        scale?.let { i.putExtra("scale", it) }
        startService(i)
    }

    val content = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
    content.addView(infoCard(act, getString(R.string.monitor_running_info), Ui.accent(act)))

    // 1. Position — closes the sheet and puts the overlay into move mode.
    content.addView(optionRow(act,
        getString(R.string.monitor_move),
        getString(R.string.monitor_move_desc),
        AppCompatResources.getDrawable(act, R.drawable.ic_monitor)) {
        // dialog is assigned after the content is built, and this lambda reads it only at tap
        // time.
        dialog?.dismiss()
        send("com.telnelor.official.MONITOR_EDIT")
    })

    // 2. Size — one tap, sent to the running service.
    content.addView(sectionTitle(act, R.string.monitor_size))
    // The chosen scale goes straight to the service, and this sheet does not write MonitorScale.
    val sizePresets = presetRow(
        act,
        listOf(
            getString(R.string.monitor_size_small),
            getString(R.string.monitor_size_medium),
            getString(R.string.monitor_size_large)
        )
    ) { idx -> send("com.telnelor.official.MONITOR_SIZE", MONITOR_SCALES[idx]) }
    (sizePresets.layoutParams as? LinearLayout.LayoutParams)?.topMargin = dp(act, 8)
    content.addView(sizePresets)

    // 3. Data — multi-select, each row toggles live.
    content.addView(sectionTitle(act, R.string.monitor_show))
    val metrics = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
    fun renderMetrics() {
        metrics.removeAllViews()
        MONITOR_ROW_DEFS.forEach { (labelRes, bit) ->
            val label = getString(labelRes)
            metrics.addView(optionRow(act, label, null, null, false, (rows and bit) != 0) {
                val next = rows xor bit
                if (next != 0) {
                    rows = next
                    // The MONITOR_ROWS intent carries no mask. The new value exists only in
                    // MonitorRows, which is written before the send.
                    prefs.edit().putInt("MonitorRows", rows).apply()
                    send("com.telnelor.official.MONITOR_ROWS")
                } else Toasty.info(act, getString(R.string.monitor_keep_one), Toast.LENGTH_SHORT, true).show()
                renderMetrics()
            })
        }
    }
    renderMetrics()
    content.addView(metrics)

    // Asks the service to reset the badge's position.
    content.addView(optionRow(act,
            getString(R.string.monitor_reset_pos)) {
        send("com.telnelor.official.MONITOR_RESET")
    }.also { (it.layoutParams as? LinearLayout.LayoutParams)?.topMargin = dp(act, 18) })

    dialog = Sheet(act)
        .icon(R.drawable.ic_monitor)
        .title(getString(R.string.monitor_sheet_title))
        .message(getString(R.string.monitor_sheet_msg))
        .content(content)
        .button(getString(R.string.monitor_turn_off), SheetStyle.DANGER) {
            toggleRealtimeMonitor()
        }
        .button(getString(R.string.btn_close), SheetStyle.TONAL)
        .show()
}

/**
 * Without overlay permission, it opens the settings page and returns without changing any state.
 */
fun MainActivity.toggleRealtimeMonitor() {
    val act = this
    if (!Settings.canDrawOverlays(act)) {
        startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
        Toasty.info(act, getString(R.string.toast_allow_overlay), Toast.LENGTH_LONG, true).show(); return
    }
    val svc = Intent(act, RealtimeMonitorService::class.java)
    val prefs = getSharedPreferences("TelnelorPrefs", Context.MODE_PRIVATE)
    if (isMonitorEnabled) {
        // The flag, pref and label are changed only after stopService has been called.
        stopService(svc); isMonitorEnabled = false
        prefs.edit { putBoolean("MonitorEnabled", false) }
        findViewById<TextView>(R.id.tvStatusMonitor).text = getString(R.string.status_disabled)
        Toasty.success(act, getString(R.string.toast_monitor_off), Toast.LENGTH_SHORT, true).show()
    } else {
        // Grace period of 2.5s from now while the overlay starts up.
        overlayGraceUntil = SystemClock.elapsedRealtime() + 2500L
        startService(svc)
        isMonitorEnabled = true
        prefs.edit { putBoolean("MonitorEnabled", true) }
        findViewById<TextView>(R.id.tvStatusMonitor).text = getString(R.string.status_enabled)
        Toasty.success(act, getString(R.string.monitor_toast_ready), Toast.LENGTH_LONG, true).show()
        // The interstitial ad is shown only on the enabling path, after the state and toast are
        // updated.
        showInterstitialAd()
    }
}
