/*
 * Reads the screen's size and density through wm, lets the user choose a direct change or a
 * floating panel, and for a direct change applies the new values and then offers a timed revert.
 * parseScreenSpec turns wm's output into a ScreenSpec whose restoreCmd reproduces that exact
 * state, including whether each value was overridden or left at its reset value. The direct path
 * runs showDirectResolutionDialog, then applyResolution, then showKeepResolutionSheet, whose
 * countdown runs the old restoreCmd unless Keep is pressed. MIN_RES_SIDE, DPI_RANGE and
 * applyResCmd are internal, shared beyond these sheets.
 */
package com.telnelor.official

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.LinearLayout
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import es.dmoral.toasty.Toasty

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Smallest width or height (px) either mode applies. */
internal const val MIN_RES_SIDE = 480

/** Densities (dpi) either mode applies. */
internal val DPI_RANGE = 120..800

/** Seconds the keep-or-revert sheet waits before putting the old screen back. */
private const val REVERT_SECONDS = 15

/** The screen as `wm size` and `wm density` report it: the physical values and the ones in effect. */
internal data class ScreenSpec(val physW: Int, val physH: Int, val physDpi: Int, val w: Int, val h: Int, val dpi: Int,
                               val sizeOverridden: Boolean, val dpiOverridden: Boolean) {
    /** The `wm` commands that put this exact state back. */
    val restoreCmd: String
        get() = (if (sizeOverridden) "wm size ${w}x$h" else "wm size reset") + " && " +
            (if (dpiOverridden) "wm density $dpi" else "wm density reset")

    /** "WxH · N dpi" as the badge shows it. */
    val label: String get() = "${w}x$h · $dpi dpi"
}

/** Reads the output of `wm size; wm density`; an override line wins over the physical one. Null if unreadable. */
internal fun parseScreenSpec(out: String): ScreenSpec? {
    // Example: "Physical size: 1080x2400" with "Override size: 720x1600" gives a physical size of
    // 1080 by 2400 and an effective size of 720 by 1600.
    fun size(kind: String) = Regex("$kind size:\\s*(\\d+)x(\\d+)").find(out)?.destructured
        ?.let { (w, h) -> w.toInt() to h.toInt() }
    fun density(kind: String) = Regex("$kind density:\\s*(\\d+)").find(out)?.groupValues?.get(1)?.toInt()
    // Without both physical lines there is nothing to fall back to, so the whole parse gives null.
    val phys = size("Physical") ?: return null
    val physDpi = density("Physical") ?: return null
    val size = size("Override")
    val dpi = density("Override")
    // The override flags come from whether those lines were found; with no density override, dpi
    // equals the physical dpi and restoreCmd uses "wm density reset".
    return ScreenSpec(phys.first, phys.second, physDpi, (size ?: phys).first, (size ?: phys).second, dpi ?: physDpi,
        size != null, dpi != null)
}

/** The `wm` commands that apply a size and, when given, a density. */
internal fun applyResCmd(w: Int, h: Int, dpi: Int?) = "wm size ${w}x$h" + (dpi?.let { " && wm density $it" } ?: "")

/**
 * Reads the current screen and lets the user change it directly (with a
 * keep-or-revert countdown) or from a floating panel over games.
 */
fun MainActivity.showResolutionModeDialog() {
    if (!hasShizukuPermission()) return
    lifecycleScope.launch(Dispatchers.IO) {
        // Both wm commands run in one shell call, and their combined output is parsed together.
        val spec = parseScreenSpec(runAdbCommandWithResult("wm size; wm density"))
        withContext(Dispatchers.Main) {
            // Nothing is shown if the activity started finishing during the read.
            if (isFinishing) return@withContext
            if (spec == null) {
                Toasty.error(this@showResolutionModeDialog, getString(R.string.toast_res_fail), Toast.LENGTH_SHORT, true).show()
                return@withContext
            }
            resolutionModeSheet(spec)
        }
    }
}

/** The direct / floating choice for the screen [spec]. */
private fun MainActivity.resolutionModeSheet(spec: ScreenSpec) {
    val sheet = Sheet(this)
    val rows = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    rows.addView(optionRow(this, getString(R.string.res_direct), getString(R.string.res_direct_desc),
        Ui.drawable(this, R.drawable.ic_resolution)) {
        // Each option closes this sheet before moving on, so only one sheet is open at a time.
        sheet.dismiss()
        showDirectResolutionDialog(spec)
    })
    rows.addView(optionRow(this, getString(R.string.res_floating), getString(R.string.res_floating_desc),
        Ui.drawable(this, R.drawable.ic_tune)) {
        sheet.dismiss()
        startFloatingResolution()
    })
    sheet.icon(R.drawable.ic_resolution)
        .title(getString(R.string.res_title))
        .message(getString(R.string.res_current, spec.label))
        .content(rows)
        .button(getString(R.string.btn_cancel), SheetStyle.TEXT)
        .show()
}

/** Starts the floating panel, first sending the user to the overlay permission if it is missing. */
private fun MainActivity.startFloatingResolution() {
    // Without the overlay permission the user is sent to its settings page and the panel is not
    // started; a later tap starts it once the permission is granted.
    if (!Settings.canDrawOverlays(this)) {
        startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
        Toasty.info(this, getString(R.string.toast_allow_overlay), Toast.LENGTH_LONG, true).show()
        return
    }
    startService(Intent(this, FloatingResolutionService::class.java))
    Toasty.success(this, getString(R.string.toast_float_ready), Toast.LENGTH_SHORT, true).show()
}

