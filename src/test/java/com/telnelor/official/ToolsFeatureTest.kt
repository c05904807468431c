/*
 * Robolectric tests for the tool cards: the APK and XAPK installer, app freezing and its restore,
 * and the secure-window switch. Installer tests build ZIP archives in memory and write them to a
 * TemporaryFolder. They then hand the file's Uri to the activity's onDocumentPicked callback, the
 * way a picked document arrives. Results are read back from the phone's paths, settings, package
 * state and command log.
 */
package com.telnelor.official

import android.content.Context
import android.net.Uri
import android.view.View

import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ToolsFeatureTest {
    /**
     * A fresh folder for each test, deleted after it.
     */
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Each pair is an entry name and its bytes. use closes the ZipOutputStream, which writes the
     * archive's directory, before the bytes are read out.
     */
    private fun zip(vararg entries: Pair<String, ByteArray>): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { z -> entries.forEach { (n, b) -> z.putNextEntry(ZipEntry(n)); z.write(b); z.closeEntry() } }
    }.toByteArray()

    /**
     * A ZIP holding only a manifest text with package and split attributes, e.g. package
     * com.example.game, split base.
     */
    private fun apk(pkg: String, split: String) = zip("AndroidManifest.xml" to "<manifest package=\"$pkg\" split=\"$split\"/>".toByteArray())

    /** Opens the installer from its card and hands it [bytes] as the picked file. */
    private fun pick(app: TestApp, name: String, bytes: ByteArray) = latestSheet()!!.also {
        // Tapping the pick row sets onDocumentPicked, and the sheet fetched above is returned for
        // later checks.
        clickButton(it, app.activity.getString(R.string.apk_pick_title))
        val f = tmp.newFile(name).apply { writeBytes(bytes) }
        // The !! fails the test if the pick row registered no callback.
        app.activity.onDocumentPicked!!.invoke(Uri.fromFile(f))
    }

    @Test
    fun installsXapkWithObbInOneSession() {
        val app = launchApp()
        card(app.activity, R.id.cardApkInstall)
        val obb = ByteArray(5000) { it.toByte() }
        // A base and one config split for com.example.game, plus one OBB under Android/obb.
        val sheet = pick(app, "game.xapk", zip("base.apk" to apk("com.example.game", "base"),
            "config.arm64_v8a.apk" to apk("com.example.game", "config.arm64_v8a"),
            "Android/obb/com.example.game/main.1.com.example.game.obb" to obb))
        val install = app.activity.getString(R.string.apk_btn_install)
        // The install button enables once the archive has been read off the main thread.
        waitUntil { viewWithText(sheet, install)!!.isEnabled }
        clickButton(sheet, install)
        // The first click opens a confirmation sheet, and the same label on that newest sheet
        // confirms.
        clickButton(latestSheet()!!, install)
        // apk_obb_ok with 1: one OBB file was copied.
        waitUntil { lastToast() == app.activity.getString(R.string.apk_obb_ok, 1) }
        // Both splits land in the one app directory as two files, so they were installed in one
        // session.
        assertEquals(2, app.phone.path("/data/app/com.example.game").list()!!.size)
        assertTrue(obb.contentEquals(app.phone.path("/sdcard/Android/obb/com.example.game/main.1.com.example.game.obb").readBytes()))
    }

    @Test
    fun rejectsNonZipAndZipWithoutApk() {
        val app = launchApp()
        card(app.activity, R.id.cardApkInstall)
        // Plain text is not a ZIP; the next archive is a ZIP but holds only manifest.json, so it
        // has no APK.
        pick(app, "notes.apk", "just text".toByteArray())
        waitUntil { lastToast() == app.activity.getString(R.string.apk_err_zip) }
        pick(app, "empty.xapk", zip("manifest.json" to "{}".toByteArray()))
        waitUntil { lastToast() == app.activity.getString(R.string.apk_err_noapk) }
        // Neither pick sent a pm install command.
        assertFalse(app.phone.commands().any { it.startsWith("pm install") })
    }

    @Test
    fun freezesPickedAppsThenRestoresAll() {
        val app = launchApp(premium = true)
        val a = app.activity
        installApp(app.phone, "com.example.game", "Game", game = false)
        // Gallery is flagged as a system app, so it is listed under the system tab.
        installApp(app.phone, "com.android.gallery", "Gallery", game = false, system = true)
        card(a, R.id.cardFreezeApps)
        // The list fills after a load, so the test waits for the Game row.
        waitUntil { viewWithText(latestSheet(), "Game") != null }
        val sheet = latestSheet()!!
        clickButton(sheet, a.getString(R.string.btn_freeze))
        // Freezing with nothing selected only toasts.
        assertEquals(a.getString(R.string.txt_nothing_selected), lastToast())
        clickButton(sheet, "Game")
        clickButton(sheet, a.getString(R.string.tab_system))
        clickButton(sheet, "Gallery")
        // The button label carries the selection count, 2.
        clickButton(sheet, a.getString(R.string.btn_freeze_n, 2))
        // A system app is frozen only past the warning.
        clickButton(latestSheet()!!, a.getString(R.string.btn_freeze_anyway))
        waitUntil { badge(a, R.id.tvStatusFreeze) == a.resources.getQuantityString(R.plurals.status_frozen_apps, 2, 2) }
        // An empty string is the phone's state entry for a disabled package; null would mean no
        // entry.
        assertEquals("", app.phone.state("packages/com.android.gallery/disabled"))
        // A relaunch reads the frozen count back from prefs.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(a.resources.getQuantityString(R.plurals.status_frozen_apps, 2, 2), badge(again, R.id.tvStatusFreeze))
        // Restore-all is tapped on the first activity.
        a.findViewById<View>(R.id.btnResetFreeze).performClick()
        waitUntil { lastToast() == a.resources.getQuantityString(R.plurals.restored_apps, 2, 2) }
        // null: the disabled entry is gone after the restore.
        assertEquals(null, app.phone.state("packages/com.example.game/disabled"))
        assertEquals(a.getString(R.string.status_ready), badge(a, R.id.tvStatusFreeze))
    }

    @Test
    fun restoreAllKeepsUnsafeNamesFromTheShell() {
        val app = launchApp()
        val a = app.activity
        a.findViewById<View>(R.id.btnResetFreeze).performClick()
        // With no saved frozen apps, the restore only toasts.
        assertEquals(a.getString(R.string.toast_no_frozen), lastToast())
        val prefs = a.getSharedPreferences(Prefs.MAIN, Context.MODE_PRIVATE)
        // A saved name carrying a semicolon and a command.
        prefs.edit().putStringSet(Prefs.KEY_FROZEN_APPS, setOf("x;touch /sdcard/pwn")).commit()
        a.findViewById<View>(R.id.btnResetFreeze).performClick()
        // The name counts as one failure, no command containing it reached the phone, and the
        // saved set is still emptied.
        waitUntil { lastToast() == a.resources.getQuantityString(R.plurals.failed_apps, 1, 1) }
        assertFalse(app.phone.commands().any { "pwn" in it })
        assertTrue(prefs.getStringSet(Prefs.KEY_FROZEN_APPS, null)!!.isEmpty())
    }

    @Test
    fun flagSecureOnThenOff() {
        val app = launchApp()
        val a = app.activity
        card(a, R.id.cardFlagSecure)
        // The sheet opens only after the current state has been read, so the test waits for it.
        waitUntil { latestSheet()?.isShowing == true }
        // The !! asserts that the sheet shows the off status.
        viewWithText(latestSheet()!!, a.getString(R.string.fs_status_off))!!
        clickButton(latestSheet()!!, a.getString(R.string.fs_btn_on))
        waitUntil { lastToast() == a.getString(R.string.fs_toast_on) }
        // On writes 1 to disable_secure_windows in the secure table; off deletes it again.
        assertEquals("1", app.phone.setting("secure", "disable_secure_windows"))
        card(a, R.id.cardFlagSecure)
        waitUntil { viewWithText(latestSheet(), a.getString(R.string.fs_status_on)) != null }
        clickButton(latestSheet()!!, a.getString(R.string.fs_btn_off))
        waitUntil { lastToast() == a.getString(R.string.fs_toast_off) }
        assertEquals(null, app.phone.setting("secure", "disable_secure_windows"))
    }
}
