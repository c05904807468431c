/*
 * Checks a remote JSON manifest for a newer version code, offers an update sheet, downloads the
 * APK and passes it to the system installer, and caches a premium-sales flag from the same
 * manifest. checkForUpdates and refreshPremiumSalesFlag both fetch the manifest on the IO
 * dispatcher and store the sales fields through savePremiumSalesFlag. Both share
 * lastSalesFlagCheckAt as a ten-minute throttle. An accepted update runs showUpdateDialog, then
 * downloadAppUpdate, then downloadAndInstall, which streams into a ".part" file through
 * streamToPartFile, renames it and calls installApk on the main thread. installApk keeps the file
 * in pendingApk when install permission is missing.
 */
package com.telnelor.official

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import es.dmoral.toasty.Toasty
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

fun MainActivity.checkForUpdates() {
    // Stamping the check time here makes a refreshPremiumSalesFlag call within the next ten
    // minutes return early, because this request also saves the sales flag.
    lastSalesFlagCheckAt = System.currentTimeMillis()
    lifecycleScope.launch(Dispatchers.IO) {
        try {
            // Timestamp query parameter makes each request URL unique
            val url = URL("https://raw.githubusercontent.com/example-user/example-repo/main/version.json?t=" + System.currentTimeMillis())
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            // Turning off caches works with the changing query so a stale manifest is not reused.
            conn.useCaches = false
            if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                // The body is read fully before disconnect runs in the finally block, so the
                // connection is released even when parsing throws; the parse error then reaches
                // the outer catch and is only logged.
                val json = try { JSONObject(conn.inputStream.bufferedReader().readText()) } finally { conn.disconnect() }
                // Sales flags are saved before the version fields are read, so a manifest missing
                // versionCode still updates the premium state.
                savePremiumSalesFlag(json)

                // getInt and getString throw for missing keys, which ends the check in the log;
                // releaseNotes and mandatory fall back to an empty string and false.
                val latestVer = json.getInt("versionCode")
                val versionName = json.getString("versionName")
                val apkUrl = json.getString("apkUrl")
                val releaseNotes = json.optString("releaseNotes", "")
                val isMandatory = json.optBoolean("mandatory", false)

                // toInt keeps the low 32 bits of longVersionCode; if the lookup throws, the
                // current code is taken as 1, so any manifest versionCode above 1 offers an
                // update.
                val currentVerCode = try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        packageManager.getPackageInfo(packageName, 0).longVersionCode.toInt()
                    } else {
                        @Suppress("DEPRECATION")
                        packageManager.getPackageInfo(packageName, 0).versionCode
                    }
                } catch(e: Exception) { 1 }

                // Only a strictly higher code offers an update; manifest 12 against installed 12
                // shows nothing.
                if (latestVer > currentVerCode) {
                    withContext(Dispatchers.Main) {
                        showUpdateDialog(versionName, releaseNotes, apkUrl, isMandatory)
                    }
                }
            } else conn.disconnect()
        } catch (e: Exception) {
            Log.e("TelnelorTool", "Failed to check for updates", e)
        }
    }
}

/**
 * Downloads an APK into the app's external downloads directory and hands it to the system installer.
 */