/** Width, height and DPI fields filled with [spec]'s values; applying them leads to the keep-or-revert sheet. */
private fun MainActivity.showDirectResolutionDialog(spec: ScreenSpec) {
    // Each hint carries the current value, so it stays visible if the field is cleared.
    val wField = numberField(this, getString(R.string.hint_width_now, spec.w), spec.w)
    val hField = numberField(this, getString(R.string.hint_height_now, spec.h), spec.h)
    val dpiField = numberField(this, getString(R.string.hint_dpi_now, spec.dpi), spec.dpi)
    val sheet = Sheet(this)
    sheet.icon(R.drawable.ic_resolution)
        .title(getString(R.string.dlg_change_res))
        .message(getString(R.string.dlg_change_res_msg))
        .content(wField)
        .content(hField)
        .content(dpiField)
        .content(infoCard(this, getString(R.string.info_dpi)).apply {
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = dp(this@showDirectResolutionDialog, 12) }
        })
        .button(getString(R.string.btn_cancel), SheetStyle.TEXT)
        .button(getString(R.string.btn_apply), SheetStyle.PRIMARY, dismiss = false) {
            val w = wField.text.toString().trim().toIntOrNull()
            val h = hField.text.toString().trim().toIntOrNull()
            // An empty DPI field keeps the current density.
            val dpiText = dpiField.text.toString().trim()
            // dpi is null both for an empty field and for text that isn't a number.
            val dpi = dpiText.toIntOrNull()
            val error = when {
                w == null || h == null -> R.string.toast_enter_wh
                w < MIN_RES_SIDE || h < MIN_RES_SIDE -> R.string.toast_res_small
                // Non-numeric DPI text counts as 0 and fails the range, while an empty field skips
                // the check and leaves dpi null, so applyResCmd leaves the density alone. Example:
                // a width of 400 fails first, on the 480 px minimum.
                dpiText.isNotEmpty() && (dpi ?: 0) !in DPI_RANGE -> R.string.toast_dpi_invalid
                else -> null
            }
            if (error != null || w == null || h == null) {
                Toasty.error(this, getString(error ?: R.string.toast_res_fail), Toast.LENGTH_SHORT, true).show()
                return@button
            }
            sheet.dismiss()
            // The spec read before any change is passed on, so a revert restores the state from
            // before this dialog.
            applyResolution(spec, w, h, dpi)
        }
        .show()
}

/** Applies the new size and density, then asks to keep them; [old] is what a revert restores. */
private fun MainActivity.applyResolution(old: ScreenSpec, w: Int, h: Int, dpi: Int?) {
    if (!hasShizukuPermission()) return
    lifecycleScope.launch(Dispatchers.IO) {
        // Success means only that the shell reported exit code 0.
        val ok = runShell(applyResCmd(w, h, dpi)).code == 0
        withContext(Dispatchers.Main) {
            // Statuses refresh whether or not the command worked.
            fetchSystemStatuses()
            if (ok) showKeepResolutionSheet(old)
            else Toasty.error(this@applyResolution, getString(R.string.toast_res_fail), Toast.LENGTH_SHORT, true).show()
        }
    }
}

/**
 * Asks whether to keep the new screen, with a countdown; when it runs out
 * unanswered the [old] screen is put back.
 */
private fun MainActivity.showKeepResolutionSheet(old: ScreenSpec) {
    // A handler just for this sheet, so removeCallbacksAndMessages(null) clears only this
    // countdown.
    val handler = Handler(Looper.getMainLooper())
    var left = REVERT_SECONDS
    val countdown = infoCard(this, getString(R.string.revert_n, left), Ui.accent(this))
    val sheet = Sheet(this)
    // The countdown stops before the sheet closes, so the timer can't start a second revert after
    // a manual one.
    fun revert(msg: Int) {
        handler.removeCallbacksAndMessages(null)
        sheet.dismiss()
        runAdbCommand(old.restoreCmd, getString(msg)) { fetchSystemStatuses() }
    }
    // The sheet can't be cancelled, so it ends only through Revert, Keep or the timer. Revert
    // keeps dismiss = false because revert closes the sheet itself.
    sheet.icon(R.drawable.ic_resolution)
        .title(getString(R.string.dlg_keep_res))
        .message(getString(R.string.dlg_keep_res_msg))
        .content(countdown)
        .cancelable(false)
        .button(getString(R.string.btn_revert), SheetStyle.TONAL, dismiss = false) { revert(R.string.msg_res_reverted) }
        .button(getString(R.string.btn_keep), SheetStyle.PRIMARY) {
            // Keep stops the countdown; the button's default dismiss closes the sheet.
            handler.removeCallbacksAndMessages(null)
            Toasty.success(this, getString(R.string.toast_res_saved), Toast.LENGTH_SHORT, true).show()
            showInterstitialAd()
        }
        .show()
    handler.postDelayed(object : Runnable {
        override fun run() {
            // left starts at 15; after 14 ticks the card shows 1, and the 15th tick brings it to 0
            // and reverts, about 15 seconds after the sheet appeared.
            left--
            if (left <= 0) return revert(R.string.msg_res_auto_reverted)
            countdown.text = getString(R.string.revert_n, left)
            handler.postDelayed(this, 1000)
        }
    }, 1000)
}
