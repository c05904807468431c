/*
 * Lets the user pick a text file, check it, preview it and run it as a shell script through
 * Shizuku, with the output shown live in a bottom sheet. showShellExecuteSheet opens the picker,
 * reads the file off the main thread with readScript and redraws the preview with
 * renderScriptPicker; the execute button goes through showShellWarning to runShellScript.
 * runShellScript copies the script into /data/local/tmp and runs it, recording its pid, and
 * streams output into a lock-guarded buffer that a main-thread ticker repaints. The stop button
 * and activity destruction both end the run through stopRemote, which kills the whole process
 * tree. When the run ends, the staged files are removed and the sheet becomes a result view.
 */
package com.telnelor.official

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.SystemClock
import android.provider.OpenableColumns
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.core.graphics.ColorUtils
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope

import es.dmoral.toasty.Toasty

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import kotlin.concurrent.thread

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import rikka.shizuku.Shizuku

/**
 * Matches ANSI CSI sequences: ESC and '[' followed by parameter bytes (digits, ';' or '?'), then
 * intermediate bytes in the range space to '/', then one final byte from '@' to '~'. For example,
 * the colour code ESC[1;32m is removed entirely.
 */
private val ANSI_ESCAPES = Regex("\u001B\\[[0-9;?]*[ -/]*[@-~]")

/**
 * Caps both the number of lines highlight builds and the maxLines of the preview view, so the two
 * stay in step.
 */
private const val PREVIEW_LINES = 14

/**
 * Only the newest this many characters of output are kept in the buffer; older text is dropped
 * from the front.
 */
private const val MAX_OUTPUT_CHARS = 200_000

/**
 * 1 MiB (1024 × 1024 bytes); larger files are rejected as TooLarge.
 */
private const val MAX_SCRIPT_BYTES = 1_048_576

private val C_TERMINAL_BG = Color.parseColor("#0D1117")

private val C_TERMINAL_TEXT = Color.parseColor("#C9D1D9")

private val C_TERMINAL_DIM = Color.parseColor("#6E7681")

private val C_TERMINAL_PROMPT = Color.parseColor("#7EE787")

private val C_TERMINAL_SHEBANG = Color.parseColor("#79C0FF")

private val C_GOLD = Color.parseColor("#E0A800")

private val C_OK = Color.parseColor("#2E9E5B")

private val C_FAIL = Color.parseColor("#E53935")

private val C_WARN = Color.parseColor("#E09B00")

/**
 * Uses Locale.US so the decimal separator is always a dot; 1536 gives "1.5 KB", and 1023 gives
 * "1023 B".
 */
private fun formatBytes(n: Int): String = when {
    n < 1024 -> "$n B"
    else -> String.format(Locale.US, "%.1f KB", n / 1024.0)
}

/**
 * Builds the coloured preview: trailing newlines are trimmed first so blank tail lines are not
 * numbered, then at most PREVIEW_LINES lines are kept, each cut to 120 characters and prefixed
 * with a dim right-aligned line number.
 */
