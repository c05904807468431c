package com.telnelor.official

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import es.dmoral.toasty.Toasty

import java.io.FilterInputStream
import java.io.InputStream
import java.util.zip.ZipException
import java.util.zip.ZipInputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import rikka.shizuku.Shizuku

/** `Android/obb/<pkg>/<file>` inside a bundle. */
private val OBB_ENTRY = Regex("^Android/obb/([^/]+)/([^/]+)$")

private val SAFE_PKG = Regex("^[A-Za-z0-9._]+$")

private val SAFE_FILE = Regex("^[A-Za-z0-9._-]+$")

private val C_WARN = Color.parseColor("#E09B00")

/**
 * A picked APK or bundle (.xapk/.apks/.apkm). [apks] maps each APK's zip entry to its size; a
 * [plain] .apk is the whole file, under the key "". [obbs] are the OBB entries to copy,
 * [obbSkipped] counts those whose names can't safely reach a shell.
 */
class PickedBundle(
    val uri: Uri,
    val name: String,
    val size: Long,
    val plain: Boolean,
    val apks: Map<String, Long>,
    val obbs: List<String>,
    val obbSkipped: Int,
)

/** Counts the bytes read through it, so a streamed file's size is known. */
private class CountingStream(input: InputStream) : FilterInputStream(input) {
    var count = 0L

    override fun read(): Int = super.read().also { if (it >= 0) count++ }

    override fun read(b: ByteArray, off: Int, len: Int): Int = super.read(b, off, len).also { if (it > 0) count += it }
}

/** Reads [input] to its end and returns how many bytes it held. */
private fun drain(input: InputStream): Long {
    val buf = ByteArray(64 * 1024)
    var n = 0L
    while (true) {
        val r = input.read(buf)
        if (r < 0) return n
        n += r
    }
}

/**
 * Reads the picked file once and classifies it: a zip with a top-level AndroidManifest.xml is a
 * plain APK; any other zip is a bundle whose .apk entries are installed together.
 */
private fun readBundle(activity: MainActivity, uri: Uri): BundleRead = try {
    val name = activity.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { c -> if (c.moveToFirst()) c.getString(0)?.takeIf { it.isNotBlank() } else null }
        ?: uri.lastPathSegment ?: "app.apk"
    activity.contentResolver.openInputStream(uri)?.use { raw ->
        val counted = CountingStream(raw)
        val zip = ZipInputStream(counted)
        val apks = linkedMapOf<String, Long>()
        val obbs = mutableListOf<String>()
        var skipped = 0
        var entries = 0
        var manifest = false
        while (true) {
            val e = zip.nextEntry ?: break
            entries++
            if (e.isDirectory) continue
            val obb = OBB_ENTRY.find(e.name)
            when {
                e.name == "AndroidManifest.xml" -> manifest = true
                e.name.endsWith(".apk", ignoreCase = true) -> { apks[e.name] = drain(zip) }
                obb != null -> {
                    if (obb.groupValues[1].matches(SAFE_PKG) && obb.groupValues[2].matches(SAFE_FILE)) obbs += e.name else skipped++
                }
            }
        }
        // The central directory is left unread by ZipInputStream; reading it too gives the file's size.
        drain(counted)
        when {
            // ZipInputStream finds no entry in data that isn't a zip.
            entries == 0 -> BundleRead.NotZip
            manifest -> BundleRead.Ok(PickedBundle(uri, name, counted.count, true, mapOf("" to counted.count), emptyList(), 0))
            apks.isEmpty() -> BundleRead.NoApk
            else -> BundleRead.Ok(PickedBundle(uri, name, counted.count, false, apks, obbs, skipped))
        }
    } ?: BundleRead.Unreadable
} catch (e: ZipException) {
    BundleRead.NotZip
} catch (e: Exception) {
    BundleRead.Unreadable
}

/**
 * Streams [input] to its end into a shell command's stdin, reporting each chunk's size to
 * [onBytes]. Returns the exit code and the command's output.
 */
private fun pipeTo(cmd: String, input: InputStream, onBytes: (Int) -> Unit): ShellResult = try {
    val p = Shizuku.newProcess(arrayOf("sh", "-c", cmd), null, null)
    p.outputStream.use { out ->
        val buf = ByteArray(64 * 1024)
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            out.write(buf, 0, n)
            onBytes(n)
        }
    }
    val text = p.inputStream.bufferedReader().readText() + p.errorStream.bufferedReader().readText()
    ShellResult(p.waitFor(), text.trim())
} catch (e: Exception) {
    ShellResult(-1, e.message ?: "")
}

