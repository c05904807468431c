package com.telnelor.official

import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import es.dmoral.toasty.Toasty

import kotlin.random.Random

/** Shortest and longest time between two taps, in ms. */
const val AC_MIN_INTERVAL_MS = 50L
const val AC_MAX_INTERVAL_MS = 60_000L

// Speed presets: interval in ms ↔ name and description; the last, custom, reads its own field.
private val AC_SPEEDS = listOf(
    Triple(100L, R.string.ac_speed_vfast, R.string.ac_speed_vfast_desc),
    Triple(250L, R.string.ac_speed_fast, R.string.ac_speed_fast_desc),
    Triple(500L, R.string.ac_speed_normal, R.string.ac_speed_normal_desc),
    Triple(1000L, R.string.ac_speed_slow, R.string.ac_speed_slow_desc),
    Triple(0L, R.string.ac_speed_custom, R.string.ac_speed_custom_desc),
)
private val AC_MODES = listOf(
    R.string.mode_click to R.string.mode_click_desc,
    R.string.mode_swipe to R.string.mode_swipe_desc,
    R.string.mode_both to R.string.mode_both_desc,
)

/**
 * Auto click sheet: what to do (tap, swipe, both), how fast (preset or custom
 * interval) and the advanced values (target, random max interval, jitter, hold,
 * swipe length). Start checks the numbers and opens the floating start/stop panel.
 */