private fun highlight(source: String): CharSequence {
    val out = SpannableStringBuilder()
    val text = source.trimEnd('\n')
    val lines = text.split('\n').take(PREVIEW_LINES)
    val width = lines.size.toString().length
    lines.forEachIndexed { i, line ->
        val num = (i + 1).toString().padStart(width)
        val start = out.length
        out.append(num).append("  ")
        out.setSpan(ForegroundColorSpan(C_TERMINAL_DIM), start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val ls = out.length
        out.append(line.take(120))
        val color = when {
            // The "#!" test must come before the plain "#" test, because a shebang also starts
            // with '#'; comments are detected after trimming, so indented comments are dimmed as
            // well.
            line.startsWith("#!") -> C_TERMINAL_SHEBANG
            line.trimStart().startsWith("#") -> C_TERMINAL_DIM
            else -> C_TERMINAL_TEXT
        }
        out.setSpan(ForegroundColorSpan(color), ls, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // A newline goes only between lines, so the preview never ends with an empty row.
        if (i < lines.lastIndex) out.append('\n')
    }
    return out
}

// Kills the script's shell (pid read from "<remote>.pid") together with all of its descendants.
private fun killScriptTree(remote: String) {
    // Each process is stopped first, so it starts nothing (not even its next line once a child
    // dies) while its children are walked; it is killed after them, since once a parent dies its
    // children are reparented and pgrep -P would no longer find them. The trailing true keeps the
    // exit status 0 when no pid file exists.
    val cmd = "kill_tree() { kill -STOP \$1 2>/dev/null; for c in \$(pgrep -P \$1 2>/dev/null); do kill_tree \$c; done; " +
              "kill -9 \$1 2>/dev/null; }; pid=\$(cat $remote.pid 2>/dev/null); [ -n \"\$pid\" ] && kill_tree \$pid; true"
    // runCatching swallows any failure from Shizuku, so the stop path never throws; waitFor
    // blocks, so this is only called off the main thread.
    runCatching {
        Shizuku.newProcess(arrayOf("sh", "-c", cmd), null, null).waitFor()
    }
}

// Reads at most a little over MAX_SCRIPT_BYTES so oversized files can be detected without loading them fully.
private fun readLimited(input: InputStream): ByteArray {
    val out = ByteArrayOutputStream()
    val buf = ByteArray(8192)
    while (true) {
        val n = input.read(buf)
        if (n < 0) break
        out.write(buf, 0, n)
        // The size is checked after each write, so the result can exceed MAX_SCRIPT_BYTES by up to
        // one buffer (8192 bytes); any size above the limit is enough for the caller to reject the
        // file, and the rest of the stream is never read.
        if (out.size() > MAX_SCRIPT_BYTES) break
    }
    return out.toByteArray()
}

/**
 * Maps a picked document to a ScriptRead result. The name falls back to "script.sh" when the query
 * returns no cursor, no row, or a null or blank name. The checks run in this order: size, then
 * zero bytes, then decoding, then blank content. A null stream or any exception yields Unreadable.
 */
private fun readScript(activity: MainActivity, uri: Uri): ScriptRead {
    return try {
        val name = activity.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0)?.takeIf { it.isNotBlank() } else null }
            ?: "script.sh"
        activity.contentResolver.openInputStream(uri)?.use { stream ->
            val bytes = readLimited(stream)
            // These returns leave readScript itself from inside the inline use block, and the
            // stream is still closed.
            if (bytes.size > MAX_SCRIPT_BYTES) return ScriptRead.TooLarge
            // Any zero byte marks the file as Binary, and that includes text saved as UTF-16.
            if (bytes.any { it == 0.toByte() }) return ScriptRead.Binary
            // Malformed UTF-8 is replaced with replacement characters instead of failing; the BOM
            // is stripped, and both CRLF and a lone CR become LF.
            val normalized = String(bytes, Charsets.UTF_8)
                .removePrefix("\uFEFF").replace("\r\n", "\n").replace('\r', '\n')
            if (normalized.isBlank()) return ScriptRead.Empty
            ScriptRead.Ok(PickedScript(name, normalized))
        } ?: ScriptRead.Unreadable
    } catch (e: Exception) {
        ScriptRead.Unreadable
    }
}

private fun renderScriptPicker(
    activity: MainActivity,
    box: LinearLayout,
    script: PickedScript?,
    pick: () -> Unit
) {
    val ctx: Context = activity
    // Clearing the box first means each call after a new pick replaces the previous rows instead
    // of adding to them.
    box.removeAllViews()
    // With no script yet, only a single gold-outlined call-to-action row is shown; tapping it
    // opens the picker.
    if (script == null) {
        box.addView(
            optionRow(
                ctx,
                activity.getString(R.string.shell_pick_title),
                activity.getString(R.string.shell_pick_sub),
                Ui.drawable(ctx, R.drawable.ic_download)
            ) { pick() }.apply {
                (layoutParams as? LinearLayout.LayoutParams)?.topMargin = 0
                background = Ui.ripple(
                    ctx,
                    ColorUtils.setAlphaComponent(C_GOLD, 0x14),
                    dp(ctx, 16),
                    ColorUtils.setAlphaComponent(C_GOLD, 0x99),
                    dp(ctx, 1)
                )
            }
        )
        return
    }
    // With a script, the row shows its name and its size and line count, and tapping it still
    // calls pick so the user can choose another file.
    box.addView(
        optionRow(
            ctx,
            script.name,
            activity.getString(R.string.shell_file_meta, formatBytes(script.bytes.size), script.lineCount),
            Ui.drawable(ctx, R.drawable.ic_terminal)
        ) { pick() }.apply {
            (layoutParams as? LinearLayout.LayoutParams)?.topMargin = 0
            background = Ui.ripple(
                ctx,
                ColorUtils.setAlphaComponent(C_GOLD, 0x14),
                dp(ctx, 16),
                ColorUtils.setAlphaComponent(C_GOLD, 0x99),
                dp(ctx, 1)
            )
            addView(TextView(ctx).apply {
                text = activity.getString(R.string.shell_change)
                textSize = 12f
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(Ui.accent(ctx))
            })
        }
    )
    box.addView(TextView(ctx).apply {
        text = activity.getString(R.string.shell_preview)
        textSize = 11f
        letterSpacing = 0.1f
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(Ui.onSurfaceVariant(ctx))
        setPadding(dp(ctx, 4), dp(ctx, 16), 0, dp(ctx, 6))
    })
    // The preview uses the same line cap as highlight and ellipsizes at the end, so long lines
    // never widen the layout.
    box.addView(TextView(ctx).apply {
        typeface = Typeface.MONOSPACE
        textSize = 11.5f
        setLineSpacing(0f, 1.1f)
        maxLines = PREVIEW_LINES
        ellipsize = TextUtils.TruncateAt.END
        setTextColor(C_TERMINAL_TEXT)
        setPadding(dp(ctx, 14), dp(ctx, 12), dp(ctx, 14), dp(ctx, 12))
        background = Ui.rounded(C_TERMINAL_BG, dp(ctx, 14))
        text = highlight(script.text)
    })
}

