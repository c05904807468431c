/*
 * Reads the system minimum and peak refresh-rate settings through shell commands, shows them in a
 * sheet with two number fields and writes validated values back. showRefreshRateDialog reads both
 * settings on the IO dispatcher, then hands them to refreshRateSheet on the main thread. The apply
 * button checks the two fields against HZ_RANGE and against each other before running both writes
 * as one chained command, with fetchSystemStatuses run afterwards. numberField is shared with the
 * resolution sheets.
 */
package com.telnelor.official

import android.content.Context
import android.text.InputType
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import es.dmoral.toasty.Toasty

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlin.math.roundToInt

/** Refresh rates (Hz) the sheet accepts. */
private val HZ_RANGE = 30..240

/** A one-line number field with [hint], prefilled with [value] when known. */
internal fun numberField(ctx: Context, hint: String, value: Int?): EditText = EditText(ctx).apply {
    this.hint = hint
    inputType = InputType.TYPE_CLASS_NUMBER
    setSingleLine()
    // A null value leaves the field empty, so the hint shows instead.
    setText(value?.toString().orEmpty())
    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        .apply { topMargin = dp(ctx, 8) }
}

/**
 * Lets the user set the display's minimum and maximum refresh rate, prefilled
 * with the device's current settings.
 */
fun MainActivity.showRefreshRateDialog() {
    // Without the permission nothing is read and no sheet appears.
    if (!hasShizukuPermission()) return
    lifecycleScope.launch(Dispatchers.IO) {
        // An unset setting prints "null", which gives null here.
        fun read(name: String) = runAdbCommandWithResult("settings get system $name").trim()
            .toFloatOrNull()?.roundToInt()?.takeIf { it > 0 }
        // Example: an output of "120.0" gives 120, while "0" or unparsable text gives null.
        val min = read("min_refresh_rate")
        val peak = read("peak_refresh_rate")
        // The sheet is skipped if the activity started finishing while the settings were being
        // read.
        withContext(Dispatchers.Main) { if (!isFinishing) refreshRateSheet(min, peak) }
    }
}

/** The refresh-rate sheet; unset values fall back to the display's current rate. */
private fun MainActivity.refreshRateSheet(min: Int?, peak: Int?) {
    // Unset values fall back to the current rate; on a 60 Hz screen with neither setting stored,
    // both fields start at 60.
    @Suppress("DEPRECATION")
    val rate = windowManager.defaultDisplay.refreshRate.roundToInt()
    val minField = numberField(this, getString(R.string.hint_min_hz), min ?: rate)
    val maxField = numberField(this, getString(R.string.hint_max_hz), peak ?: rate)
    val sheet = Sheet(this)
    sheet.icon(R.drawable.ic_refresh_rate)
        .title(getString(R.string.dlg_refresh))
        .message(getString(R.string.dlg_refresh_msg))
        .content(minField)
        .content(maxField)
        .button(getString(R.string.btn_cancel), SheetStyle.TEXT)
        .button(getString(R.string.btn_apply), SheetStyle.PRIMARY, dismiss = false) {
            val lo = minField.text.toString().trim().toIntOrNull()
            val hi = maxField.text.toString().trim().toIntOrNull()
            // Checks run in order: a missing number first, then the range, then the order.
            // Example: 20 and 90 fail the range; 90 and 60 fail the order; 60 and 120 pass.
            val error = when {
                lo == null || hi == null -> getString(R.string.toast_valid_numbers)
                lo !in HZ_RANGE || hi !in HZ_RANGE -> getString(R.string.toast_hz_range, HZ_RANGE.first, HZ_RANGE.last)
                lo > hi -> getString(R.string.toast_min_gt_max)
                else -> null
            }
            // Errors keep the sheet open so the user can correct the fields.
            if (error != null || lo == null || hi == null) {
                Toasty.error(this, error.orEmpty(), Toast.LENGTH_SHORT, true).show()
                return@button
            }
            sheet.dismiss()
            // The second write runs only if the first one succeeds, because the two are joined
            // with &&.
            runAdbCommand(
                "settings put system min_refresh_rate $lo && settings put system peak_refresh_rate $hi",
                getString(R.string.toast_hz_set, lo, hi), true,
            ) { fetchSystemStatuses() }
        }
        .show()
}
