package com.telnelor.official

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.text.format.Formatter
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import es.dmoral.toasty.Toasty
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import rikka.shizuku.Shizuku
import kotlin.math.roundToInt

// ---------------------------------------------------------------------------
// Texture shrinker: re-encodes large game textures under
// /sdcard/Android/data/<pkg>/ in place through Shizuku.
//
//  - Only regular *.png/*.jpg/*.jpeg/*.webp files over 32 KB (and at most
//    TEX_MAX_BYTES) are selected.
//  - Re-encoding is skipped for unreadable dimensions, images whose pixel
//    area exceeds TEX_MAX_PIXELS, images under 64x64 when scaling, PNGs with
//    alpha when only recompressing, and results that aren't smaller (at
//    least 5% smaller when only recompressing).
//  - The original bytes of every changed file are copied to
//    texture_backup/<game pkg>/... before it is overwritten, with free space
//    checked up front. A per-game ledger records the size written for each
//    file; restore skips (and drops) any file whose current size no longer
//    matches what this tool wrote.
//  - Remote writes go through a temp file and mv, then restore the original
//    owner, so a failed write leaves the original intact.
// ---------------------------------------------------------------------------


private val TEX_SAFE_PKG = Regex("^[A-Za-z0-9._]+$")
private val TEX_MIN_BYTES = 32 * 1024L
private val TEX_MAX_BYTES = 24 * 1024 * 1024L   // skip absurd files — not textures
private val TEX_MAX_PIXELS = 16_000_000L        // ≈ 4000×4000 decode-bomb / degenerate-aspect guard
private val TEX_TMP_SUFFIX = ".bnr_tmp"         // atomic-remote-write temp — never treated as a texture
private val TEX_BACKUP_MIN_FREE = 50L * 1024 * 1024

private fun texBackupRoot(activity: MainActivity) = File(activity.getExternalFilesDir(null) ?: activity.filesDir, "texture_backup")

// Per-game ledger: path relative to the data root → the byte size this tool
// wrote. Kept in app-private storage.
private fun texMetaFile(activity: MainActivity, pkg: String): File =
    File(File(activity.filesDir, "texture_meta").apply { mkdirs() }, "$pkg.json")
private fun texDataRoot(pkg: String) = "/sdcard/Android/data/$pkg"

/**
 * WEBP is deprecated from API 30, and WEBP_LOSSY replaces it there.
 */
private fun webpFormat(): Bitmap.CompressFormat =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Bitmap.CompressFormat.WEBP_LOSSY else @Suppress("DEPRECATION") Bitmap.CompressFormat.WEBP

fun MainActivity.confirmRestoreAllTextures() {
    if (!anyTextureBackup(this)) {
        // With no backups anywhere, the status chip is reset before the toast.
        setTextureStatus(this, null); Toasty.info(this, getString(R.string.tex_toast_no_backup), Toasty.LENGTH_SHORT, true).show(); return
    }
    Sheet(this)
        .icon(R.drawable.ic_reset)
        .title(getString(R.string.tex_restore_title))
        .message(getString(R.string.tex_restore_all_msg))
        .button(getString(R.string.btn_cancel), SheetStyle.TONAL)
        .button(getString(R.string.tex_btn_restore), SheetStyle.PRIMARY) { runRestore(this, null) }
        .show()
}

// Entry point: pick a game, then open the shrinker over its data directory.
fun MainActivity.showTextureSheet() {
    if (!hasShizukuPermission()) return
    showGamePicker(this, title = getString(R.string.title_texture), msg = getString(R.string.tex_pick_msg)) { app ->
        val pkg = app.activityInfo.packageName
        // The package name is interpolated into shell commands, so anything outside the pattern is
        // ignored.
        if (!pkg.matches(TEX_SAFE_PKG)) return@showGamePicker
        scanAndPresent(this, pkg, app.loadLabel(packageManager).toString())
    }
}

private fun scanAndPresent(activity: MainActivity, pkg: String, name: String) {
    val p = ProgressSheet(activity).icon(R.drawable.ic_resolution)
        .title(activity.getString(R.string.tex_scanning)).message(name)
    p.show(true)
    p.setIndeterminate(activity.getString(R.string.txt_working))
    activity.lifecycleScope.launch(Dispatchers.IO) {
        // A scan failure is shown as an empty scan rather than an error.
        val files = try { activity.scanTextures(pkg) } catch (e: Exception) { emptyList() }
        withContext(Dispatchers.Main) {
            p.dismiss()
            // The activity may have finished while the scan ran on IO.
            if (!activity.isFinishing && !activity.isDestroyed) renderTextureSheet(activity, pkg, name, files)
        }
    }
}

