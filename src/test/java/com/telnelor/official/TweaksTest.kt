/*
 * Robolectric tests for the main screen's tweak cards. Each tweak is tapped as a user would, and
 * then the settings, package state and command log kept by `t.phone` are checked. The tap helper
 * waits for a badge because each tweak applies asynchronously. Relaunches built with
 * Robolectric.buildActivity show that badges come back from what the first activity saved. A
 * second tap must then run no command again, and resets restore snapshotted values. The reset-all
 * test seeds "TelnelorPrefs" directly and checks that the combined reset command contains only the
 * steps that the saved state calls for.
 */
package com.telnelor.official

import android.content.Context

import com.unity3d.ads.adplayer.AdTaskRemovalDetectionService

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

/** The tweak cards of the main screen, tapped as a user taps them, checked on the phone stand-in. */
@RunWith(RobolectricTestRunner::class)
class TweaksTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The prefs file that the reset-all test seeds to turn optional reset steps on.
     */
    private val prefs get() = app.getSharedPreferences("TelnelorPrefs", Context.MODE_PRIVATE)
    private fun str(id: Int, vararg args: Any) = app.getString(id, *args)
    /**
     * Counts the intents for `cls` among all services started since the application was created.
     * The count is cumulative across activities in one test.
     */
    private fun started(cls: Class<*>) = shadowOf(app).allStartedServices.filter { it.component?.className == cls.name }

    /** Taps [cardId] and waits until the badge [badgeId] reads [res]. */
    private fun tap(t: TestApp, cardId: Int, badgeId: Int, res: Int) {
        card(t.activity, cardId)
        waitUntil { badge(t.activity, badgeId) == str(res) }
    }

    @Test
    fun tweaksApplyOnceAndTheirBadgesAreReadBackAfterARelaunch() {
        val t = launchApp()
        // The test seeds pointer speed as "3" so the touch tweak has a value to snapshot and the
        // reset has a value to restore.
        t.phone.putSetting("system", "pointer_speed", "3")
        t.phone.addPackage("com.example.bg", pssKb = 50_000)
        tap(t, R.id.cardOptimizeSystem, R.id.tvStatusOptimize, R.string.status_recently)
        tap(t, R.id.cardImproveNetwork, R.id.tvStatusNetwork, R.string.status_optimized)
        tap(t, R.id.cardImproveTouch, R.id.tvStatusTouch, R.string.status_improved)
        tap(t, R.id.cardFastAnimations, R.id.tvStatusAnimations, R.string.status_anim_fast)
        tap(t, R.id.cardDisableBlurs, R.id.tvStatusBlurs, R.string.status_blurs_off)
        tap(t, R.id.cardGamingDnd, R.id.tvStatusDnd, R.string.status_dnd_blocked)
        // Optimize system stopped the background app, not this one or the system's.
        assertEquals(listOf(null, "92160", "184320"),
            listOf("com.example.bg", "com.telnelor.official", "com.android.systemui").map { t.phone.state("packages/$it/pss") })
        assertEquals(
            listOf("0", "7", "250", "0.5", "0.5", "0.5", "1", "0"),
            listOf("global tether_dun_required", "system pointer_speed", "secure long_press_timeout",
                "global window_animation_scale", "global transition_animation_scale", "global animator_duration_scale",
                "global disable_window_blurs", "global heads_up_notifications_enabled")
                .map { it.split(" ").let { (ns, name) -> t.phone.setting(ns, name) } },
        )

        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { badge(again, R.id.tvStatusDnd) == str(R.string.status_dnd_blocked) }
        assertEquals(str(R.string.status_optimized), badge(again, R.id.tvStatusNetwork))
        assertEquals(str(R.string.status_improved), badge(again, R.id.tvStatusTouch))
        assertEquals(str(R.string.status_anim_fast), badge(again, R.id.tvStatusAnimations))
        assertEquals(str(R.string.status_blurs_off), badge(again, R.id.tvStatusBlurs))
        // A second tap on a tweak that was read back as applied shows a toast and adds no command.
        val runs = t.phone.commands().size
        card(again, R.id.cardImproveNetwork)
        assertEquals(str(R.string.toast_already_optimized), lastToast())
        assertEquals(runs, t.phone.commands().size)

        // The touch reset puts back the value the tweak snapshotted.
        card(again, R.id.btnResetTouch)
        waitUntil { badge(again, R.id.tvStatusTouch) == str(R.string.status_default) }
        assertEquals("3", t.phone.setting("system", "pointer_speed"))
    }

    @Test
    fun bankingSafeModeTurnsDebuggingOffAndItsResetRestoresIt() {
        val t = launchApp()
        t.phone.putSetting("global", "development_settings_enabled", "1")
        t.phone.putSetting("global", "adb_enabled", "1")
        card(t.activity, R.id.cardDisableDevOptions)
        val sheet = latestSheet()!!
        // Both buttons are on the same sheet: first choose the banking option, then apply it.
        clickButton(sheet, str(R.string.dev_opt_banking))
        clickButton(sheet, str(R.string.btn_apply))
        waitUntil { lastToast() == str(R.string.msg_devopt_banking) }
        // Banking mode also turns wireless debugging off.
        assertEquals(listOf("0", "0", "0"), listOf("development_settings_enabled", "adb_enabled", "adb_wifi_enabled")
            .map { t.phone.setting("global", it) })
        assertEquals(str(R.string.status_devopt_off), badge(t.activity, R.id.tvStatusDevOptions))

        card(t.activity, R.id.btnResetDevOptions)
        // The reset restores the seeded "1" values, and the badge then reads debug.
        waitUntil { badge(t.activity, R.id.tvStatusDevOptions) == str(R.string.status_devopt_debug) }
        assertEquals("1", t.phone.setting("global", "development_settings_enabled"))
        assertEquals("1", t.phone.setting("global", "adb_enabled"))
    }

    @Test
    fun fstrimRunsOnceUntilItsBadgeIsReset() {
        val t = launchApp(premium = true)
        tap(t, R.id.cardFstrim, R.id.tvStatusFstrim, R.string.status_recently)
        card(t.activity, R.id.cardFstrim)
        assertEquals(str(R.string.toast_storage_already), lastToast())
        // The repeat tap was refused, so fstrim ran once.
        assertEquals(1, t.phone.commands().count { it == "sm fstrim" })
        card(t.activity, R.id.btnResetFstrim)
        // The badge returns to ready at once, without waiting. After that, a tap runs fstrim
        // again.
        assertEquals(str(R.string.status_ready), badge(t.activity, R.id.tvStatusFstrim))
        tap(t, R.id.cardFstrim, R.id.tvStatusFstrim, R.string.status_recently)
        assertEquals(2, t.phone.commands().count { it == "sm fstrim" })
    }

    @Test
    fun thermalThrottlingIsOverriddenAfterTheWarningAndReset() {
        val t = launchApp(premium = true)
        card(t.activity, R.id.cardThermalThrottling)
        clickButton(latestSheet()!!, str(R.string.btn_enable))
        waitUntil { badge(t.activity, R.id.tvStatusThermal) == str(R.string.status_throttling_disabled) }
        assertTrue("cmd thermalservice override-status 0" in t.phone.commands())
        card(t.activity, R.id.btnResetThermal)
        waitUntil { badge(t.activity, R.id.tvStatusThermal) == str(R.string.status_default) }
        assertTrue("cmd thermalservice reset" in t.phone.commands())
    }

    @Test
    fun anInterstitialFollowsAnAppliedTweakForFreeUsersOnly() {
        val free = launchApp()
        tap(free, R.id.cardDisableBlurs, R.id.tvStatusBlurs, R.string.status_blurs_off)
        // A free user gets exactly one interstitial service start after a tweak, and the service
        // has stopped by the time of the check.
        assertEquals(1, started(AdTaskRemovalDetectionService::class.java).size)
        assertEquals(AdTaskRemovalDetectionService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
        // The free user's activity is destroyed before the premium launch begins.
        free.controller.pause().stop().destroy()

        val premium = launchApp(premium = true)
        tap(premium, R.id.cardDisableBlurs, R.id.tvStatusBlurs, R.string.status_blurs_off)
        // The count is still 1 because it is cumulative, so the premium tap started no ad service.
        assertEquals(1, started(AdTaskRemovalDetectionService::class.java).size)
    }

    @Test
    fun resetAllRunsOneCommandWhoseOptionalStepsFollowTheSavedState() {
        // Overlays are allowed so the monitor can start and reset-all can be seen stopping it.
        ShadowSettings.setCanDrawOverlays(true)
        val t = launchApp(premium = true)
        // Each saved value turns on one optional step of reset-all: the game mode, adaptive
        // battery, adb, pointer speed and thermal steps.
        prefs.edit().putBoolean("FixedPerfAggressive", true).putString("FPPrevAdaptiveBattery", "1")
            .putStringSet("GameModePkgs", setOf("com.example.game")).putString("PrevSetting_adb_enabled", "1")
            .putString("PrevSetting_pointer_speed", "4").putBoolean("ThermalDisabled", true).commit()
        // The test seeds tethering as "0"; reset-all deletes it, so it reads null afterwards.
        t.phone.putSetting("global", "tether_dun_required", "0")
        card(t.activity, R.id.cardRealtimeMonitor)
        clickButton(latestSheet()!!, str(R.string.btn_show_monitor))

        // Toasts are cleared so the wait sees this reset's toast. The result is the single new
        // command that contains the thermal reset, so every step has to be part of that one
        // command.
        fun resetAll(): String {
            val before = t.phone.commands().size
            ShadowToast.reset()
            card(t.activity, R.id.btnResetAll)
            clickButton(latestSheet()!!, str(R.string.btn_reset_all))
            waitUntil { lastToast() == str(R.string.msg_all_reset) }
            return t.phone.commands().drop(before).single { it.contains("cmd thermalservice reset") }
        }
        val first = resetAll()
        for (step in listOf("cmd game mode standard com.example.game", "adaptive_battery_management_enabled 1",
            "settings put global adb_enabled 1", "settings put system pointer_speed 4", "wm size reset")) {
            assertTrue(step, step in first)
        }
        assertNull(t.phone.setting("global", "tether_dun_required"))
        assertEquals("4", t.phone.setting("system", "pointer_speed"))
        assertEquals("1", t.phone.setting("global", "adb_enabled"))
        // Reading with a default of true gives false, so the flag was stored as false, not
        // removed.
        assertFalse(prefs.getBoolean("ThermalDisabled", true))
        assertNull(prefs.getString("PrevSetting_adb_enabled", null))
        assertEquals(RealtimeMonitorService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
        assertEquals(str(R.string.status_disabled), badge(t.activity, R.id.tvStatusMonitor))

        // The first reset cleared the saved state, so the optional steps drop out. With no saved
        // pointer speed, that setting is deleted instead.
        val second = resetAll()
        for (step in listOf("cmd game mode", "adaptive_battery", "adb_enabled")) assertFalse(step, step in second)
        assertTrue("settings delete system pointer_speed" in second)
    }
}
