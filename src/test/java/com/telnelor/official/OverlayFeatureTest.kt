/*
 * Robolectric tests for the premium overlay tools: the realtime monitor, the crosshair and the
 * auto clicker. Each test drives a tool's sheet from its card and takes the service intent the
 * activity started. It then builds that service by hand with Robolectric and inspects the window
 * the service added. A running service only sees a sheet change when the test passes it the next
 * started intent. So every sheet click is followed by startCommand with a rising start id.
 */
package com.telnelor.official

import android.app.Service
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class OverlayFeatureTest {
    /**
     * Grants the overlay permission before each test, since the sheets are expected to start their
     * services straight away.
     */
    @Before fun allowOverlays() = ShadowSettings.setCanDrawOverlays(true)

    /** The newest intent [a] started for [cls] (an ad's service may come between). */
    private fun started(a: MainActivity, cls: Class<out Service>): Intent =
        generateSequence { shadowOf(a).nextStartedService }.first { it.component?.className == cls.name }

    /** The newest overlay window [svc] added. */
    private fun overlay(svc: Service): View =
        Shadow.extract<ShadowWindowManagerImpl>(svc.getSystemService(Context.WINDOW_SERVICE)).views.last()

    /** Types [value] into the sheet field hinted [hint]. */
    private fun type(a: MainActivity, hint: Int, value: String) = fieldWithHint(a.getString(hint))!!.setText(value)

    @Test fun monitorShowsChosenRowsAndFollowsSizeRowsReset() {
        val app = launchApp(premium = true)
        val a = app.activity
        // A saved x of 500 must become the monitor's starting position, checked on params.x below.
        a.getSharedPreferences(Prefs.MAIN, Context.MODE_PRIVATE).edit().putInt("MonitorX", 500).commit()
        card(a, R.id.cardRealtimeMonitor)
        // Tapping these four rows turns them off, leaving only CPU and battery visible, as the
        // assertion below expects.
        listOf(R.string.monitor_row_ram, R.string.monitor_row_sto, R.string.monitor_row_disp, R.string.monitor_row_net)
            .forEach { clickButton(latestSheet()!!, a.getString(it)) }
        clickButton(latestSheet()!!, a.getString(R.string.btn_show_monitor))
        val ctl = Robolectric.buildService(RealtimeMonitorService::class.java, started(a, RealtimeMonitorService::class.java))
            .create().startCommand(0, 1)
        val root = overlay(ctl.get())
        fun shown(id: Int) = root.findViewById<View>(id).visibility == View.VISIBLE
        // The order follows the id list: CPU and battery are shown, while RAM, storage, the
        // storage bar, display and network are hidden.
        assertEquals(listOf(true, false, false, false, true, false, false),
            listOf(R.id.rowCpu, R.id.rowRam, R.id.rowSto, R.id.rowStoBar, R.id.rowBat, R.id.rowDisp, R.id.rowNet).map(::shown))
        // The display row is hidden, yet its text is still filled as a whole number followed by
        // Hz.
        assertTrue(root.findViewById<TextView>(R.id.tvDispFps).text.matches(Regex("\\d+ Hz")))
        val params = root.layoutParams as WindowManager.LayoutParams
        assertEquals(500, params.x)

        // The running monitor's sheet: Large, then RAM back on, then reset position.
        val cpu = root.findViewById<TextView>(R.id.tvCpuFreq)
        // Text size before the Large preset, kept for the scale check.
        val base = cpu.textSize
        card(a, R.id.cardRealtimeMonitor)
        clickButton(latestSheet()!!, a.getString(R.string.monitor_size_large))
        // Start id 2. The Large choice reaches the running service only through this new intent.
        ctl.withIntent(started(a, RealtimeMonitorService::class.java)).startCommand(0, 2)
        // Large scales text by 1.4, so 20 px becomes 28 px. The 0.01 tolerance absorbs float
        // rounding.
        assertEquals(base * 1.4f, cpu.textSize, 0.01f)
        clickButton(latestSheet()!!, a.getString(R.string.monitor_row_ram))
        ctl.withIntent(started(a, RealtimeMonitorService::class.java)).startCommand(0, 3)
        // Turning RAM back on also shows its bar again.
        assertTrue(shown(R.id.rowRam) && shown(R.id.rowRamBar))
        clickButton(latestSheet()!!, a.getString(R.string.monitor_reset_pos))
        ctl.withIntent(started(a, RealtimeMonitorService::class.java)).startCommand(0, 4)
        // Reset puts x back at 12 dp and removes the saved MonitorX key instead of storing the new
        // position.
        assertEquals(dp(a, 12), params.x)
        assertFalse(a.getSharedPreferences(Prefs.MAIN, Context.MODE_PRIVATE).contains("MonitorX"))
        ctl.destroy()
        // onDestroy, run by ctl.destroy, clears the running flag.
        assertFalse(RealtimeMonitorService.isRunning)
    }

    @Test fun crosshairAppliedThenStopped() {
        val app = launchApp(premium = true)
        val a = app.activity
        card(a, R.id.cardCrosshair)
        clickButton(latestSheet()!!, a.getString(R.string.xl_circle))
        clickButton(latestSheet()!!, a.getString(R.string.xl_large))
        // Circle and Large are chosen first; Apply then starts the service with both.
        clickButton(latestSheet()!!, a.getString(R.string.btn_apply))
        val ctl = Robolectric.buildService(CrosshairService::class.java, started(a, CrosshairService::class.java))
            .create().startCommand(0, 1)
        // The added window is a CrosshairView, and it carries the chosen shape's name.
        val view = overlay(ctl.get()) as CrosshairView
        assertEquals("circle", view.shape)
        // Large makes the window 48 dp wide.
        assertEquals(dp(a, 48), view.layoutParams.width)
        assertEquals(a.getString(R.string.status_crosshair), badge(a, R.id.tvStatusCrosshair))
        assertEquals(a.getString(R.string.toast_cross_updated), lastToast())

        card(a, R.id.btnResetCrosshair)
        // Robolectric records the stop request at once. The badge and toast only change after
        // onDestroy runs through ctl.destroy.
        assertEquals(CrosshairService::class.java.name, shadowOf(a).nextStoppedService.component?.className)
        ctl.destroy()
        assertEquals(a.getString(R.string.status_ready), badge(a, R.id.tvStatusCrosshair))
        assertEquals(a.getString(R.string.toast_cross_off), lastToast())
        // Once stopped, the reset link has nothing left to stop.
        card(a, R.id.btnResetCrosshair)
        // Nothing is recorded: the second tap sends no stop.
        assertNull(shadowOf(a).nextStoppedService)
    }

    @Test fun autoClickTapsItsPointUntilStopped() {
        val app = launchApp(premium = true)
        val a = app.activity
        card(a, R.id.cardAutoClick)
        // Custom speed takes the interval and the point from the fields typed below: interval 60,
        // point (100, 200).
        clickButton(latestSheet()!!, a.getString(R.string.ac_speed_custom))
        type(a, R.string.hint_interval, "60")
        type(a, R.string.hint_x, "100")
        type(a, R.string.hint_y, "200")
        clickButton(latestSheet()!!, a.getString(R.string.btn_start))
        val ctl = Robolectric.buildService(AutoClickService::class.java, started(a, AutoClickService::class.java))
            .create().startCommand(0, 1)
        assertEquals(a.getString(R.string.status_autoclick), badge(a, R.id.tvStatusAutoClick))
        // ▶ on the floating panel starts the run.
        (overlay(ctl.get()) as ViewGroup).getChildAt(0).performClick()
        // Counts the lines in the phone's input.log that equal the tap at (100, 200). The count is
        // 0 while the log doesn't exist.
        fun taps() = app.phone.state("input.log")?.lines()?.count { it == "tap 100 200" } ?: 0
        // Two taps show that the run repeats rather than tapping once.
        waitUntil { taps() >= 2 }

        card(a, R.id.btnResetAutoClick)
        assertEquals(AutoClickService::class.java.name, shadowOf(a).nextStoppedService.component?.className)
        ctl.destroy()
        // A tap started before Stop may still land; after that the count must hold still.
        var n = taps()
        // Sleeps 300 ms between reads and returns true once two reads in a row agree. Each read is
        // stored in n for the next comparison, and waitUntil gives up after 10 s.
        waitUntil { Thread.sleep(300); taps().let { m -> (m == n).also { n = m } } }
        assertEquals(a.getString(R.string.status_ready), badge(a, R.id.tvStatusAutoClick))
    }

    @Test fun autoClickRefusesIntervalOutOfBounds() {
        val app = launchApp(premium = true)
        val a = app.activity
        card(a, R.id.cardAutoClick)
        clickButton(latestSheet()!!, a.getString(R.string.ac_speed_custom))
        // One below the minimum interval must be refused.
        type(a, R.string.hint_interval, (AC_MIN_INTERVAL_MS - 1).toString())
        clickButton(latestSheet()!!, a.getString(R.string.btn_start))
        assertEquals(a.getString(R.string.toast_valid_numbers), lastToast())
        assertTrue(latestSheet()!!.isShowing)
        // The sheet stays open and no service intent was sent.
        assertNull(shadowOf(a).nextStartedService)
    }
}
