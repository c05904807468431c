/*
 * Gates shell commands on Shizuku and runs them through it. hasShizukuPermission is the check the
 * command path calls first: it answers true only when the binder replies and permission is
 * granted. Otherwise it starts the fix itself, through the required sheet, the permission prompt
 * or an error toast, while shizukuReady asks the same question silently. runShell starts `sh -c`
 * as a Shizuku process and blocks until it ends. runAdbCommandWithResult reduces that to its
 * output, and runAdbCommand moves it onto the IO dispatcher and reports back on the main thread.
 * Most functions come as a top-level and a MainActivity-extension pair that forward to one
 * another, with JvmName keeping their JVM names apart.
 */
package com.telnelor.official

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import es.dmoral.toasty.Toasty

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import rikka.shizuku.Shizuku

import kotlin.concurrent.thread

/** Request code for Shizuku's permission prompt. */
const val SHIZUKU_REQUEST_CODE = 1001

/** Shizuku manager's package, checked to tell "not installed" from "not running". */
const val SHIZUKU_PACKAGE = "moe.shizuku.privileged.api"

private const val SHIZUKU_APK_URL = "https://github.com/RikkaApps/Shizuku/releases/latest/download/shizuku.apk"

/**
 * True when commands can run through Shizuku. Otherwise starts the fix: the
 * Shizuku-required sheet when the service is missing or not running, or the
 * permission prompt when it runs but this app isn't allowed yet.
 */
fun MainActivity.hasShizukuPermission(): Boolean {
    // No binder reply means Shizuku is either missing or not running; the sheet tells these two
    // apart.
    if (!Shizuku.pingBinder()) {
        showShizukuRequiredDialog(this)
        return false
    }
    if (Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED) return true
    // After "deny and don't ask again" Shizuku won't prompt, so the user is sent to Shizuku itself.
    if (Shizuku.shouldShowRequestPermissionRationale()) {
        Toasty.error(this, getString(R.string.toast_shizuku_denied), Toast.LENGTH_LONG, true).show()
    } else {
        // The answer arrives later through Shizuku's result listener, tagged with
        // SHIZUKU_REQUEST_CODE, so this call still returns false.
        Shizuku.requestPermission(SHIZUKU_REQUEST_CODE)
    }
    return false
}

/** @see MainActivity.hasShizukuPermission */
@JvmName("hasShizukuPermissionOf")
fun hasShizukuPermission(activity: MainActivity): Boolean = activity.hasShizukuPermission()

/**
 * Tells the user Shizuku is needed: opens it when it is installed but not
 * running, otherwise offers to download it.
 */
fun showShizukuRequiredDialog(activity: MainActivity) {
    // Returns quietly when no window could host the sheet.
    if (activity.isFinishing || activity.isDestroyed) return
    // A non-null launch intent means Shizuku is installed, so the sheet offers to open it; null
    // leads to the download button instead.
    val launch = activity.packageManager.getLaunchIntentForPackage(SHIZUKU_PACKAGE)
    val sheet = Sheet(activity)
        .icon(R.drawable.ic_warning, Color.parseColor("#E09B00"))
        .title(activity.getString(R.string.dlg_shizuku_required))
        .message(activity.getString(if (launch != null) R.string.toast_shizuku_not_running else R.string.dlg_shizuku_required_msg))
        .button(activity.getString(R.string.btn_close), SheetStyle.TEXT)
    if (launch != null) {
        sheet.button(activity.getString(R.string.toast_open_shizuku), SheetStyle.PRIMARY) {
            try {
                // Launching can throw when the app can't be started; the catch turns that into an
                // error toast.
                activity.startActivity(launch)
                Toasty.info(activity, activity.getString(R.string.toast_shizuku_not_running_launch), Toast.LENGTH_LONG, true).show()
            } catch (e: Exception) {
                Toasty.error(activity, activity.getString(R.string.toast_shizuku_launch_fail), Toast.LENGTH_LONG, true).show()
            }
        }
    } else {
        sheet.button(activity.getString(R.string.btn_download), SheetStyle.PRIMARY) {
            activity.downloadAndInstall(activity.getString(R.string.dl_shizuku), SHIZUKU_APK_URL, "shizuku.apk", finishAfterInstall = true)
        }
    }
    sheet.show()
}