fun MainActivity.showAutoClickDialog() {
    val act = this
    if (!Settings.canDrawOverlays(act)) {
        startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
        Toasty.info(act, getString(R.string.toast_allow_overlay), Toast.LENGTH_LONG, true).show()
        return
    }
    if (!hasShizukuPermission()) return
    val dm = resources.displayMetrics
    var mode = 0
    var speed = 2
    val interval = numberField(act, getString(R.string.hint_interval), null)
    val x = numberField(act, getString(R.string.hint_x), dm.widthPixels / 2)
    val y = numberField(act, getString(R.string.hint_y), dm.heightPixels / 2)
    val intervalMax = numberField(act, getString(R.string.hint_interval_max), null)
    val jitter = numberField(act, getString(R.string.hint_jitter), 0)
    val hold = numberField(act, getString(R.string.hint_hold), 0)
    val swipeLen = numberField(act, getString(R.string.hint_swipe_len), dm.heightPixels / 4)

    val modes = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
    val speeds = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
    fun renderModes() {
        modes.removeAllViews()
        AC_MODES.forEachIndexed { i, (t, d) ->
            modes.addView(optionRow(act, getString(t), getString(d), selected = i == mode) { mode = i; renderModes() })
        }
    }
    fun renderSpeeds() {
        speeds.removeAllViews()
        AC_SPEEDS.forEachIndexed { i, (_, t, d) ->
            speeds.addView(optionRow(act, getString(t), getString(d), selected = i == speed) { speed = i; renderSpeeds() })
        }
        // The interval field shows under the custom row only.
        if (speed == AC_SPEEDS.lastIndex) speeds.addView(interval)
    }
    renderModes()
    renderSpeeds()
    val advanced = LinearLayout(act).apply {
        orientation = LinearLayout.VERTICAL
        visibility = View.GONE
        addView(infoCard(act, getString(R.string.ac_advanced_info)))
        listOf(x, y, intervalMax, jitter, hold, swipeLen).forEach { addView(it) }
    }
    val toggle = TextView(act).apply {
        text = getString(R.string.ac_advanced_show)
        setTextColor(Ui.accent(act))
        setPadding(dp(act, 4), dp(act, 18), dp(act, 4), dp(act, 8))
        setOnClickListener {
            val open = advanced.visibility != View.VISIBLE
            advanced.visibility = if (open) View.VISIBLE else View.GONE
            text = getString(if (open) R.string.ac_advanced_hide else R.string.ac_advanced_show)
        }
    }
    val content = LinearLayout(act).apply {
        orientation = LinearLayout.VERTICAL
        addView(infoCard(act, getString(R.string.ac_steps), Ui.accent(act)))
        addView(sectionTitle(act, R.string.ac_section_do))
        addView(modes)
        addView(sectionTitle(act, R.string.ac_section_speed))
        addView(speeds)
        addView(toggle)
        addView(advanced)
        addView(infoCard(act, getString(R.string.info_autoclick)))
    }

    val sheet = Sheet(act)
        .icon(R.drawable.ic_play)
        .title(getString(R.string.dlg_autoclick_title))
        .message(getString(R.string.dlg_autoclick_msg))
        .content(content)
        .button(getString(R.string.btn_cancel), SheetStyle.TEXT)
    if (isAutoClickEnabled) sheet.button(getString(R.string.btn_turn_off), SheetStyle.DANGER) { stopAutoClickService() }
    sheet.button(getString(R.string.btn_start), SheetStyle.PRIMARY, dismiss = false) {
        fun num(e: EditText) = e.text.toString().trim().toLongOrNull()
        val ms = if (speed == AC_SPEEDS.lastIndex) num(interval) else AC_SPEEDS[speed].first
        // An empty max interval means no random spread: every wait is the interval.
        val maxMs = if (intervalMax.text.isBlank()) ms else num(intervalMax)
        val side = maxOf(dm.widthPixels, dm.heightPixels).toLong()
        val tx = num(x); val ty = num(y); val j = num(jitter); val h = num(hold); val len = num(swipeLen)
        // Coordinates may reach the long side of the screen, as a game may be in either orientation.
        val ok = ms != null && ms in AC_MIN_INTERVAL_MS..AC_MAX_INTERVAL_MS &&
            maxMs != null && maxMs in ms..AC_MAX_INTERVAL_MS &&
            tx != null && tx in 0..side && ty != null && ty in 0..side &&
            j != null && j in 0..side / 4 && h != null && h in 0..AC_MAX_INTERVAL_MS && len != null && len in 1..side
        if (!ok) {
            Toasty.error(act, getString(R.string.toast_valid_numbers), Toast.LENGTH_SHORT, true).show()
            return@button
        }
        sheet.dismiss()
        startService(Intent(act, AutoClickService::class.java)
            .putExtra("mode", mode).putExtra("interval", ms).putExtra("intervalMax", maxMs)
            .putExtra("x", tx!!.toInt()).putExtra("y", ty!!.toInt()).putExtra("jitter", j!!.toInt())
            .putExtra("hold", h).putExtra("swipeLen", len!!.toInt()))
        isAutoClickEnabled = true
        findViewById<TextView>(R.id.tvStatusAutoClick).text = getString(R.string.status_autoclick)
        Toasty.success(act, getString(R.string.ac_toast_ready), Toast.LENGTH_LONG, true).show()
    }
    sheet.show()
}

/** Closes the auto click panel (ending any run) and sets its flag and badge to off. */
fun MainActivity.stopAutoClickService() {
    stopService(Intent(this, AutoClickService::class.java))
    isAutoClickEnabled = false
    findViewById<TextView>(R.id.tvStatusAutoClick).text = getString(R.string.status_ready)
    Toasty.success(this, getString(R.string.toast_status_reset), Toast.LENGTH_SHORT, true).show()
}

/**
 * The auto click overlay: a small panel with ▶/■ and ✕. While running it taps
 * or swipes at the target through the shell (`input tap` / `input swipe`) on a
 * worker thread, waiting the interval (up to the max interval) between actions.
 */
