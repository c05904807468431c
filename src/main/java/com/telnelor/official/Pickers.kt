/*
 * Builds two horizontal rows of equal-width, tap-to-select controls: one of outlined text buttons
 * and one of color swatches. Both rows give every child zero width and weight 1, so the row's
 * width splits evenly, and both report the tapped child's position in the input list through a
 * callback. The swatch row also keeps a local list of its swatches that every click listener
 * shares, so only one swatch shows as picked at a time.
 */
package com.telnelor.official

import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import com.google.android.material.button.MaterialButton

/** Preset row: equal-width outlined buttons; tapping one reports its index. */
fun presetRow(ctx: Context, labels: List<String>, onClick: (Int) -> Unit): LinearLayout =
    LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        // Each listener captures its own index i, so onClick receives the button's position in
        // labels.
        labels.forEachIndexed { i, label ->
            val b = MaterialButton(
                ctx, null, com.google.android.material.R.attr.materialButtonOutlinedStyle
            ).apply {
                text = label
                // Keep each preset on one line.
                isAllCaps = false
                textSize = 14f
                maxLines = 1
                isSingleLine = true
                cornerRadius = dp(ctx, 14)
                // Trim insets and padding so labels fit in each flex-width slot.
                insetTop = 0; insetBottom = 0
                minWidth = 0; minimumWidth = 0
                setPadding(dp(ctx, 2), 0, dp(ctx, 2), 0)
                // Width 0 with weight 1 gives every button an equal share of the row; the start
                // margin applies only from the second button on, so there is no leading gap.
                layoutParams = LinearLayout.LayoutParams(0, dp(ctx, 44), 1f)
                    .apply { if (i > 0) marginStart = dp(ctx, 8) }
                setOnClickListener { onClick(i) }
            }
            addView(b)
        }
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

/** Row of color swatches; tapping one marks it picked and reports its index. */
fun colorSwatchRow(
    ctx: Context,
    colors: List<Int>,
    names: List<String>,
    initialIndex: Int,
    onPick: (Int) -> Unit,
): LinearLayout {
    val row = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        // Turning off clipping lets swatches draw beyond their own bounds and the row's padding.
        clipChildren = false; clipToPadding = false
    }
    val swatches = mutableListOf<SwatchView>()
    colors.forEachIndexed { i, c ->
        val s = SwatchView(ctx, c).apply {
            // names must have at least as many entries as colors, or names[i] throws.
            contentDescription = names[i]
            // An initialIndex outside the colors range leaves no swatch picked at first.
            setPicked(i == initialIndex)
            layoutParams = LinearLayout.LayoutParams(0, dp(ctx, 44), 1f)
            setOnClickListener {
                // The swatches list is filled as the row is built, so by the time of any tap it
                // holds every swatch, and all but the tapped one are unpicked; tapping the already
                // picked swatch still calls onPick.
                swatches.forEachIndexed { j, v -> v.setPicked(j == i) }
                onPick(i)
            }
        }
        swatches += s
        row.addView(s)
    }
    return row
}
