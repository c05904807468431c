/*
 * Shared helpers for the Robolectric tests. launchApp builds MainActivity against a fresh phone
 * from ShizukuStandIn. The helpers also run the main looper, find and click views in the newest
 * bottom sheet, and read toasts and badges. installApp registers an app with both the phone and
 * Robolectric's package manager. Clicks are followed by idle so queued main-thread work runs
 * before the caller asserts. waitUntil covers work that finishes on other threads by idling and
 * polling until its condition holds.
 */
package com.telnelor.official

import android.app.Dialog
import android.content.Context
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetDialog

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

import shizuku.standin.Phone
import shizuku.standin.ShizukuStandIn

/** The launched app and the phone stand-in it talks to. */
class TestApp(val controller: ActivityController<MainActivity>, val phone: Phone) {
    /**
     * Getter, so it returns the controller's current activity.
     */
    val activity: MainActivity get() = controller.get()
}

/**
 * Hands a fresh phone stand-in to Shizuku, stores a premium account when
 * [premium] is set (as a VALID log-in would), and launches MainActivity.
 */
fun launchApp(premium: Boolean = false): TestApp {
    val ctx = org.robolectric.RuntimeEnvironment.getApplication()
    // Writes the keys a log-in stores, with the hash of secret123 for tester and the current time
    // as the last verification.
    if (premium) {
        ctx.getSharedPreferences("TelnelorPrefs", Context.MODE_PRIVATE).edit()
            .putString("PremiumUser", "tester")
            .putString("PremiumHash", PremiumRepository.hashPassword("tester", "secret123"))
            .putBoolean("AdsRemoved", true)
            .putLong("PremiumLastVerified", System.currentTimeMillis())
            .commit()
    }
    // Installed before the activity is built, so the activity talks to this phone.
    val phone = ShizukuStandIn.install()
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    // Runs the work the launch queued, so the first screen has settled.
    idle()
    return TestApp(controller, phone)
}

/** Runs what is queued on the main looper. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Idles the main looper until [condition] holds, letting IO work finish; fails after [timeoutMs]. */
fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    // Wall-clock deadline. The condition is always tried at least once and once more after the
    // deadline passes before the failure is thrown.
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
        // The short sleep lets background threads progress between checks.
        Thread.sleep(10)
    }
}

/** The newest dialog (the app's sheets are BottomSheetDialogs), or null. */
fun latestSheet(): BottomSheetDialog? = ShadowDialog.getLatestDialog() as? BottomSheetDialog

/** The text of the newest toast. */
fun lastToast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

/** The first view under [root] that [match] accepts, or null. */
fun findView(root: View, match: (View) -> Boolean): View? = when {
    // Depth-first search that tests the root before its children, with children in index order.
    match(root) -> root
    // firstNotNullOfOrNull stops at the first child subtree that finds a match.
    root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { findView(root.getChildAt(it), match) }
    else -> null
}

/** The view showing exactly [text] inside [dialog] while it is showing, or null. */
fun viewWithText(dialog: Dialog?, text: String): View? =
    dialog?.takeIf { it.isShowing }?.window?.decorView?.let { root -> findView(root) { it is TextView && it.text.toString() == text } }

/** The field hinted [hint] in the newest sheet, or null. */
fun fieldWithHint(hint: String): EditText? =
    latestSheet()?.window?.decorView?.let { root -> findView(root) { it is EditText && it.hint?.toString() == hint } } as EditText?

/** Clicks the view showing exactly [text] inside [dialog]. */
fun clickButton(dialog: Dialog, text: String) {
    // Fails when the text is absent or the dialog is not showing, since viewWithText returns null
    // in both cases.
    var target = viewWithText(dialog, text) ?: throw AssertionError("no \"$text\" in the sheet")
    // Rows are clickable LinearLayouts around their title: click the nearest clickable one.
    while (!target.isClickable && target.parent is View) target = target.parent as View
    // idle runs what the click queued before the caller checks.
    target.performClick()
    idle()
}

/** Taps the card [id] on the main screen. */
fun card(activity: MainActivity, id: Int) {
    // A missing id fails with a NullPointerException on the click.
    activity.findViewById<View>(id).performClick()
    idle()
}

/** The text of the badge [id]. */
fun badge(activity: MainActivity, id: Int): String = activity.findViewById<TextView>(id).text.toString()

/**
 * Installs [pkg] on the phone and as a launchable app (tagged a game when [game], a system app when
 * [system]) for the package manager.
 */
internal fun installApp(phone: Phone, pkg: String, label: String, game: Boolean = true, system: Boolean = false) {
    // The phone learns the package first, so shell commands about it find it.
    phone.addPackage(pkg, system)
    val ai = ApplicationInfo().apply {
        packageName = pkg; nonLocalizedLabel = label
        if (game) category = ApplicationInfo.CATEGORY_GAME
        // Assigning FLAG_SYSTEM replaces flags rather than adding to them; a new ApplicationInfo
        // has no other flags set.
        if (system) flags = ApplicationInfo.FLAG_SYSTEM
    }
    // A named activity with a MAIN and LAUNCHER filter makes the app show up in launcher-activity
    // queries.
    val main = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; applicationInfo = ai; nonLocalizedLabel = label }
    val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = ai })
    pm.addOrUpdateActivity(main)
    pm.addIntentFilterForActivity(ComponentName(pkg, main.name),
        IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
}