/**
 * Runs the picked script and drives its sheet. Nothing happens without Shizuku permission. The
 * sheet cannot be dismissed while the script runs; it becomes closable only after the worker
 * finishes.
 */
fun MainActivity.runShellScript(script: PickedScript) {
    val activity = this
    if (!hasShizukuPermission(activity)) return
    val ctx: Context = activity
    val output = TextView(ctx).apply {
        typeface = Typeface.MONOSPACE
        textSize = 12f
        setLineSpacing(0f, 1.1f)
        setTextColor(C_TERMINAL_TEXT)
        setTextIsSelectable(true)
        setPadding(dp(ctx, 14), dp(ctx, 12), dp(ctx, 14), dp(ctx, 12))
    }
    val scroll = ScrollView(ctx).apply {
        background = Ui.rounded(C_TERMINAL_BG, dp(ctx, 14))
        isVerticalScrollBarEnabled = true
        addView(output, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(ctx, 300)).apply { topMargin = dp(ctx, 12) }
        // Asks the parent not to intercept touches, so dragging inside the output scrolls the text
        // instead of the sheet. Returning false lets the ScrollView still handle the event.
        setOnTouchListener { v, _ ->
            v.parent?.requestDisallowInterceptTouchEvent(true)
            false
        }
    }
    val pulse = View(ctx).apply {
        background = Ui.rounded(C_GOLD, dp(ctx, 5))
        layoutParams = LinearLayout.LayoutParams(dp(ctx, 10), dp(ctx, 10)).apply { marginEnd = dp(ctx, 10) }
    }
    val state = TextView(ctx).apply {
        text = activity.getString(R.string.shell_running)
        textSize = 14f
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(Ui.onSurface(ctx))
        layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
    }
    val elapsed = TextView(ctx).apply {
        textSize = 13f
        setTextColor(Ui.onSurfaceVariant(ctx))
    }
    val statusRow = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(ctx, 14), dp(ctx, 12), dp(ctx, 14), dp(ctx, 12))
        background = Ui.rounded(Ui.tonalFill(ctx), dp(ctx, 14))
        addView(pulse)
        addView(state)
        addView(elapsed)
    }
    val content = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        addView(statusRow)
        addView(scroll)
    }
    val sheet = Sheet(activity)
        .icon(R.drawable.ic_terminal, C_GOLD)
        .title(activity.getString(R.string.title_shell))
        .message(script.name)
        .content(content)
        .cancelable(false)
        .button(activity.getString(R.string.shell_btn_stop), SheetStyle.DANGER, false)
        .button(activity.getString(R.string.shell_btn_copy), SheetStyle.TONAL, false)
        .show()
    // If the sheet failed to show, the script is never staged or started.
    if (!sheet.isShowing) return
    // The screen stays on during the run; the flag is cleared once the worker finishes.
    sheet.dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    val stopBtn = sheet.buttonViews[0]
    val copyBtn = sheet.buttonViews[1]
    copyBtn.isEnabled = false

    // The buffer, truncated and dirty are written by the IO worker and read on the main thread,
    // always under lock.
    val buffer = StringBuilder()
    var truncated = false
    var dirty = false
    val lock = Any()
    // procRef lets the stop path reach a process started after the stop button was wired up, and
    // stopped is checked both before and after launch.
    val procRef = AtomicReference<Process?>(null)
    val stopped = AtomicBoolean(false)
    val started = SystemClock.elapsedRealtime()
    // The millisecond timestamp keeps the path unique for each run; the pid file is the same path
    // with ".pid" appended.
    val remote = "/data/local/tmp/telnelor_exec_${System.currentTimeMillis()}.sh"

    // Strips ANSI escapes, normalises line endings and keeps only the last MAX_OUTPUT_CHARS characters.
    val append: (String) -> Unit = append@{ raw ->
        val clean = raw.replace(ANSI_ESCAPES, "").replace("\r\n", "\n").replace('\r', '\n')
        synchronized(lock) {
            buffer.append(clean)
            // For example, 199,990 buffered characters plus 50 new ones make 200,040, so the first
            // 40 are deleted; truncated then stays true for the rest of the run.
            if (buffer.length > MAX_OUTPUT_CHARS) {
                buffer.delete(0, buffer.length - MAX_OUTPUT_CHARS)
                truncated = true
            }
            // The dirty flag merges many appends into at most one repaint per ticker tick.
            dirty = true
        }
    }

    // This header line is also compared at the end to detect a script that printed nothing.
    append("$ sh ${script.name}\n")

    // If the activity is destroyed mid-run, the remote script is killed rather than left running;
    // the observer is removed when the run completes.
    val cleanupObserver = object : DefaultLifecycleObserver {
        override fun onDestroy(owner: LifecycleOwner) {
            stopRemote(stopped, procRef, remote, activity)
        }
    }
    activity.lifecycle.addObserver(cleanupObserver)
    stopBtn.setOnClickListener {
        // Disabling the button stops repeated taps from starting more kill threads; it is
        // re-enabled later as the close button.
        stopBtn.isEnabled = false
        stopRemote(stopped, procRef, remote, activity)
    }

    // Only keeps following the output when the user is already scrolled near the bottom.
    val render: () -> Unit = render@{
        // The position is measured before the text is replaced, since the child grows afterwards.
        // With child bottom 1000, height 300 and scrollY 680, the gap is 20 px, which is under 48
        // dp, so the view follows. The scroll is posted so it runs after layout.
        val atBottom = scroll.getChildAt(0).bottom - (scroll.height + scroll.scrollY) < dp(ctx, 48)
        output.text = snapshot(lock, { truncated }, activity, buffer)
        if (atBottom) scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
    }

    // Runs on the main thread every 100 ms, clearing dirty under the lock. The pulse toggles every
    // 500 ms: at 1200 ms, 1200/500 = 2 is even, so alpha is 1; at 1700 ms, 3 is odd, so alpha is
    // 0.35.
    val ticker = activity.lifecycleScope.launch {
        while (isActive) {
            val refresh = synchronized(lock) { val d = dirty; dirty = false; d }
            if (refresh) render()
            elapsed.text = activity.getString(
                R.string.shell_elapsed,
                String.format(Locale.US, "%.1f", (SystemClock.elapsedRealtime() - started) / 1000.0)
            )
            pulse.alpha = if ((SystemClock.elapsedRealtime() - started) / 500L % 2L == 0L) 1f else 0.35f
            delay(100)
        }
    }

    // Meaning of code: -1 if an exception ended the run early, -2 if staging failed, -3 if stop
    // was pressed before launch; otherwise it holds the script's exit status.
    activity.lifecycleScope.launch(Dispatchers.IO) {
        var staged = false
        var code = -1
        try {
            // cat copies the script from stdin into the remote file; closing the stream through
            // use sends EOF, and cat cannot exit before that, so the close must happen before
            // waitFor.
            val stage = Shizuku.newProcess(arrayOf("sh", "-c", "cat > $remote && chmod 755 $remote"), null, null)
            stage.outputStream.use { it.write(script.bytes) }
            if (stage.waitFor() != 0) {
                append("\n" + activity.getString(R.string.shell_stage_fail) + "\n")
                code = -2
            } else {
                staged = true
                if (!stopped.get()) {
                    // echo $$ writes this shell's pid, then exec replaces that shell with the
                    // script, so the recorded pid belongs to the script's process; this is the pid
                    // killScriptTree reads. 2>&1 merges stderr into the stream read below.
                    val proc = Shizuku.newProcess(
                        arrayOf("sh", "-c", "cd /data/local/tmp && echo \$\$ > $remote.pid && exec sh $remote 2>&1"),
                        null,
                        null
                    )
                    procRef.set(proc)
                    // Closing stdin gives EOF to a script that reads input, instead of leaving it
                    // waiting.
                    runCatching { proc.outputStream.close() }
                    // If stop was pressed between the check above and procRef.set, stopRemote saw
                    // a null process, so the kill is repeated here.
                    if (stopped.get()) {
                        killScriptTree(remote)
                        runCatching { proc.destroy() }
                    }
                    // Reads until EOF; the reader decodes UTF-8 characters that are split across
                    // 4096-character chunks.
                    InputStreamReader(proc.inputStream, Charsets.UTF_8).use { reader ->
                        val buf = CharArray(4096)
                        while (true) {
                            val n = reader.read(buf)
                            if (n < 0) break
                            append(String(buf, 0, n))
                        }
                    }
                    code = proc.waitFor()
                } else {
                    code = -3
                }
            }
        } catch (t: Exception) {
            // Errors raised while a stop is in progress, such as a stream closed by destroy, are
            // not printed.
            if (!stopped.get()) append("\n[error] ${t.message ?: t.javaClass.simpleName}\n")
        } finally {
            // NonCancellable lets the removal run even if the coroutine is being cancelled.
            withContext(NonCancellable) {
                // Removal is skipped only when staging ran and failed (staged false, code -2); an
                // exception during staging leaves code at -1, so removal still runs.
                if (staged || code != -2) {
                    runCatching {
                        Shizuku.newProcess(arrayOf("sh", "-c", "rm -f $remote $remote.pid"), null, null).waitFor()
                    }
                }
            }
        }
        withContext(Dispatchers.Main) {
            ticker.cancel()
            activity.lifecycle.removeObserver(cleanupObserver)
            if (activity.isFinishing || activity.isDestroyed) return@withContext
            val wasStopped = stopped.get()
            synchronized(lock) {
                // If the buffer is empty or holds only the header line, the no-output notice is
                // added.
                if (buffer.isEmpty() || buffer.toString() == "$ sh ${script.name}\n") {
                    buffer.append(activity.getString(R.string.shell_no_output)).append('\n')
                }
            }
            // A final render picks up output written after the last ticker tick.
            render()
            sheet.dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            // A stopped run is reported as stopped even if the kill left a non-zero exit code.
            val (color, stateText) = when {
                wasStopped -> C_WARN to activity.getString(R.string.shell_stopped)
                code == 0 -> C_OK to activity.getString(R.string.shell_done_ok, code)
                else -> C_FAIL to activity.getString(R.string.shell_done_fail, code)
            }
            pulse.alpha = 1f
            pulse.background = Ui.rounded(color, dp(ctx, 5))
            state.text = stateText
            state.setTextColor(color)
            statusRow.background = Ui.rounded(ColorUtils.setAlphaComponent(color, 0x1F), dp(ctx, 14))
            // Updates the status line on the main screen, if that view exists.
            activity.findViewById<TextView>(R.id.tvStatusShell)?.text =
                if (wasStopped) activity.getString(R.string.status_shell_stopped)
                else activity.getString(R.string.status_shell_last, code)
            stopBtn.isEnabled = true
            stopBtn.text = activity.getString(R.string.btn_close)
            stopBtn.backgroundTintList = ColorStateList.valueOf(Ui.accent(ctx))
            stopBtn.setOnClickListener { sheet.dismiss() }
            copyBtn.isEnabled = true
            copyBtn.setOnClickListener {
                val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // Copies the visible text, which includes the trimmed notice when output was cut.
                cm.setPrimaryClip(ClipData.newPlainText("shell-output", output.text.toString()))
                Toasty.success(activity, activity.getString(R.string.shell_copied), Toast.LENGTH_SHORT, true).show()
            }
            // Once finished, the sheet can be dismissed by back, an outside tap or dragging.
            sheet.dialog.setCancelable(true)
            sheet.dialog.setCanceledOnTouchOutside(true)
            sheet.dialog.behavior.isHideable = true
            sheet.dialog.behavior.isDraggable = true
        }
    }
}

