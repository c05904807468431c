/*
 * Asks the package manager, through a Shizuku shell process, to trim app caches, then reports how
 * much free storage that gained. confirmClearCaches shows a confirmation sheet whose primary
 * button calls clearAllCaches. That function shows a progress sheet and runs the shell command and
 * both storage readings on the IO dispatcher. It then switches to the main thread to dismiss the
 * sheet and show the result.
 */
package com.telnelor.official

import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import es.dmoral.toasty.Toasty
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rikka.shizuku.Shizuku

/** Trims all app caches through Shizuku and reports how much storage was freed. */
fun MainActivity.clearAllCaches() {
    val activity = this
    // Without Shizuku permission this returns before any sheet is shown.
    if (!activity.hasShizukuPermission()) return
    val sheet = ProgressSheet(activity)
        .icon(R.drawable.ic_reset)
        .title(activity.getString(R.string.dlg_clearing))
        .message(activity.getString(R.string.dlg_clearing_msg))
    sheet.show(true)
    sheet.setIndeterminate(activity.getString(R.string.txt_working))

    activity.lifecycleScope.launch(Dispatchers.IO) {
        val before = freeStorageBytes(activity)
        val ok = try {
            // The 999G target is larger than any device's storage, so pm trims as much cache as it
            // can; a nonzero exit code or any thrown exception counts as failure.
            Shizuku.newProcess(arrayOf("sh", "-c", "pm trim-caches 999G"), null, null).waitFor() == 0
        } catch (_: Exception) { false }

        // Wait a moment before measuring free space again.
        delay(1000)
        val after = freeStorageBytes(activity)
        // Other writes can shrink free space between the two readings, so a negative difference
        // becomes zero; for example, 5.0 GB before and 4.9 GB after reports 0, which shows as
        // already clean.
        val freed = (after - before).coerceAtLeast(0L)

        // The view, toast and sheet calls below must run on the main thread.
        withContext(Dispatchers.Main) {
            sheet.dismiss()
            if (ok) {
                val status = activity.findViewById<TextView>(R.id.tvStatusCache)
                status.text = if (freed > 0) {
                    activity.getString(R.string.status_freed, formatSize(activity, freed))
                } else {
                    activity.getString(R.string.status_already_clean)
                }
                Toasty.success(
                    activity,
                    if (freed > 0) activity.getString(R.string.toast_freed_cache, formatSize(activity, freed))
                    else activity.getString(R.string.toast_cache_clean),
                    Toasty.LENGTH_LONG, true
                ).show()
                // Storage info is refreshed and the ad is shown only after a successful trim.
                updateDeviceInfo(activity)
                activity.showInterstitialAd()
            } else {
                Toasty.error(
                    activity,
                    activity.getString(R.string.toast_cache_blocked),
                    Toasty.LENGTH_LONG, true
                ).show()
            }
        }
    }
}

/** Asks for confirmation before clearing all caches. */
fun MainActivity.confirmClearCaches() {
    Sheet(this)
        .icon(R.drawable.ic_reset)
        .title(getString(R.string.dlg_clear_title))
        .message(getString(R.string.dlg_clear_msg))
        .button(getString(R.string.btn_cancel), SheetStyle.TONAL)
        .button(getString(R.string.btn_clear_caches), SheetStyle.PRIMARY) { clearAllCaches() }
        .show()
}