/**
 * Installs every APK of [bundle] in one package-installer session. Returns null on success,
 * otherwise the installer's message (possibly empty).
 */
private fun installApks(activity: MainActivity, bundle: PickedBundle, progress: (Int, String) -> Unit): String? {
    val total = bundle.apks.values.sum()
    val create = runShell(activity, "pm install-create -S $total")
    // pm answers "Success: created install session [1234]".
    val sid = Regex("\\[(\\d+)]").find(create.out)?.groupValues?.get(1) ?: return create.out.trim()
    var written = 0L
    var error: String? = null
    fun write(index: Int, entry: String, input: InputStream) {
        val label = entry.substringAfterLast('/').ifEmpty { bundle.name }
        // Split names are numbered, so no name from the file reaches the shell.
        val r = pipeTo("pm install-write -S ${bundle.apks.getValue(entry)} $sid $index.apk -", input) { n ->
            written += n
            progress((written * 100 / total.coerceAtLeast(1)).toInt(), activity.getString(R.string.apk_phase_copy, label))
        }
        if (r.code != 0) error = r.out
    }
    try {
        activity.contentResolver.openInputStream(bundle.uri)?.use { raw ->
            if (bundle.plain) write(0, "", raw) else {
                val zip = ZipInputStream(raw)
                var index = 0
                while (error == null) {
                    val e = zip.nextEntry ?: break
                    if (e.name in bundle.apks) write(index++, e.name, zip)
                }
            }
        } ?: run { error = activity.getString(R.string.apk_err_read) }
    } catch (e: Exception) {
        error = e.message ?: ""
    }
    error?.let {
        runShell(activity, "pm install-abandon $sid")
        return it
    }
    val commit = runShell(activity, "pm install-commit $sid")
    return if (commit.code == 0 && commit.out.contains("Success")) null else commit.out.trim()
}

/**
 * Copies the bundle's OBB files to /sdcard/Android/obb/<pkg>/. Returns (copied, failed).
 */
private fun copyObbs(activity: MainActivity, bundle: PickedBundle, progress: (Int, String) -> Unit): Pair<Int, Int> {
    var ok = 0
    var done = 0
    try {
        activity.contentResolver.openInputStream(bundle.uri)?.use { raw ->
            val zip = ZipInputStream(raw)
            while (true) {
                val e = zip.nextEntry ?: break
                if (e.name !in bundle.obbs) continue
                // Both parts were checked against SAFE_PKG / SAFE_FILE when the bundle was read.
                val (pkg, file) = OBB_ENTRY.find(e.name)!!.destructured
                progress(done++ * 100 / bundle.obbs.size, activity.getString(R.string.apk_obb_copy, file))
                val dir = "/sdcard/Android/obb/$pkg"
                if (pipeTo("mkdir -p $dir && cat > $dir/$file", zip) {}.code == 0) ok++
            }
        }
    } catch (_: Exception) {
        // A read that breaks off leaves the rest uncopied.
    }
    return ok to bundle.obbs.size - ok
}

/** Installs [bundle] behind a progress sheet, then copies its OBB files and reports the outcome. */
private fun runInstall(activity: MainActivity, bundle: PickedBundle) {
    if (!activity.hasShizukuPermission()) return
    val sheet = ProgressSheet(activity)
        .icon(R.drawable.ic_download)
        .title(activity.getString(R.string.title_apk_install))
        .message(bundle.name)
    sheet.show(true)
    sheet.setIndeterminate(activity.getString(R.string.apk_phase_read))
    var lastPct = -1
    // Progress comes from the IO thread; only whole-percent changes are posted.
    val progress: (Int, String) -> Unit = { pct, text ->
        if (pct != lastPct) {
            lastPct = pct
            activity.runOnUiThread { sheet.update(pct, text) }
        }
    }
    activity.lifecycleScope.launch(Dispatchers.IO) {
        val failure = installApks(activity, bundle, progress)
        val obb = if (failure == null && bundle.obbs.isNotEmpty()) copyObbs(activity, bundle, progress) else null
        withContext(Dispatchers.Main) {
            sheet.dismiss()
            if (activity.isFinishing || activity.isDestroyed) return@withContext
            if (failure != null) {
                val msg = failure.ifBlank { activity.getString(R.string.apk_fail_unknown) }
                Toasty.error(activity, activity.getString(R.string.apk_fail_title), Toast.LENGTH_LONG, true).show()
                Sheet(activity)
                    .icon(R.drawable.ic_warning, Color.parseColor("#E53935"))
                    .title(activity.getString(R.string.apk_fail_title))
                    .message(msg)
                    .button(activity.getString(R.string.btn_close), SheetStyle.TONAL)
                    .show()
                return@withContext
            }
            Toasty.success(activity, activity.getString(R.string.apk_ok, bundle.name), Toast.LENGTH_SHORT, true).show()
            when {
                obb == null -> Unit
                obb.second > 0 -> Toasty.error(activity, activity.getString(R.string.apk_obb_fail, obb.second), Toast.LENGTH_LONG, true).show()
                else -> Toasty.success(activity, activity.getString(R.string.apk_obb_ok, obb.first), Toast.LENGTH_SHORT, true).show()
            }
        }
    }
}

