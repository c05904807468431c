/*
 * Robolectric tests that launch MainActivity against the phone returned by ShizukuStandIn.install
 * and check two things: the home screen's badges are filled from settings that phone reports, and
 * a tweak card passes the Shizuku checks before any shell work reaches the phone. The checks are
 * whether Shizuku has a binder, whether its package is installed and whether the permission is
 * granted. Each test installs a fresh phone before building the activity, so the activity talks to
 * that phone. The helpers badge, card, latestSheet, clickButton and waitUntil come from
 * TestSupport.
 */
package com.telnelor.official

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import rikka.shizuku.Shizuku

import shizuku.standin.ShizukuStandIn

/** Opening the app, and the Shizuku checks every shell job passes through. */
@RunWith(RobolectricTestRunner::class)
class FrameTest {
    /**
     * Read through a getter, so each use returns the application of the test now running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun openingTheAppReadsBadgesFromThePhoneAndFillsTheDeviceCard() {
        val phone = ShizukuStandIn.install()
        // Settings are put before the activity is built, so the first badge refresh already sees
        // them.
        phone.putSetting("global", "private_dns_mode", "hostname")
        phone.putSetting("global", "private_dns_specifier", "dns.example.org")
        phone.putSetting("global", "disable_window_blurs", "1")
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The badges fill off the main thread. Waiting until the DNS badge shows the specifier
        // gives the refresh time to finish before the other badges are checked.
        waitUntil { badge(a, R.id.tvStatusDns) == "dns.example.org" }
        assertEquals(app.getString(R.string.status_blurs_off), badge(a, R.id.tvStatusBlurs))
        assertEquals(app.getString(R.string.status_default), badge(a, R.id.tvStatusNetwork))
        // Two active tweaks are counted: private DNS and the disabled blurs set above. The network
        // badge stays at its default and adds nothing.
        assertEquals(app.getString(R.string.summary_active, 2), badge(a, R.id.tvActiveSummary))
        assertEquals(app.getString(R.string.toast_shizuku_ok), badge(a, R.id.tvShizukuStatus))
        assertEquals("35", badge(a, R.id.tvApiLevel))
        // Only the separator is checked, since used and total memory depend on the machine running
        // the test.
        assertTrue(badge(a, R.id.tvRamUsage).contains(" / "))
    }

    @Test
    fun withoutShizukuRunningATweakOffersTheDownloadOrOpensShizuku() {
        val phone = ShizukuStandIn.install()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Handing Shizuku a null binder leaves it with no service, so the next card tap takes the
        // not-running path.
        Shizuku.onBinderReceived(null, app.packageName)
        card(a, R.id.cardImproveNetwork)
        assertNotNull(viewWithText(latestSheet(), app.getString(R.string.dlg_shizuku_required)))
        clickButton(latestSheet()!!, app.getString(R.string.btn_download))
        // No network here: the download fails and the sheet comes back.
        waitUntil { viewWithText(latestSheet(), app.getString(R.string.dlg_shizuku_required_msg)) != null }
        // toast_dl_failed is formatted with an empty argument and trimmed, so only its fixed
        // prefix is compared, whatever error text follows it.
        assertTrue(lastToast()!!.startsWith(app.getString(R.string.toast_dl_failed, "").trim()))

        // Installed but not running: the sheet opens Shizuku instead.
        installApp(phone, SHIZUKU_PACKAGE, "Shizuku", game = false)
        card(a, R.id.cardImproveNetwork)
        clickButton(latestSheet()!!, app.getString(R.string.toast_open_shizuku))
        // The launch intent targets the Shizuku package, and the tweak never ran, so
        // tether_dun_required is still unset.
        assertEquals(SHIZUKU_PACKAGE, shadowOf(a).nextStartedActivity.component?.packageName)
        assertEquals(null, phone.setting("global", "tether_dun_required"))
    }

    @Test
    fun aTweakAsksForThePermissionAndRunsNothingUntilGranted() {
        // permitted = false starts without the Shizuku permission, so the badge reads offline even
        // though a phone is installed.
        val phone = ShizukuStandIn.install(permitted = false)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(app.getString(R.string.shizuku_offline), badge(a, R.id.tvShizukuStatus))
        card(a, R.id.cardImproveNetwork)
        // The first tap only requests the permission. The grant is toasted, yet the tweak's
        // setting stays unset.
        waitUntil { lastToast() == app.getString(R.string.toast_shizuku_granted) }
        assertEquals(null, phone.setting("global", "tether_dun_required"))
        // Granted: the next tap runs the tweak.
        card(a, R.id.cardImproveNetwork)
        // tether_dun_required set to 0 is the setting the network card's tweak writes.
        waitUntil { phone.setting("global", "tether_dun_required") == "0" }
    }
}