private fun setTextureStatus(activity: MainActivity, changed: Int?) {
    activity.findViewById<TextView>(R.id.tvStatusTexture)?.text =
        if (changed != null && changed > 0) activity.getString(R.string.tex_status_done, changed) else activity.getString(R.string.status_ready)
}

// ---- Scan (Shizuku shell find) --------------------------------------------

private fun MainActivity.scanTextures(pkg: String): List<TexFile> {
    val root = texDataRoot(pkg)
    val out = runShell(
        "[ -d '$root' ] && find '$root' -type f -size +${TEX_MIN_BYTES}c " +
            "\\( -iname '*.png' -o -iname '*.jpg' -o -iname '*.jpeg' -o -iname '*.webp' \\) " +
            "-exec stat -c '%s|%n' {} + 2>/dev/null"
    ).out
    val prefix = "$root/"
    return out.lineSequence().mapNotNull { line ->
            val sepAt = line.indexOf('|'); if (sepAt <= 0) return@mapNotNull null
            val size = line.substring(0, sepAt).trim().toLongOrNull() ?: return@mapNotNull null
            val path = line.substring(sepAt + 1).trim()
            // Bounds + traversal guard: a reply path outside <root>/ must
            // never reach the backup mkdir.
            if (!path.startsWith(prefix) || !texPathIsSafe(path)) return@mapNotNull null
            // Leftover temp files from an interrupted write and oversized files are excluded here.
            if (path.endsWith(TEX_TMP_SUFFIX) || size > TEX_MAX_BYTES) null
            else TexFile(path, size)
        }.toList()
}

// Every byte interpolated into a shell command is screened here: refuse
// anything that could break out of the single-quoted paths used below.
private fun texPathIsSafe(p: String) = !p.contains('\'') && !p.contains('\n') && !p.contains("..")

// ---- Restore from backup ----------------------------------------------------

private fun hasTextureBackup(activity: MainActivity, pkg: String): Boolean {
    val dir = File(texBackupRoot(activity), pkg)
    return dir.isDirectory && dir.walkTopDown().any { it.isFile }
}

private fun anyTextureBackup(activity: MainActivity): Boolean {
    val root = texBackupRoot(activity)
    return root.isDirectory && root.walkTopDown().any { it.isFile }
}

private fun readTexMeta(activity: MainActivity, pkg: String): MutableMap<String, Long> {
    val out = mutableMapOf<String, Long>()
    try {
        val f = texMetaFile(activity, pkg)
        if (f.isFile) {
            val o = JSONObject(f.readText())
            // Any unreadable or malformed ledger yields an empty map. Restore then has no sizes to
            // compare and skips the stale check.
            for (k in o.keys()) out[k] = o.getLong(k)
        }
    } catch (e: Exception) {
    }
    return out
}

private fun writeTexMeta(activity: MainActivity, pkg: String, map: Map<String, Long>) {
    try {
        val f = texMetaFile(activity, pkg)
        // An empty ledger removes the file rather than leaving an empty JSON object behind.
        if (map.isEmpty()) f.delete() else f.writeText(JSONObject(map).toString())
    } catch (e: Exception) {
    }
}

private fun texRemoteSize(path: String): Long? = try {
    val p = Shizuku.newProcess(arrayOf("sh", "-c", "stat -c %s '$path' 2>/dev/null"), null, null)
    try {
        val text = p.inputStream.bufferedReader().use { it.readText() }.trim()
        p.waitFor()
        text.toLongOrNull()
    } finally { p.destroy() }
} catch (e: Exception) {
    null
}

private fun texReadRemote(path: String): ByteArray? = try {
    val p = Shizuku.newProcess(arrayOf("sh", "-c", "cat '$path'"), null, null)
    try {
        val bytes = p.inputStream.use { it.readBytes() }
        // A non-zero exit from cat discards whatever bytes were read, so a partial file is never
        // treated as the original.
        if (p.waitFor() == 0) bytes else null
    } finally { p.destroy() }
} catch (e: Exception) {
    null
}

