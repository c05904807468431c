package com.telnelor.official

import android.content.SharedPreferences
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Extra commands for aggressive mode: battery saver off, adaptive power saver off,
// adaptive battery off, Doze disabled.
private val fpAggressiveOn =
    "settings put global low_power 0; " +
    "cmd power set-adaptive-power-saver-enabled false; " +
    "settings put global adaptive_battery_management_enabled 0; " +
    "dumpsys deviceidle disable all"

fun MainActivity.applyFixedPerformance(prefs: SharedPreferences, aggressive: Boolean) {
    // Without Shizuku permission nothing runs and no message is shown.
    if (!hasShizukuPermission(this)) return
    lifecycleScope.launch(Dispatchers.IO) {
        // Checking the stored flag first means re-applying aggressive mode keeps the value saved
        // on the first switch, not the 0 that aggressive mode itself wrote.
        if (aggressive && !prefs.getBoolean("FixedPerfAggressive", false)) {
            // Save the current value only when switching in from standard, so it can be restored later.
            val current = runAdbCommandWithResult(this@applyFixedPerformance, "settings get global adaptive_battery_management_enabled").trim()
            prefs.edit().putString("FPPrevAdaptiveBattery", current).apply()
        }
        val cmd = buildString {
            if (aggressive) append("$fpAggressiveOn; ")
            // The mode command comes last and is joined with "; ", so the shell still runs it if
            // an earlier aggressive command fails.
            append("cmd power set-fixed-performance-mode-enabled true")
        }
        // The command runs from the main thread because the callback below writes to a view.
        withContext(Dispatchers.Main) {
            // The prefs are written only inside this callback, not before the command is issued.
            runAdbCommand(this@applyFixedPerformance, cmd,
                getString(if (aggressive) R.string.fp_done_aggressive else R.string.fp_done_standard), true) {
                prefs.edit()
                    .putBoolean("FixedPerf", true)
                    .putBoolean("FixedPerfAggressive", aggressive)
                    .apply()
                findViewById<TextView>(R.id.tvStatusFixedPerf).text =
                    getString(if (aggressive) R.string.status_enabled_aggr else R.string.status_enabled)
            }
        }
    }
}

/**
 * Only builds the command text; the caller runs it.
 */
fun MainActivity.fixedPerfAggressiveRestoreCmd(prefs: SharedPreferences): String {
    // Value saved at activation; anything other than 0/1 deletes the setting instead.
    val prev = prefs.getString("FPPrevAdaptiveBattery", null)
    // A null here means aggressive mode never saved a value.
    val restoreBattery = when (prev) {
        "0", "1" -> "settings put global adaptive_battery_management_enabled $prev"
        else -> "settings delete global adaptive_battery_management_enabled"
    }
    return "cmd power set-adaptive-power-saver-enabled true; " +
           "$restoreBattery; " +
           "dumpsys deviceidle enable all"
}

// Shell command that turns fixed performance mode off again, undoing aggressive mode if it was used.
fun MainActivity.fixedPerfResetCmd(prefs: SharedPreferences): String =
    if (!prefs.getBoolean("FixedPerfAggressive", false)) "cmd power set-fixed-performance-mode-enabled false"
    else "${fixedPerfAggressiveRestoreCmd(prefs)}; cmd power set-fixed-performance-mode-enabled false"

fun MainActivity.showFixedPerformanceSheet(prefs: SharedPreferences) {
    // Decides whether the standard option is offered.
    val enabled = prefs.getBoolean("FixedPerf", false)
    val container = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
    }
    // Lateinit so the option rows' tap lambdas can dismiss the sheet.
    lateinit var sheet: Sheet
    sheet = Sheet(this)
        .icon(R.drawable.ic_game)
        .title(getString(R.string.fp_title))
        .message(getString(R.string.fp_message))
        .apply {
            // Standard is only offered while fixed performance is off.
            if (!enabled) {
                container.addView(optionRow(this@showFixedPerformanceSheet, getString(R.string.fp_standard), getString(R.string.fp_standard_desc)) { sheet.dismiss(); applyFixedPerformance(prefs, false) })
            }
            container.addView(optionRow(this@showFixedPerformanceSheet, getString(R.string.fp_aggressive), getString(R.string.fp_aggressive_desc)) { sheet.dismiss(); applyFixedPerformance(prefs, true) })
        }
        .content(container)
    sheet.button(getString(R.string.btn_cancel), SheetStyle.TEXT).show()
}
