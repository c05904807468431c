/*
 * Shows and flips the secure setting disable_secure_windows through Shizuku shell commands.
 * showFlagSecureSheet reads the current value on the IO dispatcher. It then builds a sheet on the
 * main thread with a status card, a warning card below Android 15, and one button that asks for
 * the opposite state. That button calls setSecureWindowsDisabled, which writes or deletes the
 * setting on IO and reports the exit code as a toast on the main thread.
 */
package com.telnelor.official

import android.graphics.Color
import android.os.Build
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import es.dmoral.toasty.Toasty

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The window manager reads disable_secure_windows from Android 15 (and only on debuggable builds). */
private val FLAG_SECURE_HONOURED = Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM

/** Turns the secure disable_secure_windows setting on or off, and toasts the outcome. */
private fun MainActivity.setSecureWindowsDisabled(on: Boolean) {
    if (!hasShizukuPermission()) return
    lifecycleScope.launch(Dispatchers.IO) {
        // Off deletes the setting, as Reset All does.
        val r = runShell(if (on) "settings put secure disable_secure_windows 1" else "settings delete secure disable_secure_windows")
        withContext(Dispatchers.Main) {
            val ctx = this@setSecureWindowsDisabled
            // The order matters. A non-zero exit code wins over everything, and turning off is
            // plain success. Turning on succeeds outright only where the setting is honoured;
            // otherwise it warns with a long toast.
            when {
                r.code != 0 -> Toasty.error(ctx, getString(R.string.fs_toast_failed), Toast.LENGTH_LONG, true).show()
                !on -> Toasty.success(ctx, getString(R.string.fs_toast_off), Toast.LENGTH_SHORT, true).show()
                FLAG_SECURE_HONOURED -> Toasty.success(ctx, getString(R.string.fs_toast_on), Toast.LENGTH_SHORT, true).show()
                else -> Toasty.warning(ctx, getString(R.string.fs_toast_on_unsupported), Toast.LENGTH_LONG, true).show()
            }
        }
    }
}

/**
 * Flag secure sheet: shows whether screenshots of secure windows are allowed (read from the
 * device) and offers to turn that on or off.
 */
fun MainActivity.showFlagSecureSheet() {
    if (!hasShizukuPermission()) return
    lifecycleScope.launch(Dispatchers.IO) {
        // Anything other than exactly "1" after trimming counts as off, including an absent
        // setting.
        val on = runAdbCommandWithResult("settings get secure disable_secure_windows").trim() == "1"
        withContext(Dispatchers.Main) {
            // The activity may have gone while the shell ran, so building a sheet on it is
            // skipped.
            if (isFinishing || isDestroyed) return@withContext
            val sheet = Sheet(this@showFlagSecureSheet)
                .icon(R.drawable.ic_security)
                .title(getString(R.string.title_flag_secure))
                .message(getString(R.string.fs_msg))
                .content(infoCard(this@showFlagSecureSheet, getString(if (on) R.string.fs_status_on else R.string.fs_status_off),
                    if (on) Color.parseColor("#2E9E5B") else null))
            if (!FLAG_SECURE_HONOURED) {
                sheet.content(infoCard(this@showFlagSecureSheet, getString(R.string.fs_warn_unsupported), Color.parseColor("#E09B00")))
            }
            if (on) sheet.button(getString(R.string.fs_btn_off), SheetStyle.TONAL) { setSecureWindowsDisabled(false) }
            else sheet.button(getString(R.string.fs_btn_on), SheetStyle.PRIMARY) { setSecureWindowsDisabled(true) }
            sheet.button(getString(R.string.btn_close), SheetStyle.TEXT).show()
        }
    }
}