// Atomic remote write: stream into a temp file next to the target, mv it
// over the target, then give it back the original owner (uid:gid captured
// up front). On failure the temp file is removed and the original survives.
private fun texWriteRemote(path: String, bytes: ByteArray): Boolean = try {
    val tmp = path + TEX_TMP_SUFFIX
    // The owner is read before the move because the temp file belongs to the shell user, and mv
    // carries that owner over to the target. An empty owner means the target did not exist, so
    // chown is skipped. The trailing true keeps a chown failure from making a successful write
    // report failure.
    val cmd = "own=\$(stat -c %u:%g '$path' 2>/dev/null); " +
        "if cat > '$tmp' && mv -f '$tmp' '$path'; then " +
        "[ -z \"\$own\" ] || chown \"\$own\" '$path' 2>/dev/null; true; " +
        "else rm -f '$tmp'; false; fi"
    val p = Shizuku.newProcess(arrayOf("sh", "-c", cmd), null, null)
    try {
        // Closing stdin gives cat its end of input, and only then does the script reach the mv.
        p.outputStream.use { it.write(bytes) }
        p.waitFor() == 0
    } finally { p.destroy() }
} catch (e: Exception) {
    false
}

// ---- Progress + result UI --------------------------------------------------

private fun runRestore(activity: MainActivity, pkg: String?) {
    if (!activity.hasShizukuPermission()) return
    val p = ProgressSheet(activity).icon(R.drawable.ic_resolution)
        .title(activity.getString(R.string.tex_restoring))
    p.show(true)
    p.setIndeterminate(activity.getString(R.string.txt_working))
    activity.lifecycleScope.launch(Dispatchers.IO) {
        // An unexpected exception is reported as one failure so the error toast appears.
        val (restored, failed, stale) = try { restoreTextures(activity, pkg) } catch (e: Exception) { Triple(0, 1, 0) }
        withContext(Dispatchers.Main) {
            p.dismiss()
            // The status chip may only be cleared when no game has backups left.
            if (!anyTextureBackup(activity)) setTextureStatus(activity, null)
            when {
                failed > 0 -> Toasty.error(activity, activity.getString(R.string.tex_toast_restore_failed), Toasty.LENGTH_LONG, true).show()
                restored > 0 -> {
                    Toasty.success(activity, activity.getString(R.string.tex_toast_restored), Toasty.LENGTH_LONG, true).show()
                    if (stale > 0) Toasty.info(activity, activity.getString(R.string.tex_toast_restore_stale), Toasty.LENGTH_LONG, true).show()
                }
                stale > 0 -> Toasty.info(activity, activity.getString(R.string.tex_toast_restore_stale), Toasty.LENGTH_LONG, true).show()
                else -> Toasty.info(activity, activity.getString(R.string.tex_toast_no_backup), Toasty.LENGTH_SHORT, true).show()
            }
        }
    }
}

// Triple = Triple(restored, failed, stale). Files where this tool's output is
// no longer in place (size mismatch — the game rewrote them after a shrink)
// are SKIPPED and their ledger entry dropped: restoring would overwrite live
// game data.
private fun restoreTextures(activity: MainActivity, pkg: String?): Triple<Int, Int, Int> {
    val root = texBackupRoot(activity)
    // With no package given, every subdirectory of the backup root is restored.
    val dirs = if (pkg != null) listOf(File(root, pkg)) else (root.listFiles()?.toList() ?: emptyList())
    var restored = 0; var failed = 0; var stale = 0
    for (dir in dirs) {
        // The directory name goes into a quoted shell path, so it must pass the same package
        // pattern used when picking a game.
        if (!dir.isDirectory || !dir.name.matches(TEX_SAFE_PKG)) continue
        val dataRoot = "${texDataRoot(dir.name)}/"
        val meta = readTexMeta(activity, dir.name)
        var dirFailed = 0
        for (f in dir.walkTopDown().filter { it.isFile }.toList()) {
            val full = dataRoot + f.relativeTo(dir).invariantSeparatorsPath
            if (!texPathIsSafe(full)) { dirFailed++; continue }
            val key = f.relativeTo(dir).invariantSeparatorsPath
            val expected = meta[key]
            // If we have a ledger entry, only restore files still holding
            // OUR output — otherwise the game wrote a newer version and it
            // is the one that must be kept.
            val current = if (expected != null) texRemoteSize(full) else null
            // A file is dropped as stale only when both a ledger entry and a readable remote size
            // exist and differ. A missing entry or a failed stat falls through to a normal
            // restore.
            if (expected != null && current != null && current != expected) {
                f.delete(); meta.remove(key); stale++; continue
            }
            val ok = try { texWriteRemote(full, f.readBytes()) } catch (e: Exception) { false }
            // A restored file loses both its backup copy and its ledger entry, so a retry only
            // touches what is left.
            if (ok) { f.delete(); meta.remove(key); restored++ } else dirFailed++
        }
        failed += dirFailed
        // Clean up the dir and its ledger only when nothing failed; otherwise
        // keep the backup and the updated ledger so a retry can still act.
        if (dirFailed == 0) {
            dir.deleteRecursively()
            texMetaFile(activity, dir.name).delete()
        } else writeTexMeta(activity, dir.name, meta)
    }
    return Triple(restored, failed, stale)
}