/** Fills [box] with the pick row, or the picked file's name, size and APK count with its OBB notes. */
private fun renderApkPicker(activity: MainActivity, box: LinearLayout, bundle: PickedBundle?, pick: () -> Unit) {
    val ctx: Context = activity
    box.removeAllViews()
    val icon = Ui.drawable(ctx, R.drawable.ic_download)
    if (bundle == null) {
        box.addView(optionRow(ctx, activity.getString(R.string.apk_pick_title), activity.getString(R.string.apk_pick_sub), icon) { pick() })
    } else {
        val meta = activity.getString(R.string.apk_meta, formatSize(ctx, bundle.size), bundle.apks.size)
        box.addView(optionRow(ctx, bundle.name, meta, icon) { pick() }.apply {
            addView(TextView(ctx).apply {
                text = activity.getString(R.string.apk_change)
                textSize = 12f
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(Ui.accent(ctx))
            })
        })
        if (bundle.obbs.isNotEmpty()) box.addView(infoCard(ctx, activity.getString(R.string.apk_obb_note, bundle.obbs.size)))
        if (bundle.obbSkipped > 0) box.addView(infoCard(ctx, activity.getString(R.string.apk_obb_skipped, bundle.obbSkipped), C_WARN))
    }
    fontify(ctx, box)
}

/**
 * The APK installer: pick an .apk/.xapk/.apks/.apkm through the document picker, check what it
 * holds, confirm, then install it through Shizuku and copy its OBB files.
 */
fun MainActivity.showApkInstallSheet() {
    val activity = this
    var bundle: PickedBundle? = null
    var sheet: Sheet? = null
    val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    var pick: () -> Unit = {}

    fun fail(res: Int) {
        Toasty.error(activity, getString(res), Toast.LENGTH_SHORT, true).show()
        renderApkPicker(activity, box, bundle, pick)
    }

    fun handleUri(uri: Uri) {
        box.removeAllViews()
        box.addView(infoCard(activity, getString(R.string.apk_phase_read)))
        lifecycleScope.launch {
            val read = withContext(Dispatchers.IO) { readBundle(activity, uri) }
            if (isFinishing || isDestroyed) return@launch
            when (read) {
                is BundleRead.Ok -> {
                    bundle = read.bundle
                    sheet?.buttonViews?.firstOrNull()?.isEnabled = true
                    renderApkPicker(activity, box, read.bundle, pick)
                }
                BundleRead.NotZip -> fail(R.string.apk_err_zip)
                BundleRead.NoApk -> fail(R.string.apk_err_noapk)
                BundleRead.Unreadable -> fail(R.string.apk_err_read)
            }
        }
    }

    pick = {
        onDocumentPicked = { uri -> uri?.let { handleUri(it) } }
        pickerKind = "apk"
        documentPicker.launch(arrayOf("*/*"))
    }
    renderApkPicker(activity, box, null, pick)

    sheet = Sheet(this)
        .icon(R.drawable.ic_download)
        .title(getString(R.string.title_apk_install))
        .message(getString(R.string.apk_msg))
        .content(box)
        .button(getString(R.string.apk_btn_install), SheetStyle.PRIMARY, dismiss = false) {
            val picked = bundle ?: return@button
            Sheet(activity)
                .icon(R.drawable.ic_warning, C_WARN)
                .title(getString(R.string.title_apk_install))
                .message(getString(R.string.apk_confirm, picked.name, picked.apks.size))
                .button(getString(R.string.btn_cancel), SheetStyle.TONAL) {
                    Toasty.info(activity, getString(R.string.apk_cancelled), Toast.LENGTH_SHORT, true).show()
                }
                .button(getString(R.string.apk_btn_install), SheetStyle.PRIMARY) {
                    sheet?.dismiss()
                    runInstall(activity, picked)
                }
                .show()
        }
        .button(getString(R.string.btn_close), SheetStyle.TONAL)
        .show()
    // Install stays disabled until a readable bundle is picked.
    sheet?.buttonViews?.firstOrNull()?.isEnabled = false
}
