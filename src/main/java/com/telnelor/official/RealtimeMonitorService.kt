/*
 * Runs a floating status panel that other screens start and steer through intent actions. onCreate
 * inflates the panel, records each TextView's inflated text size, restores the saved position,
 * rows and scale, adds the window and starts a one-second tick that calls refresh. onStartCommand
 * maps each action to move mode, rescaling, re-reading the rows or a position reset. edit and lock
 * switch move mode by setting or clearing the touch listener and the not-touchable flag, and lock
 * saves the position. onDestroy stops every posted callback and removes the window, while the
 * companion's isRunning flag follows onCreate and onDestroy.
 */
package com.telnelor.official

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.net.TrafficStats
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.StatFs
import android.text.format.Formatter
import android.util.TypedValue
import android.view.Display
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.edit

import es.dmoral.toasty.Toasty

import java.io.File
import java.util.Locale

/**
 * Window params for an overlay in the top-start corner that never takes focus;
 * unless [touchable], touches fall through to the app below.
 */
internal fun overlayParams(touchable: Boolean): WindowManager.LayoutParams = WindowManager.LayoutParams(
    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
    else @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE,
    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or (if (touchable) 0 else WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE),
    PixelFormat.TRANSLUCENT,
).apply { gravity = Gravity.TOP or Gravity.START }

/**
 * The real-time monitor overlay: the `overlay_monitor` panel showing the rows the
 * MonitorRows mask selects, refreshed every second. Actions from the monitor
 * sheet move it (EDIT), scale it (SIZE, extra "scale"), re-read the rows (ROWS)
 * or put it back at its default place (RESET).
 */
class RealtimeMonitorService : Service() {
    private lateinit var wm: WindowManager
    private lateinit var root: ViewGroup
    private lateinit var params: WindowManager.LayoutParams
    /**
     * Lazy, so the prefs are first read inside onCreate, once the service has a context.
     */
    private val prefs by lazy { getSharedPreferences(Prefs.MAIN, MODE_PRIVATE) }
    /**
     * The tick, the auto-lock and every window update run on the main looper, the thread that owns
     * the overlay views.
     */
    private val handler = Handler(Looper.getMainLooper())
    // Text sizes as inflated, so every scale is applied to them and not to the last scale.
    private val baseSizes = mutableMapOf<TextView, Float>()
    /**
     * Non-null only while move mode is on; lock removes it and sets it back to null.
     */
    private var doneButton: TextView? = null
    /**
     * -1 means no earlier sample, so the first tick shows "--" for both speeds.
     */
    private var lastRx = -1L
    private var lastTx = -1L

    /**
     * The tick posts itself again each second; the chain stops only when onDestroy clears the
     * handler.
     */
    private val tick = object : Runnable {
        override fun run() {
            refresh()
            handler.postDelayed(this, 1000L)
        }
    }

