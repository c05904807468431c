package com.telnelor.official

import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.net.Uri
import android.os.IBinder
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.edit

import es.dmoral.toasty.Toasty

// Shapes: the style key the overlay draws ↔ its name.
private val CROSSHAIR_SHAPES = listOf(
    "cross" to R.string.xl_cross, "dot" to R.string.xl_dot, "gap_cross" to R.string.xl_gap_cross,
    "circle" to R.string.xl_circle, "cross_circle" to R.string.xl_cross_circle, "target" to R.string.xl_target,
    "square" to R.string.xl_square, "diamond" to R.string.xl_diamond, "triangle" to R.string.xl_triangle,
)
private val CROSSHAIR_COLORS = listOf(
    Color.RED to R.string.xl_red, Color.GREEN to R.string.xl_green, Color.BLUE to R.string.xl_blue,
    Color.CYAN to R.string.xl_cyan, Color.YELLOW to R.string.xl_yellow, Color.MAGENTA to R.string.xl_magenta,
    Color.WHITE to R.string.xl_white, Color.BLACK to R.string.xl_black,
)
// Sizes in dp ↔ their names.
private val CROSSHAIR_SIZES = listOf(
    16 to R.string.xl_tiny, 24 to R.string.xl_small, 32 to R.string.xl_medium, 48 to R.string.xl_large, 64 to R.string.xl_xlarge,
)

/**
 * Crosshair sheet: shape, colour and size with a live preview. Apply saves the
 * choice and starts the overlay, or redraws it when it is already on.
 */
fun MainActivity.showCrosshairConfigDialog() {
    val act = this
    if (!Settings.canDrawOverlays(act)) {
        startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
        Toasty.info(act, getString(R.string.toast_allow_overlay_cross), Toast.LENGTH_LONG, true).show()
        return
    }
    val prefs = getSharedPreferences(Prefs.MAIN, Context.MODE_PRIVATE)
    var shape = prefs.getInt(Prefs.KEY_CROSSHAIR_STYLE_IDX, 0).coerceIn(CROSSHAIR_SHAPES.indices)
    var color = prefs.getInt(Prefs.KEY_CROSSHAIR_COLOR_IDX, 0).coerceIn(CROSSHAIR_COLORS.indices)
    var size = prefs.getInt(Prefs.KEY_CROSSHAIR_SIZE_IDX, 2).coerceIn(CROSSHAIR_SIZES.indices)

    val preview = CrosshairView(act)
    fun redraw() {
        preview.shape = CROSSHAIR_SHAPES[shape].first
        preview.color = CROSSHAIR_COLORS[color].first
        val px = dp(act, CROSSHAIR_SIZES[size].first)
        preview.layoutParams = FrameLayout.LayoutParams(px, px, Gravity.CENTER)
        preview.invalidate()
    }
    redraw()
    val content = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
    // A dark box so light and dark colours both show in the preview.
    content.addView(FrameLayout(act).apply {
        background = Ui.rounded(ContextCompat.getColor(act, R.color.overlaySurfaceVariant), dp(act, 14))
        addView(preview)
    }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(act, 96)))
    content.addView(sectionTitle(act, R.string.lbl_shape))
    CROSSHAIR_SHAPES.chunked(3).forEachIndexed { row, names ->
        content.addView(presetRow(act, names.map { getString(it.second) }) { i -> shape = row * 3 + i; redraw() }
            .apply { setPadding(0, 0, 0, dp(act, 6)) })
    }
    content.addView(sectionTitle(act, R.string.lbl_color))
    content.addView(colorSwatchRow(act, CROSSHAIR_COLORS.map { it.first }, CROSSHAIR_COLORS.map { getString(it.second) }, color) {
        color = it; redraw()
    })
    content.addView(sectionTitle(act, R.string.size_label))
    content.addView(presetRow(act, CROSSHAIR_SIZES.map { getString(it.second) }) { size = it; redraw() })

    val sheet = Sheet(act)
        .icon(R.drawable.ic_crosshair)
        .title(getString(R.string.dlg_crosshair))
        .message(getString(R.string.dlg_crosshair_msg))
        .content(content)
        .button(getString(R.string.btn_cancel), SheetStyle.TEXT)
    if (isCrosshairEnabled) sheet.button(getString(R.string.btn_turn_off), SheetStyle.DANGER) { stopCrosshairService() }
    sheet.button(getString(R.string.btn_apply), SheetStyle.PRIMARY) {
        prefs.edit {
            putBoolean(Prefs.KEY_CROSSHAIR_ENABLED, true)
            putString(Prefs.KEY_CROSSHAIR_STYLE, CROSSHAIR_SHAPES[shape].first)
            putInt(Prefs.KEY_CROSSHAIR_COLOR, CROSSHAIR_COLORS[color].first)
            putInt(Prefs.KEY_CROSSHAIR_SIZE, CROSSHAIR_SIZES[size].first)
            putInt(Prefs.KEY_CROSSHAIR_STYLE_IDX, shape)
            putInt(Prefs.KEY_CROSSHAIR_COLOR_IDX, color)
            putInt(Prefs.KEY_CROSSHAIR_SIZE_IDX, size)
        }
        // A running overlay re-reads the prefs on this start and redraws.
        startService(Intent(act, CrosshairService::class.java))
        isCrosshairEnabled = true
        findViewById<TextView>(R.id.tvStatusCrosshair).text = getString(R.string.status_crosshair)
        Toasty.success(act, getString(R.string.toast_cross_updated), Toast.LENGTH_SHORT, true).show()
    }
    sheet.show()
}

