/*
 * Runs a floating overlay that changes the screen size and density with wm commands through
 * Shizuku. onCreate inflates the panel, adds it collapsed to an icon and starts refresh, which
 * reads wm size and wm density into spec and fills the form. spec is the shared state behind
 * keep-aspect and auto-DPI, and those helpers yield null until a refresh succeeds. Apply and reset
 * go through run, which executes the command off the main thread, toasts the outcome and calls
 * refresh again, so the form ends up showing the real screen.
 */
package com.telnelor.official

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.text.Editable
import android.text.TextWatcher
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import es.dmoral.toasty.Toasty

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlin.math.roundToInt

/**
 * A floating panel over games to change the screen size and density: an icon
 * that opens a small form (width, height, DPI, keep-aspect and auto-DPI
 * switches) with apply, reset, minimize and close.
 */
class FloatingResolutionService : Service() {
    /**
     * Main-dispatcher scope for UI work, with shell calls hopping to IO inside it. onDestroy
     * cancels it so no refresh touches the removed view.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var wm: WindowManager
    private lateinit var root: View
    private lateinit var params: WindowManager.LayoutParams
    /**
     * Null until the first successful refresh, and kept from the last good read if a later refresh
     * fails.
     */
    private var spec: ScreenSpec? = null

    override fun onBind(intent: Intent?): IBinder? = null

    /** Adds the panel, collapsed to its icon, and reads the current screen. */
    override fun onCreate() {
        super.onCreate()
        wm = getSystemService(WINDOW_SERVICE) as WindowManager
        root = LayoutInflater.from(ContextThemeWrapper(this, R.style.Theme_Telnelor))
            .inflate(R.layout.layout_floating_resolution, null)
        fontify(this, root)
        AppTranslator.translateTree(root)
        // Touches outside the panel reach the game even while the open form takes focus.
        params = overlayParams(touchable = true).apply {
            flags = flags or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            y = dp(this@FloatingResolutionService, 120)
        }
        bindViews()
        // The layout starts collapsed to the icon, matching FLAG_NOT_FOCUSABLE.
        wm.addView(root, params)
        // refresh returns early when Shizuku is not ready, which leaves the form empty.
        scope.launch { refresh() }
    }

    /** The panel needs no restart after the process dies. */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_NOT_STICKY

    /** Removes the panel. */
    override fun onDestroy() {
        scope.cancel()
        wm.removeView(root)
        super.onDestroy()
    }

    /** The panel's view [id]. */
    private fun <T : View> v(id: Int): T = root.findViewById(id)