    // Move mode left open locks itself, so the panel can't keep catching the game's touches.
    private val autoLock = Runnable {
        // Locking also saves the position reached so far, as the Done button would.
        lock()
        Toasty.info(this, getString(R.string.monitor_locked_auto), Toast.LENGTH_SHORT, true).show()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Set first, so the flag is already true while the window is being created.
        isRunning = true
        wm = getSystemService(WINDOW_SERVICE) as WindowManager
        // Inflated with no parent; the window manager becomes its parent through addView below.
        root = LayoutInflater.from(this).inflate(R.layout.overlay_monitor, null) as ViewGroup
        fontify(this, root)
        // collect walks the whole inflated tree once, so only TextViews present now are scaled;
        // the Done button added later keeps its own size.
        fun collect(v: View) {
            if (v is TextView) baseSizes[v] = v.textSize
            if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i))
        }
        collect(root)
        // The window starts not touchable and only edit clears that flag. Saved x and y are
        // pixels; the defaults are dp turned into pixels here.
        params = overlayParams(touchable = false).apply {
            x = prefs.getInt(Prefs.KEY_MONITOR_X, dp(this@RealtimeMonitorService, DEFAULT_X_DP))
            y = prefs.getInt(Prefs.KEY_MONITOR_Y, dp(this@RealtimeMonitorService, DEFAULT_Y_DP))
        }
        // Rows and scale are applied before addView, so the first frame already shows them.
        applyRows()
        applyScale(prefs.getFloat(Prefs.KEY_MONITOR_SCALE, 1.0f))
        wm.addView(root, params)
        // Posted rather than called, so the first refresh runs once onCreate has returned.
        handler.post(tick)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "com.telnelor.official.MONITOR_EDIT" -> edit()
            "com.telnelor.official.MONITOR_SIZE" -> {
                // A missing extra gives 1.0, the inflated size. The value is saved before it is
                // applied, so the next onCreate restores it.
                val scale = intent.getFloatExtra("scale", 1.0f)
                prefs.edit { putFloat(Prefs.KEY_MONITOR_SCALE, scale) }
                applyScale(scale)
            }
            "com.telnelor.official.MONITOR_ROWS" -> applyRows()
            "com.telnelor.official.MONITOR_RESET" -> {
                // Removing the keys makes a later onCreate fall back to the same defaults used
                // here.
                prefs.edit { remove(Prefs.KEY_MONITOR_X); remove(Prefs.KEY_MONITOR_Y) }
                params.x = dp(this, DEFAULT_X_DP)
                params.y = dp(this, DEFAULT_Y_DP)
                wm.updateViewLayout(root, params)
            }
        }
        // The system will not recreate the service by itself after killing it.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // The null token removes both the tick and any pending auto-lock.
        handler.removeCallbacksAndMessages(null)
        // runCatching keeps a failed removeView from stopping the rest of the teardown.
        runCatching { wm.removeView(root) }
        isRunning = false
        super.onDestroy()
    }

    /** Shows the rows whose bit is set in MonitorRows (0 counts as all six). */
    private fun applyRows() {
        // A missing key gives 0x3F, all six bits. Example: a mask of 0x05 shows the CPU row (0x01)
        // and the storage rows (0x04) and hides the others; a stored 0 is treated as 0x3F.
        val mask = prefs.getInt(Prefs.KEY_MONITOR_ROWS, 0x3F).let { if (it == 0) 0x3F else it }
        ROWS.forEach { (bit, ids) ->
            ids.forEach { root.findViewById<View>(it).visibility = if ((mask and bit) != 0) View.VISIBLE else View.GONE }
        }
    }

    /** Scales every text of the panel by [scale]. */
    private fun applyScale(scale: Float) {
        // Scales are applied to the recorded sizes, not to the current ones, so 1.5 followed by
        // 0.8 ends at 0.8 of the inflated size rather than 1.2.
        baseSizes.forEach { (tv, px) -> tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, px * scale) }
    }

    /** Makes the panel draggable, with a Done button that saves the place. */
    @SuppressLint("ClickableViewAccessibility")
    private fun edit() {
        // The button is created only when absent, so a second EDIT during move mode doesn't add
        // another one.
        if (doneButton == null) {
            doneButton = TextView(this).apply {
                text = getString(R.string.monitor_done)
                gravity = Gravity.CENTER
                setTextColor(Color.BLACK)
                background = Ui.drawable(context, R.drawable.bg_overlay_button_primary)
                setPadding(dp(context, 10), dp(context, 6), dp(context, 10), dp(context, 6))
                setOnClickListener { lock() }
            }
            root.addView(doneButton)
        }
        // These locals are captured by the listener and persist between its events.
        var downX = 0f
        var downY = 0f
        var startX = 0
        var startY = 0
        root.setOnTouchListener { _, e ->
            when (e.action) {
                // The drag is measured from where it started. Example: down at rawX 100 with x =
                // 12, then a move to rawX 160, gives x = 72.
                MotionEvent.ACTION_DOWN -> { downX = e.rawX; downY = e.rawY; startX = params.x; startY = params.y }
                MotionEvent.ACTION_MOVE -> {
                    params.x = startX + (e.rawX - downX).toInt()
                    params.y = startY + (e.rawY - downY).toInt()
                    wm.updateViewLayout(root, params)
                }
            }
            // Returning true consumes every event, so the panel receives the whole gesture.
            true
        }
        // Clearing the flag is what lets the panel receive touches at all; lock sets it back.
        params.flags = params.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE.inv()
        wm.updateViewLayout(root, params)
        // The old timer is removed first, so each EDIT restarts the full 30 seconds.
        handler.removeCallbacks(autoLock)
        handler.postDelayed(autoLock, AUTO_LOCK_MS)
        Toasty.info(this, getString(R.string.toast_monitor_hint), Toast.LENGTH_LONG, true).show()
    }

    /** Ends move mode: touches pass through again and the place is saved. */
    private fun lock() {
        // Cancels the pending auto-lock when lock comes from the Done button.
        handler.removeCallbacks(autoLock)
        doneButton?.let { root.removeView(it) }
        doneButton = null
        root.setOnTouchListener(null)
        params.flags = params.flags or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        wm.updateViewLayout(root, params)
        // The pixel position is saved, which onCreate reads as x and y.
        prefs.edit { putInt(Prefs.KEY_MONITOR_X, params.x); putInt(Prefs.KEY_MONITOR_Y, params.y) }
    }

    /** Re-reads every metric into its row; what can't be read shows "--". */
    private fun refresh() {
        // The highest current frequency across cores, in kHz; a core whose file can't be read is
        // skipped. Example: 2400000 kHz shows as "CPU 2.40 GHz".
        val cpuKhz = (0 until Runtime.getRuntime().availableProcessors())
            .mapNotNull { readSys("/sys/devices/system/cpu/cpu$it/cpufreq/scaling_cur_freq") }.maxOrNull()
        text(R.id.tvCpuFreq, "CPU " + (cpuKhz?.let { String.format(Locale.US, "%.2f GHz", it / 1_000_000f) } ?: NA))
        // Thermal zones report millidegrees on most kernels, whole degrees on a few.
        text(R.id.tvCpuTemp, readSys("/sys/class/thermal/thermal_zone0/temp")
            ?.let { celsius(if (it > 1000) it / 1000f else it.toFloat()) } ?: NA)

        // Used RAM is taken as the total minus what the system reports as available.
        val mem = ActivityManager.MemoryInfo().also { (getSystemService(ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(it) }
        usage(R.id.tvRamUsed, R.id.tvRamTotal, R.id.pbOverlayRam, "RAM", mem.totalMem - mem.availMem, mem.totalMem)
        // If StatFs fails, both sizes become 0, which usage shows as "--".
        val fs = runCatching { StatFs(Environment.getDataDirectory().path) }.getOrNull()
        usage(R.id.tvStoUsed, R.id.tvStoTotal, R.id.pbOverlayStorage, "ROM",
            (fs?.totalBytes ?: 0L) - (fs?.availableBytes ?: 0L), fs?.totalBytes ?: 0L)

        // The sticky ACTION_BATTERY_CHANGED broadcast holds the last battery state; no receiver needed.
        val bat = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        // Example: level 45 on a scale of 50 shows "BAT 90%"; a missing or zero scale shows "--".
        val level = bat?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = bat?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        text(R.id.tvBatLevel, "BAT " + if (level >= 0 && scale > 0) "${level * 100 / scale}%" else NA)
        // The extra is in tenths of a degree: 312 becomes 31.2, shown as "31°C".
        val temp = bat?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE) ?: Int.MIN_VALUE
        text(R.id.tvBatTemp, if (temp != Int.MIN_VALUE) celsius(temp / 10f) else NA)

        // The default display's rate, rounded to whole Hz; without a display the row reads "--
        // Hz".
        val hz = (getSystemService(DISPLAY_SERVICE) as DisplayManager).getDisplay(Display.DEFAULT_DISPLAY)?.refreshRate
        text(R.id.tvDispFps, (hz?.let { String.format(Locale.US, "%.0f", it) } ?: NA) + " Hz")

        // Speeds are the byte-count change since the last tick, one second ago.
        val rx = TrafficStats.getTotalRxBytes()
        val tx = TrafficStats.getTotalTxBytes()
        text(R.id.tvNetDown, "↓ " + speed(rx, lastRx))
        text(R.id.tvNetUp, "↑ " + speed(tx, lastTx))
        // Stored after use, so the next tick measures the change over the last second.
        lastRx = rx
        lastTx = tx
    }

    /** Fills a used/total pair and its bar; a zero [total] shows "--". */
    private fun usage(usedId: Int, totalId: Int, barId: Int, label: String, used: Long, total: Long) {
        text(usedId, "$label " + if (total > 0) Formatter.formatShortFileSize(this, used) else NA)
        text(totalId, "/ " + if (total > 0) Formatter.formatShortFileSize(this, total) else NA)
        // Integer percent: 3 GB used of 8 GB gives 37, since 37.5 is cut down to 37.
        root.findViewById<ProgressBar>(barId).progress = if (total > 0) (used * 100 / total).toInt() else 0
    }

    /** Per-second speed from two byte counts, "--" when either is unknown. */
    private fun speed(now: Long, last: Long): String =
        if (now < 0 || last < 0) NA else Formatter.formatShortFileSize(this, (now - last).coerceAtLeast(0)) + "/s"

    /**
     * Whole degrees with a fixed locale, so the number format doesn't change with the device
     * language.
     */
    private fun celsius(c: Float) = String.format(Locale.US, "%.0f°C", c)

    private fun text(id: Int, s: String) { root.findViewById<TextView>(id).text = s }

    /** The number in the system file [path], or null when it can't be read. */
    private fun readSys(path: String): Long? = runCatching { File(path).readText().trim().toLong() }.getOrNull()

    companion object {
        // Volatile, so a read from any thread sees the latest write.
        @Volatile var isRunning = false

        private const val NA = "--"
        private const val DEFAULT_X_DP = 12
        private const val DEFAULT_Y_DP = 80
        // The time move mode may stay open before the auto-lock runs.
        private const val AUTO_LOCK_MS = 30_000L

        // Each MonitorRows bit and the views it shows.
        private val ROWS = listOf(
            0x01 to listOf(R.id.rowCpu),
            0x02 to listOf(R.id.rowRam, R.id.rowRamBar),
            0x04 to listOf(R.id.rowSto, R.id.rowStoBar),
            0x08 to listOf(R.id.rowBat),
            0x10 to listOf(R.id.rowDisp),
            0x20 to listOf(R.id.rowNet),
        )
    }
}