fun MainActivity.downloadAndInstall(
    title: String,
    url: String,
    fileName: String,
    finishAfterInstall: Boolean,
    onFail: () -> Unit = {}
) {
    // getExternalFilesDir returns null when shared storage is unavailable; the download then never
    // starts and onFail is not called.
    val dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
    if (dir == null) {
        Toasty.error(this, getString(R.string.toast_storage_na), Toast.LENGTH_SHORT, true).show()
        if (finishAfterInstall) showShizukuRequiredDialog(this)
        return
    }

    // Declared before the sheet so the cancel lambda can capture it; a tap before the launch below
    // assigns it cancels nothing.
    var job: Job? = null

    val progress = ProgressSheet(this)
        .icon(R.drawable.ic_download)
        .title(title)
        .message(getString(R.string.dl_keep_open))
        .cancelButton(getString(R.string.btn_cancel)) { job?.cancel() }
        .also { it.show(true) }

    job = lifecycleScope.launch(Dispatchers.IO) {
        val dest = File(dir, fileName)
        // Writing to a separate part file means a half-finished download never replaces a complete
        // APK already at dest.
        val tmp = File(dir, "$fileName.part")
        var conn: HttpURLConnection? = null

        try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 20_000
                instanceFollowRedirects = true
            }
            conn.connect()

            val code = conn.responseCode
            // Any status outside 200 to 299 becomes an IOException whose message the generic catch
            // below shows in a toast.
            if (code !in 200..299) throw IOException(getString(R.string.err_http, code))

            val (downloaded, total) = streamToPartFile(this@downloadAndInstall, conn, tmp, progress)

            // With an unknown length (total of zero or less) any byte count is accepted; with a
            // length of 5,000,000 and 4,900,000 received, the file is rejected.
            if (total > 0 && downloaded != total) {
                throw IOException(getString(R.string.err_incomplete))
            }
            // The old file is deleted first so the rename is not blocked by an existing target.
            if (dest.exists()) dest.delete()
            if (!tmp.renameTo(dest)) throw IOException(getString(R.string.err_save_file))

            withContext(Dispatchers.Main) {
                progress.dismiss()
                installApk(dest, finishAfterInstall)
            }

        } catch (e: CancellationException) {
            // kotlinx cancellation exceptions are java.util.concurrent.CancellationException, so
            // this branch handles the cancel button, raised from ensureActive or withContext
            // inside streamToPartFile.
            tmp.delete()
            // NonCancellable lets the cleanup switch to the main thread although the job is
            // already cancelled; without it withContext would throw at once and the sheet would
            // stay open.
            withContext(NonCancellable + Dispatchers.Main) {
                progress.dismiss()
                if (finishAfterInstall) showShizukuRequiredDialog(this@downloadAndInstall)
                onFail()
            }
            // Rethrowing leaves the coroutine in the cancelled state.
            throw e
        } catch (e: Exception) {
            tmp.delete()
            withContext(Dispatchers.Main) {
                progress.dismiss()
                Toasty.error(this@downloadAndInstall, getString(R.string.toast_dl_failed, e.message ?: ""), Toast.LENGTH_LONG, true).show()
                if (finishAfterInstall) showShizukuRequiredDialog(this@downloadAndInstall)
                onFail()
            }
        } finally {
            // Runs on every path, cancellation included.
            conn?.disconnect()
        }
    }
}

/**
 * The fixed file name makes each update download overwrite the previous one, and
 * finishAfterInstall false keeps the app open after the installer starts.
 */
fun MainActivity.downloadAppUpdate(downloadUrl: String, onFail: () -> Unit = {}) {
    downloadAndInstall(
        title = getString(R.string.dl_updating),
        url = downloadUrl,
        fileName = "TelnelorTool-update.apk",
        finishAfterInstall = false,
        onFail = onFail
    )
}

/**
 * 1048576 is 1024 times 1024, so 5,242,880 bytes gives "5.0 MB"; String.format uses the default
 * locale, so the decimal mark may be a comma.
 */
fun MainActivity.formatMb(bytes: Long): String = String.format("%.1f MB", bytes / 1048576.0)

/** Streams the response body into a part file, updating progress, and returns (downloaded, total). */
private suspend fun CoroutineScope.streamToPartFile(
    activity: MainActivity,
    c: HttpURLConnection,
    part: File,
    progress: ProgressSheet
): Pair<Long, Long> {
    // The header is parsed as a Long first because contentLength is an Int and gives -1 for
    // lengths past the Int range; with no header, -1 means the length is unknown.
    val total = c.getHeaderField("Content-Length")?.toLongOrNull() ?: c.contentLength.toLong()
    var downloaded = 0L
    // Starting at -1 forces the first chunk to post an update.
    var lastPct = -1
    var lastMb = -1L  // throttles updates when total is unknown

    c.inputStream.use { input ->
        FileOutputStream(part).use { out ->
            val buf = ByteArray(16 * 1024)
            while (true) {
                // Throws CancellationException before each read once the job is cancelled.
                ensureActive()
                val n = input.read(buf)
                if (n == -1) {
                    out.flush()
                    break
                }
                out.write(buf, 0, n)
                downloaded += n
                if (total > 0) {
                    // For example, 2,500,000 of 10,000,000 bytes gives 25; a main-thread update is
                    // posted only when the whole percent changes, so at most about a hundred hops.
                    val pct = (downloaded * 100 / total).toInt()
                    if (pct != lastPct) {
                        lastPct = pct
                        withContext(Dispatchers.Main) {
                            progress.update(
                                pct,
                                activity.getString(R.string.dl_progress, pct, activity.formatMb(downloaded), activity.formatMb(total))
                            )
                        }
                    }
                } else {
                    // With an unknown total, the indeterminate text refreshes once for each whole
                    // MiB crossed.
                    val mb = downloaded / (1024 * 1024)
                    if (mb != lastMb) {
                        lastMb = mb
                        withContext(Dispatchers.Main) {
                            progress.setIndeterminate(activity.getString(R.string.dl_downloaded, activity.formatMb(downloaded)))
                        }
                    }
                }
            }
        }
    }
    return Pair(downloaded, total)
}