    /** Wires the icon, switches and buttons. */
    private fun bindViews() {
        val width = v<EditText>(R.id.etFloatWidth)
        val height = v<EditText>(R.id.etFloatHeight)
        val aspect = v<CompoundButton>(R.id.switchFloatAutoMatch)
        val autoDpi = v<CompoundButton>(R.id.switchFloatAutoDpi)
        v<View>(R.id.floatingIcon).setOnClickListener { setExpanded(true) }
        v<View>(R.id.btnFloatMinimize).setOnClickListener { setExpanded(false) }
        v<View>(R.id.btnFloatKill).setOnClickListener { stopSelf() }
        v<View>(R.id.btnFloatApply).setOnClickListener { apply() }
        // Both resets go in one shell line, so one toast and one refresh cover them.
        v<View>(R.id.btnFloatReset).setOnClickListener { run("wm size reset; wm density reset", R.string.msg_res_reset) }
        // With keep-aspect on, the height follows the typed width at the physical screen's ratio.
        width.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                // This also fires when refresh writes the width, so keep-aspect re-derives the
                // height then too.
                if (aspect.isChecked) matchedHeight()?.let { height.setText(it.toString()) }
            }
        })
        // The height field is locked while keep-aspect is on, because apply then ignores it and
        // uses matchedHeight.
        aspect.setOnCheckedChangeListener { _, on ->
            height.isEnabled = !on
            if (on) matchedHeight()?.let { height.setText(it.toString()) }
        }
        autoDpi.setOnCheckedChangeListener { _, on -> v<View>(R.id.layoutFloatDpi).visibility = if (on) View.GONE else View.VISIBLE }
    }

    /** Shows the form, or collapses it to the icon; only the open form takes keyboard focus. */
    private fun setExpanded(open: Boolean) {
        v<View>(R.id.menuContainer).visibility = if (open) View.VISIBLE else View.GONE
        v<View>(R.id.floatingIcon).visibility = if (open) View.GONE else View.VISIBLE
        // Clearing FLAG_NOT_FOCUSABLE lets the text fields take the keyboard. Setting it again
        // hands input back to the app underneath.
        params.flags = if (open) params.flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE.inv()
            else params.flags or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        wm.updateViewLayout(root, params)
    }

    /** The typed width's height at the physical aspect ratio, or null. */
    private fun matchedHeight(): Int? {
        val s = spec ?: return null
        val w = v<EditText>(R.id.etFloatWidth).text.toString().trim().toIntOrNull() ?: return null
        // Long math keeps the product from overflowing Int, and the division truncates. Example: a
        // physical 1080x2400 screen and a typed width of 720 give 720 * 2400 / 1080 = 1600.
        return (w.toLong() * s.physH / s.physW).toInt()
    }

    /** Checks the form and applies its size and density. */
    private fun apply() {
        val s = spec
        val w = v<EditText>(R.id.etFloatWidth).text.toString().trim().toIntOrNull()
        val h = if (v<CompoundButton>(R.id.switchFloatAutoMatch).isChecked) matchedHeight()
            else v<EditText>(R.id.etFloatHeight).text.toString().trim().toIntOrNull()
        // Auto-DPI scales the physical density by the width's share of the physical width;
        // otherwise an empty DPI field keeps the current density.
        val auto = v<CompoundButton>(R.id.switchFloatAutoDpi).isChecked
        val dpiText = v<EditText>(R.id.etFloatDpi).text.toString().trim()
        // Example for auto-DPI: physDpi 420, physW 1080 and width 720 give 420 * 720 / 1080 = 280.
        // With no spec or no width, auto yields null.
        val dpi = if (!auto) dpiText.toIntOrNull()
            else if (s != null && w != null) (s.physDpi * w.toFloat() / s.physW).roundToInt() else null
        // Checks run in order: missing numbers, then the minimum side, then the DPI range. The DPI
        // check applies only when auto-DPI is on or text was typed, and a null DPI then counts as
        // 0 and fails. With auto off and the DPI field empty, null goes to applyResCmd.
        when {
            w == null || h == null -> toast(R.string.svc_enter_wh, false)
            w < MIN_RES_SIDE || h < MIN_RES_SIDE -> toast(R.string.svc_res_small, false)
            (auto || dpiText.isNotEmpty()) && (dpi ?: 0) !in DPI_RANGE -> toast(R.string.svc_dpi_invalid, false)
            else -> run(applyResCmd(w, h, dpi), R.string.svc_res_applied)
        }
    }

    /** Runs [cmd] through Shizuku, toasts [okMsg] or svc_failed, then re-reads the screen. */
    private fun run(cmd: String, okMsg: Int) {
        // Without Shizuku nothing runs and only the error toast shows.
        if (!shizukuReady()) return toast(R.string.svc_shizuku_missing, false)
        scope.launch {
            // shell gives null on a non-zero exit code, which counts as failure.
            val ok = withContext(Dispatchers.IO) { shell(cmd) != null }
            toast(if (ok) okMsg else R.string.svc_failed, ok)
            // The form is refreshed even after a failure, so it drops whatever was typed and shows
            // the screen as it now is.
            refresh()
        }
    }

    /** Reads the screen into [spec], the current line and the fields. */
    private suspend fun refresh() {
        if (!shizukuReady()) return
        // If the shell call fails or yields nothing, refresh stops here, and spec and the fields
        // keep their old values.
        val s = withContext(Dispatchers.IO) { shell("wm size; wm density")?.let(::parseScreenSpec) } ?: return
        spec = s
        v<TextView>(R.id.tvFloatCurrent).text = getString(R.string.svc_current, s.label)
        // Width is written before height because the width watcher may overwrite the height under
        // keep-aspect. The explicit height that follows then wins.
        v<EditText>(R.id.etFloatWidth).setText(s.w.toString())
        v<EditText>(R.id.etFloatHeight).setText(s.h.toString())
        v<EditText>(R.id.etFloatDpi).setText(s.dpi.toString())
    }

    /** Runs [cmd] through Shizuku; its output, or null when it fails. Blocking. */
    private fun shell(cmd: String): String? = runShell(this, cmd).takeIf { it.code == 0 }?.out

    /** A success or error toast with [res]. */
    private fun toast(res: Int, ok: Boolean) {
        if (ok) Toasty.success(this, getString(res), Toast.LENGTH_SHORT, true).show()
        else Toasty.error(this, getString(res), Toast.LENGTH_SHORT, true).show()
    }
}
