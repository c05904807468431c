// The start: launches the app under Robolectric (the Android host here) with the Shizuku/phone
// stand-in handed in, prints each card's title and badge, and saves a screenshot of the main screen.
// Run it with the README's start command; it is not part of the test suite.
package com.telnelor.official

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.google.android.material.color.MaterialColors

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

import shizuku.standin.ShizukuStandIn

import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        ShizukuStandIn.install()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The badges are read from the phone off the main thread; give them a moment to land.
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }

        fun texts(v: View): List<TextView> = when (v) {
            is TextView -> listOf(v)
            is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else -> emptyList()
        }
        fun cards(v: View): List<CardView> = when (v) {
            is CardView -> listOf(v)
            is ViewGroup -> (0 until v.childCount).flatMap { cards(v.getChildAt(it)) }
            else -> emptyList()
        }
        val content = activity.requireViewById<ViewGroup>(R.id.mainScrollView).getChildAt(0)
        println("== ${activity.getString(R.string.app_name)}: main screen")
        cards(content).forEach { card ->
            val all = texts(card)
            // The badge is the first TextView whose id entry name starts with tvStatus, the title
            // the first other; without such an id, the badge column stays empty.
            val badge = all.firstOrNull { it.id != View.NO_ID && activity.resources.getResourceEntryName(it.id).startsWith("tvStatus") }
            val title = all.firstOrNull { it != badge }?.text ?: ""
            println(String.format("%-28s %s", title, badge?.text ?: ""))
        }

        // The whole scroll content, drawn at its full height.
        val width = activity.window.decorView.width
        // Width is pinned to the window's so text wraps as on screen; the bitmap takes the
        // measured height.
        content.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        content.layout(0, 0, content.measuredWidth, content.measuredHeight)
        val bmp = Bitmap.createBitmap(content.measuredWidth, content.measuredHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(MaterialColors.getColor(activity, android.R.attr.colorBackground, Color.WHITE))
        content.draw(canvas)
        val out = File("target/screenshot.png")
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot: ${out.absolutePath}")
    }
}
