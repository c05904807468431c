package com.telnelor.official

import android.app.Dialog
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetDialog

import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

import shizuku.standin.Phone
import shizuku.standin.ShizukuStandIn

/** The launched app and the phone stand-in it talks to. */
class TestApp(val controller: ActivityController<MainActivity>, val phone: Phone) {
    val activity: MainActivity get() = controller.get()
}

/**
 * Hands a fresh phone stand-in to Shizuku, stores a premium account when
 * [premium] is set (as a VALID log-in would), and launches MainActivity.
 */
fun launchApp(premium: Boolean = false): TestApp {
    val ctx = org.robolectric.RuntimeEnvironment.getApplication()
    if (premium) {
        ctx.getSharedPreferences("TelnelorPrefs", Context.MODE_PRIVATE).edit()
            .putString("PremiumUser", "tester")
            .putString("PremiumHash", PremiumRepository.hashPassword("tester", "secret123"))
            .putBoolean("AdsRemoved", true)
            .putLong("PremiumLastVerified", System.currentTimeMillis())
            .commit()
    }
    val phone = ShizukuStandIn.install()
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    idle()
    return TestApp(controller, phone)
}

/** Runs what is queued on the main looper. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Idles the main looper until [condition] holds, letting IO work finish; fails after [timeoutMs]. */
fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
        Thread.sleep(10)
    }
}

/** The newest dialog (the app's sheets are BottomSheetDialogs), or null. */
fun latestSheet(): BottomSheetDialog? = ShadowDialog.getLatestDialog() as? BottomSheetDialog

/** The text of the newest toast. */
fun lastToast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

/** Clicks the view showing exactly [text] inside [dialog]. */
fun clickButton(dialog: Dialog, text: String) {
    fun find(v: View): View? = when {
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
        else -> null
    }
    val view = find(dialog.window!!.decorView) ?: throw AssertionError("no \"$text\" in the sheet")
    // Rows are clickable LinearLayouts around their title: click the nearest clickable one.
    var target: View = view
    while (!target.isClickable && target.parent is View) target = target.parent as View
    target.performClick()
    idle()
}

/** Taps the card [id] on the main screen. */
fun card(activity: MainActivity, id: Int) {
    activity.findViewById<View>(id).performClick()
    idle()
}

/** The text of the badge [id]. */
fun badge(activity: MainActivity, id: Int): String = activity.findViewById<TextView>(id).text.toString()