private fun runShrink(activity: MainActivity, pkg: String, files: List<TexFile>, mode: TexMode) {
    val backupRoot = texBackupRoot(activity).apply { mkdirs() }
    val totalBytes = files.sumOf { it.size }
    // Needs the total size plus 10% plus 50 MB free. For example, 200 MB of textures requires 270
    // MB of usable space before anything starts.
    if (backupRoot.usableSpace < totalBytes + totalBytes / 10 + TEX_BACKUP_MIN_FREE) {
        Toasty.error(activity, activity.getString(R.string.tex_toast_no_space), Toasty.LENGTH_LONG, true).show()
        return
    }
    val cancelled = AtomicBoolean(false)
    val p = ProgressSheet(activity).icon(R.drawable.ic_resolution)
        .title(activity.getString(R.string.tex_progress_title)).message(activity.getString(R.string.tex_progress_msg))
        .cancelButton(activity.getString(R.string.tex_cancel)) { cancelled.set(true) }
    p.show()
    p.update(0, activity.getString(R.string.tex_progress, 0, files.size))
    activity.lifecycleScope.launch(Dispatchers.IO) {
        var lastPct = -1
        val result = try {
            shrinkTextures(activity, pkg, files, mode, { cancelled.get() }, { done, total ->
                val pct = if (total == 0) 100 else (done * 100 / total)
                if (pct != lastPct) { lastPct = pct; activity.runOnUiThread { p.update(pct, activity.getString(R.string.tex_progress, done, total)) } }
            })
        } catch (e: Exception) { TexResult(failed = 1) }
        withContext(Dispatchers.Main) {
            p.dismiss()
            // A zero count resets the chip to the ready text.
            setTextureStatus(activity, result.changed.takeIf { it > 0 })
            when {
                // Any change wins over failures, so a partial run still reports the saved bytes.
                result.changed > 0 -> Toasty.success(activity, activity.getString(R.string.tex_toast_done, result.changed, Formatter.formatFileSize(activity, result.saved)), Toasty.LENGTH_LONG, true).show()
                result.failed > 0 -> Toasty.error(activity, activity.getString(R.string.tex_toast_failed), Toasty.LENGTH_LONG, true).show()
                else -> Toasty.info(activity, activity.getString(R.string.tex_toast_none), Toasty.LENGTH_LONG, true).show()
            }
        }
    }
}

// ---- Mode chooser sheet ----------------------------------------------------

private fun renderTextureSheet(activity: MainActivity, pkg: String, name: String, files: List<TexFile>) {
    var mode = TexMode.RECOMPRESS
    val hasBackup = hasTextureBackup(activity, pkg)
    val content = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    val totalBytes = files.sumOf { it.size }
    val summary = if (files.isEmpty()) activity.getString(R.string.tex_scan_none)
        else activity.getString(R.string.tex_summary, files.size, Formatter.formatFileSize(activity, totalBytes))
    content.addView(infoCard(activity, summary))
    if (hasBackup) { content.addView(View(activity), LinearLayout.LayoutParams(1, dp(activity, 10))); content.addView(infoCard(activity, activity.getString(R.string.tex_backup_exists))) }

    // The list is rebuilt on every click so only the chosen row shows as selected.
    fun renderModes(container: LinearLayout) {
        container.removeAllViews()
        listOf(
            Triple(TexMode.RECOMPRESS, R.string.tex_mode_recompress, R.string.tex_mode_recompress_sub),
            Triple(TexMode.SCALE_75, R.string.tex_mode_75, R.string.tex_mode_75_sub),
            Triple(TexMode.SCALE_50, R.string.tex_mode_50, R.string.tex_mode_50_sub),
        ).forEach { (m, labelRes, subRes) ->
            container.addView(optionRow(activity, activity.getString(labelRes), activity.getString(subRes), selected = mode == m, onTap = { mode = m; renderModes(container) }))
        }
        fontify(activity, container)
    }

    val options = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    // Mode options and the start button appear only when the scan found files.
    if (files.isNotEmpty()) { renderModes(options); content.addView(options, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)) }

    val sheet = Sheet(activity).icon(R.drawable.ic_resolution).title(name).message(activity.getString(R.string.tex_msg)).content(content)
    if (files.isNotEmpty())
        sheet.button(activity.getString(R.string.tex_btn_start), SheetStyle.PRIMARY) { runShrink(activity, pkg, files, mode) }
    if (hasBackup)
        sheet.button(activity.getString(R.string.tex_btn_restore), SheetStyle.TONAL) { runRestore(activity, pkg) }
    sheet.button(activity.getString(R.string.btn_close), SheetStyle.TEXT).show()
}

