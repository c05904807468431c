/*
 * Wraps a Sheet whose content is a progress bar above a status label, both created once along with
 * the object. The builder calls title, message, icon and cancelButton forward to the sheet and
 * return this for chaining. show places the bar and label in a new vertical layout, applies the
 * cancelable flag and displays the sheet. After that, update and setIndeterminate change the same
 * bar and label in place, and dismiss closes the sheet.
 */
package com.telnelor.official

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.graphics.ColorUtils

import com.google.android.material.progressindicator.LinearProgressIndicator

/**
 * A [Sheet], non-cancelable unless shown with cancellable = true, with a Material [LinearProgressIndicator] and a
 * status label. Show it for long operations, push incremental progress with
 * [update], and call [dismiss] when done.
 *
 *     val p = ProgressSheet(activity).title("Adding script").message("compiling…").show()
 *     p.update(40, "executing…")
 *     // … on completion:
 *     p.update(100, "Script added")
 *     p.dismiss()
 *
 * While a real percentage is unknown, call [setIndeterminate] to show the
 * animated sweeping bar with a status label.
 */
class ProgressSheet(private val activity: Activity) {
    private val ctx: Context = activity

    private val bar = LinearProgressIndicator(ctx).apply {
        isIndeterminate = false
        // A max of 100 lets update's percent map directly onto the bar.
        max = 100
        trackThickness = dp(ctx, 8)
        trackCornerRadius = dp(ctx, 4)
        setIndicatorColor(Ui.accent(ctx))
        // An alpha of 38 out of 255 (about 15%) makes the track a faint tint of the accent color.
        trackColor = ColorUtils.setAlphaComponent(Ui.accent(ctx), 38)
    }
    private val label = TextView(ctx).apply {
        textSize = 13f
        setTextColor(Ui.onSurfaceVariant(ctx))
        setPadding(0, dp(ctx, 10), 0, 0)
        // The label shows this starting text until the first update or setIndeterminate call.
        text = ctx.getString(R.string.txt_starting)
    }

    private val sheet = Sheet(activity)

    /** Add a tonal button that invokes [onCancel]. */
    fun cancelButton(label: String, onCancel: () -> Unit): ProgressSheet {
        sheet.button(label, SheetStyle.TONAL) { onCancel() }
        return this
    }

    /** Dismiss the sheet. */
    fun dismiss() { sheet.dismiss() }

    /** @see Sheet.icon */
    fun icon(res: Int): ProgressSheet { sheet.icon(res); return this }

    /** Set the sheet message. */
    fun message(m: String): ProgressSheet { sheet.message(m); return this }

    /**
     * Set the progress [percent] (0..100) and a status [text] line.
     * Switches back to a determinate bar if indeterminate mode was on.
     */
    fun update(percent: Int, text: String) {
        // Determinate mode is restored before the progress is set, so the animated fill appears
        // instead of the sweep.
        if (bar.isIndeterminate) bar.isIndeterminate = false
        // Out-of-range values are clamped, so 150 shows as 100 and -5 as 0; true animates from the
        // current value.
        bar.setProgressCompat(percent.coerceIn(0, 100), true)
        label.text = text
    }

    /**
     * Switch the bar to indeterminate (animated sweep) mode and set its [text]
     * label. Use while an operation has no measurable percentage.
     */
    fun setIndeterminate(text: String) { bar.isIndeterminate = true; label.text = text }

    fun show(indeterminate: Boolean = false, cancellable: Boolean = false): ProgressSheet {
        // This overrides any setIndeterminate call made before show.
        bar.isIndeterminate = indeterminate
        val content = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            addView(bar, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ))
            addView(label)
        }
        // With cancellable left false, the sheet stays until dismiss is called.
        sheet.cancelable(cancellable).content(content).show()
        return this
    }

    /** Set the sheet title. */
    fun title(t: String): ProgressSheet { sheet.title(t); return this }
}