/** Removes the crosshair overlay and sets its flag, pref and badge to off. */
fun MainActivity.stopCrosshairService() {
    stopService(Intent(this, CrosshairService::class.java))
    isCrosshairEnabled = false
    getSharedPreferences(Prefs.MAIN, Context.MODE_PRIVATE).edit { putBoolean(Prefs.KEY_CROSSHAIR_ENABLED, false) }
    findViewById<TextView>(R.id.tvStatusCrosshair).text = getString(R.string.status_ready)
    Toasty.success(this, getString(R.string.toast_cross_off), Toast.LENGTH_SHORT, true).show()
}

/** Draws one crosshair [shape] in [color], filling its square bounds. */
class CrosshairView(ctx: Context) : View(ctx) {
    var shape = "cross"
    var color = Color.RED
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.ROUND }

    override fun onDraw(canvas: Canvas) {
        val s = minOf(width, height).toFloat()
        val cx = width / 2f
        val cy = height / 2f
        paint.color = color
        paint.strokeWidth = maxOf(2f, s / 14f)
        paint.style = Paint.Style.STROKE
        // Half the side, less the stroke, so nothing is clipped at the edges.
        val r = s / 2f - paint.strokeWidth
        fun cross(gap: Float) {
            canvas.drawLine(cx - r, cy, cx - gap, cy, paint); canvas.drawLine(cx + gap, cy, cx + r, cy, paint)
            canvas.drawLine(cx, cy - r, cx, cy - gap, paint); canvas.drawLine(cx, cy + gap, cx, cy + r, paint)
        }
        fun dot(radius: Float) {
            paint.style = Paint.Style.FILL
            canvas.drawCircle(cx, cy, radius, paint)
            paint.style = Paint.Style.STROKE
        }
        fun polygon(vararg pts: Float) {
            val p = Path().apply {
                moveTo(pts[0], pts[1])
                for (i in 2 until pts.size step 2) lineTo(pts[i], pts[i + 1])
                close()
            }
            canvas.drawPath(p, paint)
        }
        when (shape) {
            "dot" -> dot(r / 3f)
            "gap_cross" -> cross(r / 3f)
            "circle" -> canvas.drawCircle(cx, cy, r, paint)
            "cross_circle" -> { canvas.drawCircle(cx, cy, r * 0.7f, paint); cross(0f) }
            "target" -> { canvas.drawCircle(cx, cy, r, paint); canvas.drawCircle(cx, cy, r / 2f, paint); dot(paint.strokeWidth) }
            "square" -> canvas.drawRect(cx - r, cy - r, cx + r, cy + r, paint)
            "diamond" -> polygon(cx, cy - r, cx + r, cy, cx, cy + r, cx - r, cy)
            "triangle" -> polygon(cx, cy - r, cx + r, cy + r * 0.8f, cx - r, cy + r * 0.8f)
            else -> cross(0f)
        }
    }
}

/**
 * The crosshair overlay: a [CrosshairView] at the screen's centre that touches
 * pass through. Each start re-reads CrosshairStyle, CrosshairColor and CrosshairSize.
 */
class CrosshairService : Service() {
    private lateinit var wm: WindowManager
    private lateinit var view: CrosshairView
    private val params = overlayParams(touchable = false).apply {
        gravity = Gravity.CENTER
        // Centred on the whole screen, status and navigation bars included.
        flags = flags or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        isRunning = true
        wm = getSystemService(WINDOW_SERVICE) as WindowManager
        view = CrosshairView(this)
        wm.addView(view, params)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val prefs = getSharedPreferences(Prefs.MAIN, MODE_PRIVATE)
        view.shape = prefs.getString(Prefs.KEY_CROSSHAIR_STYLE, null) ?: "cross"
        view.color = prefs.getInt(Prefs.KEY_CROSSHAIR_COLOR, Color.RED)
        params.width = dp(this, prefs.getInt(Prefs.KEY_CROSSHAIR_SIZE, 32))
        params.height = params.width
        wm.updateViewLayout(view, params)
        view.invalidate()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        runCatching { wm.removeView(view) }
        isRunning = false
        super.onDestroy()
    }

    companion object {
        @Volatile var isRunning = false
    }
}