fun MainActivity.installApk(file: File, finishAfter: Boolean = true) {
    // From API 26 the user must allow installs from this app; the file is kept in pendingApk, the
    // user is offered the settings screen, and this call returns without installing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
        pendingApk = file
        Sheet(this).icon(R.drawable.ic_lock).title(getString(R.string.dlg_allow_installs))
            .message(getString(R.string.dlg_allow_installs_msg))
            .button(getString(R.string.btn_not_now), style = SheetStyle.TONAL) {
                // Not now clears the parked file.
                pendingApk = null
            }
            .button(getString(R.string.btn_open_settings), style = SheetStyle.PRIMARY) {
                startActivity(Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:$packageName")
                ))
            }
            .show()
        return
    }
    try {
        // The authority must match a provider declared as packageName plus ".provider";
        // getUriForFile throws if the file is outside its configured paths, and the catch below
        // turns that into a toast.
        val uri = FileProvider.getUriForFile(
            this,
            applicationContext.packageName + ".provider",
            file
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI; NEW_TASK starts it in its
            // own task.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
        }
        startActivity(intent)
        // finishAffinity closes the app's task after the installer has started.
        if (finishAfter) finishAffinity()
    } catch (e: Exception) {
        Toasty.error(this, getString(R.string.toast_installer_failed, e.message ?: ""), Toast.LENGTH_LONG, true).show()
    }
}

// --- Premium purchase state (from the remote version.json) ----------------

/** Last-known premium sales state, persisted from version.json. */
fun MainActivity.premiumSalesOpen(): Boolean =
    getSharedPreferences("TelnelorPrefs", Context.MODE_PRIVATE)
        .getBoolean("PremiumSalesOpen", true)

/**
 * A missing or empty stored message falls back to the default string.
 */
fun MainActivity.premiumSalesMessage(): String =
    getSharedPreferences("TelnelorPrefs", Context.MODE_PRIVATE)
        .getString("PremiumSalesMsg", "")
        ?.takeIf { it.isNotEmpty() }
        ?: getString(R.string.premium_closed_default)

/**
 * Silently refreshes the premium-sales flag from version.json.
 */
fun MainActivity.refreshPremiumSalesFlag() {
    val now = System.currentTimeMillis()
    // The window is 600,000 ms and is shared with checkForUpdates.
    if (now - lastSalesFlagCheckAt < 10 * 60 * 1000L) return // at most once every 10 min
    lastSalesFlagCheckAt = now
    lifecycleScope.launch(Dispatchers.IO) {
        try {
            val url = URL("https://raw.githubusercontent.com/example-user/example-repo/main/version.json?t=" + System.currentTimeMillis())
            val conn = url.openConnection() as HttpURLConnection
            conn.apply {
                connectTimeout = 5000
                readTimeout = 5000
                useCaches = false
            }
            if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                val json = JSONObject(conn.inputStream.bufferedReader().readText())
                conn.disconnect()
                savePremiumSalesFlag(json)
            } else {
                conn.disconnect()
            }
        } catch (e: Exception) {
            Log.e("TelnelorTool", "Failed to refresh premium sales flag", e)
        }
    }
}

/** Persists premiumAvailable / premiumMessage parsed from version.json. */
fun MainActivity.savePremiumSalesFlag(json: JSONObject) {
    // premiumAvailable defaults to true, so a manifest without it reopens sales; the message is
    // trimmed, so a whitespace-only message is stored empty and premiumSalesMessage shows the
    // default.
    getSharedPreferences("TelnelorPrefs", Context.MODE_PRIVATE).edit()
        .putBoolean("PremiumSalesOpen", json.optBoolean("premiumAvailable", true))
        .putString("PremiumSalesMsg", json.optString("premiumMessage", "").trim())
        .apply()
}

fun MainActivity.showUpdateDialog(versionName: String, releaseNotes: String, apkUrl: String, mandatory: Boolean = false) {
    // The check finishes asynchronously, so the activity may already be closing when this runs.
    if (isFinishing || isDestroyed) return

    val notes = releaseNotes.trim().ifEmpty { getString(R.string.notes_default) }

    val sheet = Sheet(this)
        .icon(R.drawable.ic_download)
        .title(getString(R.string.dlg_update_available))
        .message(getString(R.string.update_ready, versionName))
        .content(infoCard(this, getString(R.string.update_whats_new, notes)))
        .cancelable(!mandatory)

    // A mandatory update gets no Later button and the sheet cannot be dismissed.
    if (!mandatory) {
        sheet.button(getString(R.string.btn_later), style = SheetStyle.TONAL)
    }

    sheet.button(getString(R.string.btn_update_now), style = SheetStyle.PRIMARY) {
        // When a mandatory download fails or is cancelled, onFail reopens the same sheet, so the
        // user cannot leave it without updating.
        downloadAppUpdate(apkUrl) {
            if (mandatory) showUpdateDialog(versionName, releaseNotes, apkUrl, true)
        }
    }.show()
}
