/*
 * Robolectric tests that drive the display features through the real sheets and the floating
 * panel. They then check what was written to the simulated phone's settings and window state,
 * which toasts were shown and which badges were read back. Helpers find the open sheet's EditTexts
 * by walking its window, type into them in order and tap Apply, so each test reads as the user's
 * steps. Resolution tests wait on the phone's wm_size and wm_density state; refresh tests wait on
 * its system settings.
 */
package com.telnelor.official

import android.content.Context
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DisplayFeatureTest {
    /** The number fields of the open sheet, top to bottom. */
    private fun fields(): List<EditText> {
        val out = mutableListOf<EditText>()
        fun walk(v: View) {
            if (v is EditText) out += v else if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        // Only a showing sheet is searched, so the list stays empty until a sheet opens, and
        // waiting on its size waits for that.
        latestSheet()?.takeIf { it.isShowing }?.let { walk(it.window!!.decorView) }
        return out
    }

    /** Types [values] into the open sheet's fields and taps Apply. */
    private fun apply(a: MainActivity, vararg values: String) {
        // zip stops at the shorter list, so fields beyond the given values keep their text.
        fields().zip(values).forEach { (f, v) -> f.setText(v) }
        clickButton(latestSheet()!!, a.getString(R.string.btn_apply))
    }

    /** Opens the resolution card and picks the mode [mode]. */
    private fun pickMode(a: MainActivity, mode: Int) {
        card(a, R.id.cardChangeResolution)
        waitUntil { latestSheet()?.isShowing == true }
        clickButton(latestSheet()!!, a.getString(mode))
    }

    /** Picks direct mode and applies 720x1600 at 320 dpi. */
    private fun applyDirect(app: TestApp) {
        pickMode(app.activity, R.string.res_direct)
        waitUntil { fields().size == 3 }
        apply(app.activity, "720", "1600", "320")
        // A sheet still showing after the size lands is the keep-or-revert prompt that the direct
        // tests answer or ignore.
        waitUntil { app.phone.state("wm_size") == "720x1600" && latestSheet()?.isShowing == true }
        assertEquals("320", app.phone.state("wm_density"))
    }

    @Test fun refreshRateSetAndReadBack() {
        val app = launchApp()
        val a = app.activity
        app.phone.putSetting("system", "peak_refresh_rate", "90.0")
        card(a, R.id.cardAdjustRefreshRate)
        waitUntil { fields().size == 2 }
        // The stored 90.0 appears as "90" in the peak field, the second of the two.
        assertEquals("90", fields()[1].text.toString())
        apply(a, "60", "120")
        // The badge changes only after the app reads the settings back, in the format
        // applyStatuses builds.
        waitUntil { badge(a, R.id.tvStatusRefresh) == a.getString(R.string.status_value, "60–120 Hz") }
        assertEquals("60", app.phone.setting("system", "min_refresh_rate"))
        assertEquals("120", app.phone.setting("system", "peak_refresh_rate"))
        assertEquals(a.getString(R.string.toast_hz_set, 60, 120), lastToast())
    }

    @Test fun refreshRateRefusesBadInput() {
        val app = launchApp()
        val a = app.activity
        card(a, R.id.cardAdjustRefreshRate)
        waitUntil { fields().size == 2 }
        apply(a, "", "120")
        assertEquals(a.getString(R.string.toast_valid_numbers), lastToast())
        apply(a, "10", "120")
        // 10 is below the 30–240 Hz range named in the toast.
        assertEquals(a.getString(R.string.toast_hz_range, 30, 240), lastToast())
        apply(a, "120", "60")
        assertEquals(a.getString(R.string.toast_min_gt_max), lastToast())
        // Each refusal leaves the sheet open and writes nothing.
        assertTrue(latestSheet()!!.isShowing)
        assertNull(app.phone.setting("system", "peak_refresh_rate"))
    }

    @Test fun directChangeKept() {
        val app = launchApp(premium = true)
        val a = app.activity
        applyDirect(app)
        clickButton(latestSheet()!!, a.getString(R.string.btn_keep))
        assertEquals(a.getString(R.string.toast_res_saved), lastToast())
        // Idling 30 seconds runs past any pending revert, and the kept size must survive it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        waitUntil { badge(a, R.id.tvStatusResolution) == a.getString(R.string.status_value, "720x1600 · 320 dpi") }
        assertEquals("720x1600", app.phone.state("wm_size"))
    }

    @Test fun directChangeRevertsToPreviousScreenUnanswered() {
        val app = launchApp(premium = true)
        val a = app.activity
        // A non-default starting density shows that the revert restores the previous value rather
        // than a default.
        app.phone.setState("wm_density", "400")
        applyDirect(app)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        // No answer within 15 seconds clears the size override and puts the density back to 400.
        waitUntil { app.phone.state("wm_size") == null && app.phone.state("wm_density") == "400" }
        waitUntil { lastToast() == a.getString(R.string.msg_res_auto_reverted) }
    }

    @Test fun directChangeRefusesBadInput() {
        val app = launchApp(premium = true)
        val a = app.activity
        pickMode(a, R.string.res_direct)
        waitUntil { fields().size == 3 }
        assertEquals(listOf("1080", "2400", "420"), fields().map { it.text.toString() })
        apply(a, "", "1600", "")
        assertEquals(a.getString(R.string.toast_enter_wh), lastToast())
        // 300x600 is refused as too small before the empty dpi is looked at.
        apply(a, "300", "600", "")
        assertEquals(a.getString(R.string.toast_res_small), lastToast())
        apply(a, "720", "1600", "50")
        assertEquals(a.getString(R.string.toast_dpi_invalid), lastToast())
        // None of the three refusals wrote a size.
        assertNull(app.phone.state("wm_size"))
    }

    @Test fun floatingPanelAppliesMatchedSizeAndResets() {
        val app = launchApp(premium = true)
        val a = app.activity
        // Without the overlay permission the user is sent to grant it.
        ShadowSettings.setCanDrawOverlays(false)
        pickMode(a, R.string.res_floating)
        // Without overlay permission the panel's service is never started, and the user is sent to
        // the system overlay setting instead.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(a).nextStartedActivity.action)
        assertEquals(a.getString(R.string.toast_allow_overlay), lastToast())
        assertNull(shadowOf(a).nextStartedService)

        ShadowSettings.setCanDrawOverlays(true)
        pickMode(a, R.string.res_floating)
        // The service is built from the intent the app started and driven to onStartCommand by
        // hand.
        val ctl = Robolectric.buildService(FloatingResolutionService::class.java, shadowOf(a).nextStartedService)
            .create().startCommand(0, 1)
        // The panel is the last view the service added to its window manager.
        val root = Shadow.extract<ShadowWindowManagerImpl>(ctl.get().getSystemService(Context.WINDOW_SERVICE)).views.last()
        fun <T : View> v(id: Int): T = root.findViewById(id)
        waitUntil { v<TextView>(R.id.tvFloatCurrent).text.isNotEmpty() }
        v<View>(R.id.floatingIcon).performClick()
        assertEquals(View.VISIBLE, v<View>(R.id.menuContainer).visibility)
        v<View>(R.id.switchFloatAutoMatch).performClick()
        v<View>(R.id.switchFloatAutoDpi).performClick()
        v<EditText>(R.id.etFloatWidth).setText("720")
        // With auto-match on, height follows width: 720 × 2400 / 1080 = 1600, the ratio of the
        // 1080x2400 values the direct fields start with.
        assertEquals("1600", v<EditText>(R.id.etFloatHeight).text.toString())
        v<View>(R.id.btnFloatApply).performClick()
        // Auto dpi scales the same way: 420 × 720 / 1080 = 280.
        waitUntil { v<TextView>(R.id.tvFloatCurrent).text.toString() == ctl.get().getString(R.string.svc_current, "720x1600 · 280 dpi") }
        assertEquals("720x1600", app.phone.state("wm_size"))
        assertEquals("280", app.phone.state("wm_density"))
        // Back in the app, the badge shows the size the panel applied.
        app.controller.pause().resume()
        waitUntil { badge(a, R.id.tvStatusResolution) == a.getString(R.string.status_value, "720x1600 · 280 dpi") }

        v<View>(R.id.btnFloatReset).performClick()
        // Reset clears both overrides rather than writing fixed values.
        waitUntil { app.phone.state("wm_size") == null && app.phone.state("wm_density") == null }
        v<View>(R.id.btnFloatMinimize).performClick()
        assertEquals(View.VISIBLE, v<View>(R.id.floatingIcon).visibility)
        ctl.destroy()
    }
}
