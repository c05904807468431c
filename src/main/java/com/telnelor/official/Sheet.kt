/*
 * Builds and shows a bottom sheet through chained calls that each return the same Sheet. The
 * constructor creates the icon, title, message, content and button views up front. The icon, title
 * and message stay hidden until their setters fill them. show() then stacks the views in that
 * order inside a padded, scrollable root, applies the app font and opens the dialog fully
 * expanded. Buttons are kept in a list as well as in the row so callers can reach them. The
 * dismiss action lives in a field that the dialog's listener reads only when the sheet closes.
 */
package com.telnelor.official

import android.app.Activity
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.graphics.ColorUtils

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton

/** Button looks for [Sheet.button]. */
enum class SheetStyle { PRIMARY, TONAL, TEXT, DANGER }

/**
 * Builder for the app's bottom sheets: an icon, a title, a message, any
 * content views and a row of buttons.
 */
class Sheet(private val activity: Activity) {
    /**
     * Created along with the sheet, so isShowing, dismiss() and cancelable() work on it before and
     * after show().
     */
    val dialog = BottomSheetDialog(activity)

    private val iconView = ImageView(activity).apply { visibility = View.GONE }
    private val titleView = TextView(activity).apply {
        textSize = 20f
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(Ui.onSurface(activity))
        visibility = View.GONE
    }
    private val messageView = TextView(activity).apply {
        textSize = 14f
        setTextColor(Ui.onSurfaceVariant(activity))
        setPadding(0, dp(activity, 6), 0, 0)
        visibility = View.GONE
    }
    /**
     * Holds the views passed to content(), in the order they were added; it stays in the layout
     * even when empty.
     */
    private val contentBox = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(0, dp(activity, 10), 0, 0)
    }
    /**
     * End gravity packs the buttons against the trailing edge, so the first one added ends up
     * furthest from it.
     */
    private val buttonBox = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.END
        setPadding(0, dp(activity, 16), 0, 0)
    }
    private val buttons = mutableListOf<MaterialButton>()
    /**
     * While null, closing the sheet runs nothing.
     */
    private var dismissAction: (() -> Unit)? = null

    /** The buttons, in the order they were added. */
    val buttonViews: List<MaterialButton> get() = buttons

    /** Whether the sheet is on screen. */
    val isShowing: Boolean get() = dialog.isShowing

    /** Shows the drawable [res] at the top, tinted with [tint] when given. */
    fun icon(res: Int, tint: Int? = null): Sheet {
        iconView.setImageDrawable(Ui.drawable(activity, res))
        // Without a tint the drawable keeps its own colours.
        if (tint != null) iconView.setColorFilter(tint)
        iconView.visibility = View.VISIBLE
        return this
    }

    /** Sets the title. */
    fun title(t: CharSequence): Sheet { titleView.text = t; titleView.visibility = View.VISIBLE; return this }

    /** Sets the message under the title. */
    fun message(m: CharSequence): Sheet { messageView.text = m; messageView.visibility = View.VISIBLE; return this }

    /** Appends [view] to the content area. */
    fun content(view: View): Sheet {
        (view.parent as? ViewGroup)?.removeView(view)
        // A view can have only one parent, so any previous parent gave it up just above; addView
        // would throw otherwise.
        contentBox.addView(view)
        return this
    }

    /**
     * Adds a button; [dismiss] closes the sheet before [onClick] runs.
     */
    fun button(label: String, style: SheetStyle = SheetStyle.PRIMARY, dismiss: Boolean = true, onClick: (() -> Unit)? = null): Sheet {
        // DANGER takes the same filled style as PRIMARY and differs only in the fixed background
        // set below.
        val attr = when (style) {
            SheetStyle.PRIMARY, SheetStyle.DANGER -> com.google.android.material.R.attr.materialButtonStyle
            SheetStyle.TONAL -> com.google.android.material.R.attr.materialButtonOutlinedStyle
            SheetStyle.TEXT -> com.google.android.material.R.attr.borderlessButtonStyle
        }
        val b = MaterialButton(activity, null, attr).apply {
            text = label
            isAllCaps = false
            when (style) {
                SheetStyle.PRIMARY -> setBackgroundColor(Ui.accent(activity))
                SheetStyle.DANGER -> setBackgroundColor(0xFFE53935.toInt())
                SheetStyle.TONAL -> setBackgroundColor(Ui.tonalFill(activity))
                // Alpha 0 makes the TEXT background fully transparent, leaving only the label.
                SheetStyle.TEXT -> setBackgroundColor(ColorUtils.setAlphaComponent(Ui.onSurface(activity), 0))
            }
            // Filled styles keep their style's text colour; tonal and text buttons sit on faint or
            // no fill, so they take the surface text colour.
            if (style == SheetStyle.TONAL || style == SheetStyle.TEXT) setTextColor(Ui.onSurface(activity))
            setOnClickListener {
                // With dismiss false the sheet stays open after the tap, and closing is left to
                // onClick.
                if (dismiss) dialog.dismiss()
                onClick?.invoke()
            }
        }
        buttons += b
        // Every button, the first included, gets an 8 dp start margin.
        buttonBox.addView(b, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { marginStart = dp(activity, 8) })
        return this
    }

    /** Whether back and outside taps close the sheet. */
    fun cancelable(c: Boolean): Sheet { dialog.setCancelable(c); return this }

    /** Runs [action] whenever the sheet closes. */
    fun onDismiss(action: () -> Unit): Sheet { dismissAction = action; return this }

    /** Builds the views and shows the sheet expanded. */
    fun show(): Sheet {
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(activity, 22), dp(activity, 20), dp(activity, 22), dp(activity, 20))
            background = Ui.drawable(activity, R.drawable.bg_bottom_sheet)
            addView(iconView, LinearLayout.LayoutParams(dp(activity, 40), dp(activity, 40)).apply { bottomMargin = dp(activity, 10) })
            addView(titleView)
            addView(messageView)
            addView(contentBox)
            addView(buttonBox, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        fontify(activity, root)
        dialog.setContentView(ScrollView(activity).apply { addView(root) })
        // The listener reads dismissAction when it fires, so an action set after show() still
        // runs.
        dialog.setOnDismissListener { dismissAction?.invoke() }
        dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        // Opening expanded and skipping the collapsed state means a drag down closes the sheet
        // instead of parking it half open.
        dialog.behavior.skipCollapsed = true
        // On a finishing or destroyed activity the sheet is built but never shown, and isShowing
        // stays false.
        if (!activity.isFinishing && !activity.isDestroyed) dialog.show()
        return this
    }

    /** Closes the sheet. */
    fun dismiss() { if (dialog.isShowing) dialog.dismiss() }
}