/** Whether Shizuku runs and this app may use it; asks nothing. */
fun shizukuReady(): Boolean =
    Shizuku.pingBinder() && Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED

/**
 * Runs [cmd] with `sh -c` through Shizuku and waits for it. Blocking: call it
 * off the main thread. Any Shizuku failure gives code -1 with its message.
 */
fun runShell(ctx: Context, cmd: String): ShellResult = try {
    val p = Shizuku.newProcess(arrayOf("sh", "-c", cmd), null, null)
    // Closing stdin at once means a command that reads input sees end of input instead of waiting.
    p.outputStream.close()
    // stderr is drained on its own thread so a chatty command can't block on a full pipe.
    val err = StringBuilder()
    val drain = thread { err.append(p.errorStream.bufferedReader().readText()) }
    val out = p.inputStream.bufferedReader().readText()
    val code = p.waitFor()
    // Joining before err is read makes sure the drain thread has finished appending.
    drain.join()
    // Output falls back to stderr only when stdout is blank, so a failing `ls /x` carries its
    // error text while a command that prints to stdout keeps stdout.
    ShellResult(code, out.ifBlank { err.toString() })
} catch (e: Exception) {
    // A failure inside Shizuku or the stream reads never escapes runShell; it comes back as code
    // -1, with an empty message when the exception has none.
    ShellResult(-1, e.message ?: "")
}

/** @see runShell */
@JvmName("runShellOn")
fun MainActivity.runShell(cmd: String): ShellResult = runShell(this, cmd)

/** Runs [cmd] and returns its output ("" on failure). Blocking. */
fun runAdbCommandWithResult(activity: MainActivity, cmd: String): String {
    val r = runShell(activity, cmd)
    // Any nonzero exit gives "", the same result as a command that succeeds silently.
    return if (r.code == 0) r.out else ""
}

/** @see runAdbCommandWithResult */
@JvmName("runAdbCommandWithResultOn")
fun MainActivity.runAdbCommandWithResult(cmd: String): String = runAdbCommandWithResult(this, cmd)

/**
 * Runs [cmd] off the main thread; on success shows [successMsg], runs
 * [onSuccess] and, when [showAd] is set, the interstitial ad; on failure
 * shows toast_cmd_failed.
 */
fun MainActivity.runAdbCommand(cmd: String, successMsg: String, showAd: Boolean = false, onSuccess: () -> Unit = {}) {
    // When not ready, hasShizukuPermission has already shown the sheet, prompt or toast, so
    // nothing more is said here.
    if (!hasShizukuPermission()) return
    lifecycleScope.launch(Dispatchers.IO) {
        val r = runShell(this@runAdbCommand, cmd)
        // Toasts, onSuccess and the ad touch the UI, so they run on the main thread; onSuccess
        // runs only on exit code 0.
        withContext(Dispatchers.Main) {
            if (r.code == 0) {
                Toasty.success(this@runAdbCommand, successMsg, Toast.LENGTH_SHORT, true).show()
                onSuccess()
                if (showAd) showInterstitialAd()
            } else {
                Toasty.error(this@runAdbCommand, getString(R.string.toast_cmd_failed), Toast.LENGTH_LONG, true).show()
            }
        }
    }
}

/** @see MainActivity.runAdbCommand */
@JvmName("runAdbCommandOf")
fun runAdbCommand(activity: MainActivity, cmd: String, successMsg: String, showAd: Boolean = false, onSuccess: () -> Unit = {}) =
    activity.runAdbCommand(cmd, successMsg, showAd, onSuccess)

