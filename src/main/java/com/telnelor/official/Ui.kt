/*
 * Gives the app's hand-built views a shared look. dp converts sizes, and Ui derives every colour
 * from the theme's surface text colour or the accent, varying only alpha, so sheets, rows and
 * cards stay consistent. optionRow and infoCard build ready-to-add views from those colours and
 * drawables. fontify walks a finished view tree to apply the app font. SwatchView draws a colour
 * dot that is redrawn whenever its picked state changes.
 */
package com.telnelor.official

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.ColorUtils

import com.google.android.material.color.MaterialColors

import kotlin.math.roundToInt

/** Converts [n] density-independent pixels to pixels. */
fun dp(ctx: Context, n: Int): Int = (n * ctx.resources.displayMetrics.density).roundToInt()

/** Theme colours and drawables shared by the sheets and rows. */
object Ui {
    /** The app's accent colour. */
    fun accent(ctx: Context): Int = ContextCompat.getColor(ctx, R.color.primaryAccent)

    /** Main text colour on the theme's surface. */
    fun onSurface(ctx: Context): Int =
        MaterialColors.getColor(ctx, com.google.android.material.R.attr.colorOnSurface, Color.BLACK)

    /** Secondary text colour on the theme's surface. */
    fun onSurfaceVariant(ctx: Context): Int = ColorUtils.setAlphaComponent(onSurface(ctx), 0xB3)

    /** A faint accent fill for tonal buttons and rows. */
    fun tonalFill(ctx: Context): Int = ColorUtils.setAlphaComponent(accent(ctx), 0x24)

    /** The drawable [res], or null when it can't be loaded. */
    fun drawable(ctx: Context, res: Int): Drawable? = ContextCompat.getDrawable(ctx, res)

    /** A rounded rectangle of [color] with corner [radius] in pixels. */
    fun rounded(color: Int, radius: Int): GradientDrawable = GradientDrawable().apply {
        setColor(color)
        cornerRadius = radius.toFloat()
    }

    /** A rounded [fill] with an optional [stroke] outline that ripples in the accent colour on touch. */
    fun ripple(ctx: Context, fill: Int, radius: Int, stroke: Int = 0, strokeWidth: Int = 0): Drawable {
        // The outline is added only when strokeWidth is positive, so the default 0 leaves a plain
        // fill.
        val shape = rounded(fill, radius).apply { if (strokeWidth > 0) setStroke(strokeWidth, stroke) }
        // The ripple is the accent at alpha 0x40 (64 of 255), and with no mask layer the rounded
        // shape is the only layer it is drawn with.
        return RippleDrawable(ColorStateList.valueOf(ColorUtils.setAlphaComponent(accent(ctx), 0x40)), shape, null)
    }
}

/**
 * A tappable row with an optional icon, a title and a description. A [selected]
 * row is outlined in the accent colour.
 */
fun optionRow(
    ctx: Context,
    title: CharSequence,
    desc: CharSequence? = null,
    icon: Drawable? = null,
    centered: Boolean = false,
    selected: Boolean = false,
    onTap: () -> Unit,
): LinearLayout = LinearLayout(ctx).apply {
    orientation = LinearLayout.HORIZONTAL
    // Centered rows add horizontal centering to the vertical centering every row has.
    gravity = Gravity.CENTER_VERTICAL or if (centered) Gravity.CENTER_HORIZONTAL else Gravity.START
    setPadding(dp(ctx, 14), dp(ctx, 12), dp(ctx, 14), dp(ctx, 12))
    isSelected = selected
    // Selected rows get the tonal fill with a 2 dp accent outline; others get a very faint
    // surface-text fill (alpha 0x0F) and no outline. Both use 14 dp corners.
    background = if (selected) Ui.ripple(ctx, Ui.tonalFill(ctx), dp(ctx, 14), Ui.accent(ctx), dp(ctx, 2))
        else Ui.ripple(ctx, ColorUtils.setAlphaComponent(Ui.onSurface(ctx), 0x0F), dp(ctx, 14))
    // The row carries its own layout params, so a plain addView into a vertical LinearLayout keeps
    // it full width with an 8 dp gap above each row.
    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        .apply { topMargin = dp(ctx, 8) }
    // Without an icon the text column starts right at the padding.
    if (icon != null) addView(ImageView(ctx).apply { setImageDrawable(icon) },
        LinearLayout.LayoutParams(dp(ctx, 32), dp(ctx, 32)).apply { marginEnd = dp(ctx, 12) })
    addView(LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        addView(TextView(ctx).apply {
            text = title
            textSize = 15f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(Ui.onSurface(ctx))
            if (centered) gravity = Gravity.CENTER_HORIZONTAL
        })
        // A null or empty description adds no second line, so the row holds the title alone.
        if (!desc.isNullOrEmpty()) addView(TextView(ctx).apply {
            text = desc
            textSize = 13f
            setTextColor(Ui.onSurfaceVariant(ctx))
            if (centered) gravity = Gravity.CENTER_HORIZONTAL
        })
    }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    setOnClickListener { onTap() }
}

/** A rounded note card; [color] tints its text and background (accent-neutral when null). */
fun infoCard(ctx: Context, text: String, color: Int? = null): TextView = TextView(ctx).apply {
    this.text = text
    textSize = 13f
    setTextColor(color ?: Ui.onSurfaceVariant(ctx))
    setPadding(dp(ctx, 14), dp(ctx, 12), dp(ctx, 14), dp(ctx, 12))
    // The background uses the same colour as the text at alpha 0x1A, so a tinted card gets a
    // matching faint fill.
    background = Ui.rounded(ColorUtils.setAlphaComponent(color ?: Ui.onSurface(ctx), 0x1A), dp(ctx, 14))
}

/** Sets the app font on [view] and every TextView inside it. */
fun fontify(ctx: Context, view: View) {
    // When the font can't be loaded, the views keep their current typeface.
    val font = ResourcesCompat.getFont(ctx, R.font.app_font) ?: return
    fun walk(v: View) {
        // Keeps each view's bold or italic style on the new face.
        if (v is TextView) v.setTypeface(font, v.typeface?.style ?: Typeface.NORMAL)
        // Recursion reaches TextViews at any depth, including buttons, which are TextViews too.
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(view)
}

/** A round colour swatch; the picked one gets an outer ring. */
class SwatchView(ctx: Context, private val color: Int) : View(ctx) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Only setPicked changes this, and each change redraws the swatch.
     */
    private var picked = false

    /** Marks this swatch as the chosen one. */
    fun setPicked(p: Boolean) { picked = p; isSelected = p; invalidate() }

    override fun onDraw(canvas: Canvas) {
        // The radius comes from the shorter side so the circles fit a non-square view; a 48x48
        // view gives r = 24.
        val r = minOf(width, height) / 2f
        val cx = width / 2f
        val cy = height / 2f
        if (picked) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = dp(context, 3).toFloat()
            paint.color = Ui.accent(context)
            // At density 2 the stroke is 6 px, so the ring is drawn at radius 18 and spans 15 to
            // 21 px.
            canvas.drawCircle(cx, cy, r - paint.strokeWidth, paint)
        }
        paint.style = Paint.Style.FILL
        paint.color = color
        // The fill is drawn after the ring at 60% of the radius: 14.4 px for r = 24, inside the
        // ring's 15 px inner edge.
        canvas.drawCircle(cx, cy, r * 0.6f, paint)
    }
}
