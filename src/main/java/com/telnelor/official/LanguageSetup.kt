package com.telnelor.official

import android.content.Context
import android.os.SystemClock
import android.widget.Toast
import es.dmoral.toasty.Toasty

// Wait this long before re-prompting after a failed setup.
private const val RETRY_BACKOFF_MS = 6 * 60 * 60 * 1000L   // 6 hours

/**
 * One-time, automatic language detection + translation setup. Recreates the
 * activity once setup succeeds so the translated UI is rendered.
 * Safe to call every launch: it no-ops when nothing is needed or a retry is still pending.
 */
fun MainActivity.setupLanguageIfNeeded() {
    if (!AppTranslator.needsSetup(this)) return
    val prefs = getSharedPreferences("TelnelorPrefs", Context.MODE_PRIVATE)
    // A stored time of 0 means no postponement, so a first launch proceeds.
    if (System.currentTimeMillis() < prefs.getLong("LangRetryAfter", 0L)) return

    val sheet = ProgressSheet(this)
        .icon(R.drawable.ic_language)
        .title(getString(R.string.lang_setup_title))
        .message(getString(R.string.lang_setup_msg, AppTranslator.languageDisplayName()))
        .cancelButton(getString(R.string.btn_skip)) {
            AppTranslator.cancelSetup()
            // Skipping postpones the prompt for one hour.
            prefs.edit().putLong("LangRetryAfter", System.currentTimeMillis() + 60 * 60 * 1000L).apply()
        }
        .show(cancellable = true)
    // Shown until the first progress callback; a negative progress value returns to this state.
    sheet.setIndeterminate(getString(R.string.lang_phase_download))

    // Monotonic clock, so wall-clock changes cannot distort the 400 ms check below.
    val setupStartedAt = SystemClock.elapsedRealtime()
    AppTranslator.startSetup(
        this,
        onPhase = { p ->
            if (p < 0) sheet.setIndeterminate(getString(R.string.lang_phase_download))
            else sheet.update(p, getString(R.string.lang_phase_translate, p))
        },
        onDone = { success ->
            if (!isFinishing && !isDestroyed) sheet.dismiss()
            if (success) {
                prefs.edit().remove("LangRetryAfter").apply()
                if (!isFinishing && !isDestroyed) recreate()   // render translated UI
            } else if (SystemClock.elapsedRealtime() - setupStartedAt > 400 &&
                       !isFinishing && !isDestroyed &&
                       System.currentTimeMillis() >= prefs.getLong("LangRetryAfter", 0L)) {
                prefs.edit().putLong("LangRetryAfter", System.currentTimeMillis() + RETRY_BACKOFF_MS).apply()
                Toasty.warning(this, getString(R.string.toast_lang_failed), Toast.LENGTH_LONG, true).show()
            }
        }
    )
}