// ---- Engine -----------------------------------------------------------------

private fun shrinkTextures(activity: MainActivity, pkg: String, files: List<TexFile>, mode: TexMode, isCancelled: () -> Boolean, onProgress: (Int, Int) -> Unit): TexResult {
    val result = TexResult()
    val backupDir = File(texBackupRoot(activity), pkg)
    val root = "${texDataRoot(pkg)}/"
    // Ledger of the sizes this tool wrote, keyed by path relative to the data root.
    val meta = readTexMeta(activity, pkg)
    try {
    files.forEachIndexed { index, file ->
        if (isCancelled()) { result.cancelled = true; return result }
        onProgress(index, files.size)
        val rel = file.path.removePrefix(root)
        val ext = rel.substringAfterLast('.', "").lowercase()
        val original = texReadRemote(file.path) ?: run { result.failed++; return@forEachIndexed }
        try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(original, 0, original.size, bounds)
            val srcW = bounds.outWidth; val srcH = bounds.outHeight
            // Skips here count as neither changed nor failed. A run where every file is skipped
            // ends with the "none" toast.
            if (srcW <= 0 || srcH <= 0) return@forEachIndexed
            // The product is taken in Long so large dimensions can't overflow Int. Exactly
            // 4000×4000 (16,000,000) still passes, since only larger areas are skipped.
            if (srcW.toLong() * srcH > TEX_MAX_PIXELS) return@forEachIndexed
            if (mode != TexMode.RECOMPRESS && (srcW < 64 || srcH < 64)) return@forEachIndexed

            val bmp = BitmapFactory.decodeByteArray(original, 0, original.size) ?: return@forEachIndexed
            // In recompress mode, PNGs with alpha are left as they are. Scale modes still
            // re-encode them as PNG.
            if (ext == "png" && mode == TexMode.RECOMPRESS && bmp.hasAlpha()) { bmp.recycle(); return@forEachIndexed }
            val toEncode = if (mode == TexMode.RECOMPRESS) bmp else {
                // Each side is rounded and kept at least 1. At a scale of 0.5, a 129×65 texture
                // becomes 65×33.
                val w = (srcW * mode.scale).roundToInt().coerceAtLeast(1); val h = (srcH * mode.scale).roundToInt().coerceAtLeast(1)
                // createScaledBitmap may hand back the same instance when the size is unchanged.
                // The source is recycled only if it differs, and toEncode is recycled after
                // compress.
                Bitmap.createScaledBitmap(bmp, w, h, true).also { if (it != bmp) bmp.recycle() }
            }
            // Presized to the original so typical outputs avoid buffer growth.
            val out = ByteArrayOutputStream(original.size)
            val format = when (ext) {
                "jpg", "jpeg" -> Bitmap.CompressFormat.JPEG to 85
                "png" -> Bitmap.CompressFormat.PNG to 100
                else -> webpFormat() to 85
            }
            val ok = toEncode.compress(format.first, format.second, out); toEncode.recycle()
            if (!ok) return@forEachIndexed
            val data = out.toByteArray()
            // Skip unless smaller (by at least 5% for plain recompression).
            if (if (mode == TexMode.RECOMPRESS) data.size >= original.size * 0.95 else data.size >= original.size) return@forEachIndexed
            // Back up the original once. An existing backup is replaced only when the ledger shows
            // the game wrote a newer version over this tool's output, as restore's stale check reads it.
            val backupFile = File(backupDir, rel)
            val written = meta[rel]
            if (!backupFile.exists() || (written != null && written != original.size.toLong())) {
                backupFile.parentFile?.mkdirs()
                backupFile.writeBytes(original)
            }
            if (texWriteRemote(file.path, data)) {
                result.changed++; result.saved += original.size - data.size
                meta[rel] = data.size.toLong()
            } else result.failed++
        } catch (e: OutOfMemoryError) {
            result.failed++
        } catch (e: Exception) {
            result.failed++
        }
    }
    } finally { writeTexMeta(activity, pkg, meta) }
    onProgress(files.size, files.size)
    return result
}