/**
 * truncated is read under the lock together with the buffer, so trimmed text always carries its notice.
 */
private fun snapshot(lock: Any, truncated: () -> Boolean, activity: MainActivity, buffer: StringBuilder): CharSequence {
    // The buffer and the flag are read together under the lock.
    val (text, trimmed) = synchronized(lock) { buffer.toString() to truncated() }
    val out = SpannableStringBuilder()
    if (trimmed) {
        val s = out.length
        out.append(activity.getString(R.string.shell_trimmed)).append('\n')
        out.setSpan(ForegroundColorSpan(C_TERMINAL_DIM), s, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    out.append(text)
    return out
}

private fun stopRemote(
    stopped: AtomicBoolean,
    procRef: AtomicReference<Process?>,
    remote: String,
    activity: MainActivity
) {
    // The flag is set first so the worker sees it on its checks. proc may still be null here, in
    // which case the worker kills the script after launch.
    stopped.set(true)
    val proc = procRef.get()
    // killScriptTree blocks on waitFor and this is called from the main thread (a click or
    // onDestroy), so it runs on its own thread; the tree is killed before the local process is
    // destroyed.
    thread(name = "shell-stop") {
        killScriptTree(remote)
        runCatching { proc?.destroy() }
    }
}

/**
 * Opens the script chooser sheet. script and sheet are captured by the closures. The execute
 * button stays disabled until a file passes readScript. An initialUri is read at once, as if it
 * had been picked.
 */
fun MainActivity.showShellExecuteSheet(initialUri: Uri? = null) {
    val activity = this
    val ctx: Context = activity
    var script: PickedScript? = null
    var sheet: Sheet? = null
    val box = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    // pick starts as a placeholder because handleUri and pick refer to each other; it is assigned
    // below, before anything calls it.
    var pick: () -> Unit = {}

    fun handleUri(uri: Uri) {
        activity.lifecycleScope.launch {
            val read = withContext(Dispatchers.IO) { readScript(activity, uri) }
            // The result is dropped if the activity went away during the read.
            if (activity.isFinishing || activity.isDestroyed) return@launch
            when (read) {
                is ScriptRead.Ok -> {
                    script = read.script
                    sheet?.buttonViews?.firstOrNull()?.isEnabled = true
                    renderScriptPicker(activity, box, read.script, pick)
                }
                ScriptRead.Unreadable -> toastErr(activity, R.string.shell_err_read)
                ScriptRead.Binary -> toastErr(activity, R.string.shell_err_binary)
                ScriptRead.TooLarge -> toastErr(activity, R.string.shell_err_large)
                ScriptRead.Empty -> toastErr(activity, R.string.shell_err_empty)
            }
        }
    }

    // Any MIME type is accepted because readScript checks the content itself; a null URI, such as
    // a cancelled pick, is ignored.
    pick = {
        activity.onDocumentPicked = { uri -> uri?.let { handleUri(it) } }
        activity.pickerKind = "shell"
        activity.documentPicker.launch(arrayOf("*/*"))
    }
    renderScriptPicker(activity, box, null, pick)

    sheet = Sheet(activity)
        .icon(R.drawable.ic_terminal, C_GOLD)
        .title(activity.getString(R.string.title_shell))
        .message(activity.getString(R.string.shell_msg))
        .content(box)
        .button(activity.getString(R.string.shell_btn_execute), SheetStyle.PRIMARY) {
            script?.let { showShellWarning(activity, it) }
        }
        .button(activity.getString(R.string.btn_close), SheetStyle.TONAL)
        .show()
    sheet?.buttonViews?.firstOrNull()?.isEnabled = false

    if (initialUri != null) handleUri(initialUri)
}

/**
 * Offers three choices: reset then run, with the run passed to resetAllFunctions as its callback;
 * run at once; or cancel.
 */
private fun showShellWarning(activity: MainActivity, script: PickedScript) {
    val prefs = activity.getSharedPreferences("TelnelorPrefs", Context.MODE_PRIVATE)
    Sheet(activity)
        .icon(R.drawable.ic_warning, C_FAIL)
        .title(activity.getString(R.string.shell_warn_title))
        .message(activity.getString(R.string.shell_warn_msg))
        .content(infoCard(activity, activity.getString(R.string.shell_warn_trust), C_WARN))
        .button(activity.getString(R.string.shell_btn_reset_run), SheetStyle.DANGER) {
            activity.resetAllFunctions(prefs) { activity.runShellScript(script) }
        }
        .button(activity.getString(R.string.shell_btn_run_anyway), SheetStyle.TONAL) {
            activity.runShellScript(script)
        }
        .button(activity.getString(R.string.btn_cancel), SheetStyle.TEXT)
        .show()
}

/**
 * Shows a short error toast for the given string resource.
 */
private fun toastErr(activity: MainActivity, res: Int) {
    Toasty.error(activity, activity.getString(res), Toast.LENGTH_SHORT, true).show()
}