class AutoClickService : Service() {
    private lateinit var wm: WindowManager
    private lateinit var panel: LinearLayout
    private lateinit var toggle: TextView
    private val handler = Handler(Looper.getMainLooper())
    private var intent: Intent? = null
    @Volatile private var worker: Thread? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        isRunning = true
        wm = getSystemService(WINDOW_SERVICE) as WindowManager
        fun button(label: String, bg: Int, desc: String, onClick: () -> Unit) = TextView(this).apply {
            text = label
            textSize = 18f
            gravity = Gravity.CENTER
            setTextColor(Color.BLACK)
            contentDescription = desc
            background = Ui.drawable(context, bg)
            setOnClickListener { onClick() }
        }
        toggle = button(PLAY, R.drawable.bg_overlay_button_primary, getString(R.string.btn_start)) {
            if (worker == null) startRun() else stopRun()
        }
        panel = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            background = Ui.drawable(context, R.drawable.bg_overlay_panel)
            setPadding(dp(context, 8), dp(context, 8), dp(context, 8), dp(context, 8))
            val size = dp(context, 44)
            addView(toggle, LinearLayout.LayoutParams(size, size))
            addView(button(CLOSE, R.drawable.bg_overlay_button_secondary, getString(R.string.cd_close_overlay)) { stopSelf() },
                LinearLayout.LayoutParams(size, size).apply { marginStart = dp(context, 8) })
        }
        wm.addView(panel, overlayParams(touchable = true).apply { x = dp(this@AutoClickService, 12); y = dp(this@AutoClickService, 160) })
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // New settings replace a run in progress; the user starts again with ▶.
        stopRun()
        this.intent = intent
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        stopRun()
        runCatching { wm.removeView(panel) }
        isRunning = false
        super.onDestroy()
    }

    /** Starts tapping or swiping on a worker thread until [stopRun]. */
    private fun startRun() {
        val i = intent ?: return
        val mode = i.getIntExtra("mode", 0)
        val interval = i.getLongExtra("interval", 500L)
        val intervalMax = i.getLongExtra("intervalMax", interval).coerceAtLeast(interval)
        val x = i.getIntExtra("x", 0)
        val y = i.getIntExtra("y", 0)
        val jitter = i.getIntExtra("jitter", 0)
        val hold = i.getLongExtra("hold", 0L)
        val swipeLen = i.getIntExtra("swipeLen", 300)
        toggle.text = STOP
        val t = Thread {
            var n = 0
            while (worker === Thread.currentThread()) {
                val px = x + if (jitter > 0) Random.nextInt(-jitter, jitter + 1) else 0
                val py = y + if (jitter > 0) Random.nextInt(-jitter, jitter + 1) else 0
                // "Both" alternates: tap, swipe, tap, swipe...
                val swipe = mode == 1 || (mode == 2 && n % 2 == 1)
                val cmd = when {
                    swipe -> "input swipe $px $py $px ${(py - swipeLen).coerceAtLeast(0)} ${if (hold > 0) hold else 100}"
                    // A swipe that doesn't move is a press held for [hold] ms.
                    hold > 0 -> "input swipe $px $py $px $py $hold"
                    else -> "input tap $px $py"
                }
                if (!shell(cmd)) {
                    // A command cut short by ■ is no failure; only a run still going reports one.
                    val me = Thread.currentThread()
                    handler.post {
                        if (worker === me) {
                            stopRun()
                            Toasty.error(this, getString(R.string.toast_cmd_failed), Toast.LENGTH_SHORT, true).show()
                        }
                    }
                    break
                }
                n++
                try {
                    Thread.sleep(if (intervalMax > interval) Random.nextLong(interval, intervalMax + 1) else interval)
                } catch (e: InterruptedException) {
                    break
                }
            }
        }
        // Assigned before it starts, as the loop runs only while it is the current worker.
        worker = t
        t.start()
    }

    /** Ends a run, if any, and shows ▶ again. */
    private fun stopRun() {
        // Cleared before the interrupt, so the worker sees it is no longer the run.
        val w = worker
        worker = null
        w?.interrupt()
        if (::toggle.isInitialized) toggle.text = PLAY
    }

    /** Runs [cmd] through Shizuku; true when it exits with 0. */
    private fun shell(cmd: String): Boolean = runShell(this, cmd).code == 0

    companion object {
        @Volatile var isRunning = false

        private const val PLAY = "▶"
        private const val STOP = "■"
        private const val CLOSE = "✕"
    }
}
