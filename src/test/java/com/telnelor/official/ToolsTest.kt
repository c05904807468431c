/*
 * Robolectric tests that drive the main screen's tool cards and start-up jobs the way a user taps
 * them. Each test starts with launchApp, which gives the activity, its controller and `t.phone`.
 * Setting up seeds `t.phone` with settings, packages or files and then taps cards and sheet
 * buttons. Because the work runs asynchronously, each test waits with waitUntil until a badge,
 * sheet text or toast shows the outcome, and only then reads the settings, state keys, command log
 * and files that `t.phone` kept. Relaunches built with Robolectric.buildActivity check what a
 * fresh activity reads back from prefs or caches.
 */
package com.telnelor.official

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.Settings

import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast

import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.Locale
import kotlin.random.Random

/**
 * The package that installApp adds as a game. Several tests build paths and state keys from it,
 * such as /sdcard/Android/data/$GAME and packages/$GAME/game_mode.
 */
private const val GAME = "com.example.game"

/** The tool cards and the app's start-up jobs, driven from the main screen. */
@RunWith(RobolectricTestRunner::class)
class ToolsTest {
    /**
     * This is a getter, so every use reads the application of the test that is running now.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Resolves a string resource with its format arguments, so asserts compare against the text
     * the UI shows.
     */
    private fun str(id: Int, vararg args: Any) = app.getString(id, *args)
    /**
     * Looks only inside the most recently shown sheet, not in the activity's own views.
     */
    private fun shows(text: String) = viewWithText(latestSheet(), text) != null

    /** Picks the example game from the picker the card [id] opens. */
    private fun pickGame(t: TestApp, id: Int) {
        // The game is installed before the card opens, so the picker has it to list; clicking then
        // matches its label "Example Game".
        installApp(t.phone, GAME, "Example Game")
        card(t.activity, id)
        clickButton(latestSheet()!!, "Example Game")
    }

    @Test
    fun aggressiveFixedPerformanceAppliesAndItsResetRestoresAdaptiveBattery() {
        val t = launchApp()
        // The test seeds "1" here so that the reset has an earlier value to put back, which is
        // checked further down.
        t.phone.putSetting("global", "adaptive_battery_management_enabled", "1")
        card(t.activity, R.id.cardFixedPerformance)
        clickButton(latestSheet()!!, str(R.string.fp_aggressive))
        waitUntil { badge(t.activity, R.id.tvStatusFixedPerf) == str(R.string.status_enabled_aggr) }
        assertEquals("true", t.phone.state("power_fixed-performance-mode-enabled"))
        assertEquals("0", t.phone.setting("global", "adaptive_battery_management_enabled"))
        assertEquals("disabled", t.phone.state("deviceidle"))
        // A second tap while aggressive mode is on shows a toast instead of applying the mode
        // again.
        card(t.activity, R.id.cardFixedPerformance)
        assertEquals(str(R.string.toast_already_aggr), lastToast())

        // The reset brings back the seeded adaptive battery value and turns deviceidle on again.
        card(t.activity, R.id.btnResetFixedPerf)
        waitUntil { badge(t.activity, R.id.tvStatusFixedPerf) == str(R.string.status_default) }
        assertEquals("false", t.phone.state("power_fixed-performance-mode-enabled"))
        assertEquals("1", t.phone.setting("global", "adaptive_battery_management_enabled"))
        assertEquals("enabled", t.phone.state("deviceidle"))
    }

    @Test
    fun privateDnsIsSetFromTheSheetAndReset() {
        val t = launchApp(premium = true)
        card(t.activity, R.id.cardCustomDns)
        clickButton(latestSheet()!!, "Cloudflare")
        // Choosing Cloudflare stores its hostname one.one.one.one, and the badge shows that
        // hostname.
        waitUntil { badge(t.activity, R.id.tvStatusDns) == "one.one.one.one" }
        assertEquals("hostname", t.phone.setting("global", "private_dns_mode"))
        assertTrue(ShadowToast.showedToast(str(R.string.toast_dns_set, "Cloudflare")))
        card(t.activity, R.id.btnResetDns)
        waitUntil { badge(t.activity, R.id.tvStatusDns) == str(R.string.w_default) }
        assertEquals("default", t.phone.setting("global", "private_dns_mode"))
        // The reset sets the mode back to "default" and deletes the specifier, so reading the
        // specifier gives null.
        assertNull(t.phone.setting("global", "private_dns_specifier"))
    }

    @Test
    fun gyroFixReportsTheRateBeforeAndAfter() {
        // The gyroscope is registered before launchApp, so the app's SensorManager already has one
        // when the card is tapped.
        val sm = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE)
        shadowOf(sm).addSensor(gyro)
        val t = launchApp()
        // The test seeds low power as "1" so the fix can be seen turning it off.
        t.phone.putSetting("global", "low_power", "1")
        // Waits until the app has registered a listener and sends `samples` zero-valued events. It
        // then moves the main looper clock on by one second. Sending 40 events and then 150 gives
        // a rate of 40 before the fix and 150 after it, which matches gyro_result_good(150, 40).
        fun measure(samples: Int) {
            waitUntil { shadowOf(sm).listeners.isNotEmpty() }
            repeat(samples) { shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyro).setValues(FloatArray(3)).build()) }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        card(t.activity, R.id.cardFixGyro)
        measure(40)
        measure(150)
        waitUntil { badge(t.activity, R.id.tvStatusGyro) == str(R.string.status_gyro, 150) }
        assertEquals("0", t.phone.setting("global", "low_power"))
        // The fix must have re-enabled the sensor service through this shell command.
        assertTrue("dumpsys sensorservice enable" in t.phone.commands())
        assertTrue(shows(str(R.string.gyro_result_good, 150, 40)))
    }

    @Test
    fun launchGameCompilesItThenStartsIt() {
        val t = launchApp()
        installApp(t.phone, GAME, "Example Game")
        card(t.activity, R.id.btnLaunchGame)
        clickButton(latestSheet()!!, "Example Game")
        clickButton(latestSheet()!!, str(R.string.btn_optimize_launch))
        // peekNextStartedActivity looks at the started intent without consuming it. The game
        // counts as started once an intent for its package appears.
        waitUntil { shadowOf(t.activity).peekNextStartedActivity()?.component?.packageName == GAME }
        // The optimise step must have compiled the game with the "speed" filter before starting
        // it.
        assertEquals("speed", t.phone.state("packages/$GAME/compiled"))
        assertTrue(ShadowToast.showedToast(str(R.string.toast_optimized, "Example Game")))
    }

    @Test
    fun nativeGameModeIsSetForThePickedGameAndReset() {
        val t = launchApp(premium = true)
        pickGame(t, R.id.cardGameMode)
        waitUntil { badge(t.activity, R.id.tvStatusGameMode) == str(R.string.status_active) }
        assertEquals("performance", t.phone.state("packages/$GAME/game_mode"))
        assertTrue(ShadowToast.showedToast(str(R.string.toast_gm_enabled, "Example Game")))
        card(t.activity, R.id.btnResetGameMode)
        waitUntil { badge(t.activity, R.id.tvStatusGameMode) == str(R.string.status_default) }
        assertEquals("standard", t.phone.state("packages/$GAME/game_mode"))
    }

    @Test
    fun shaderDriverChoiceMergesWithOtherOverridesAndItsResetRemovesOnlyOurs() {
        val t = launchApp(premium = true)
        // Overrides that existed before. The entry "bad pkg" contains a space and maps to "angle".
        // After the game gets ANGLE, the package list becomes "com.other.app,$GAME" and the values
        // stay "native,angle". So "bad pkg" and its value were dropped, and the game was appended
        // with "angle".
        t.phone.putSetting("global", "angle_gl_driver_selection_pkgs", "com.other.app,bad pkg")
        t.phone.putSetting("global", "angle_gl_driver_selection_values", "native,angle")
        pickGame(t, R.id.cardShaderOptimization)
        waitUntil { shows(str(R.string.shader_row_angle)) }
        clickButton(latestSheet()!!, str(R.string.shader_row_angle))
        // The sheet shows the current driver once the choice has been written.
        waitUntil { shows(str(R.string.shader_driver_current, str(R.string.shader_driver_angle))) }
        assertEquals(str(R.string.shader_status_active), badge(t.activity, R.id.tvStatusShader))
        assertEquals("com.other.app,$GAME", t.phone.setting("global", "angle_gl_driver_selection_pkgs"))
        assertEquals("native,angle", t.phone.setting("global", "angle_gl_driver_selection_values"))

        // A relaunch shows the tracked override from prefs.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(str(R.string.shader_status_active), badge(again, R.id.tvStatusShader))

        // The reset takes out only the game's pair: "com.other.app" keeps "native".
        card(t.activity, R.id.btnResetShader)
        waitUntil { badge(t.activity, R.id.tvStatusShader) == str(R.string.status_ready) }
        assertEquals("com.other.app", t.phone.setting("global", "angle_gl_driver_selection_pkgs"))
        assertEquals("native", t.phone.setting("global", "angle_gl_driver_selection_values"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun texturesShrinkWithBackupAndRestoreSkipsFilesTheGameRewrote() {
        val t = launchApp(premium = true)
        // Makes a 512×512 JPEG at quality 100. Each pixel is random from Random(index + seed) with
        // its alpha forced to 0xFF. The large file lets a 50% shrink clearly reduce its size, and
        // a different seed gives different bytes.
        val jpeg = { seed: Int ->
            val bmp = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888)
            bmp.setPixels(IntArray(512 * 512) { Random(it + seed).nextInt() or (0xFF shl 24) }, 0, 512, 0, 0, 512, 512)
            ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, 100, it) }.toByteArray()
        }
        // Both files start with the same bytes, jpeg(0). `t.phone.path` gives the host file for
        // the device path.
        val files = listOf("a", "b").map { name ->
            t.phone.path("/sdcard/Android/data/$GAME/files/$name.jpg").apply { parentFile!!.mkdirs(); writeBytes(jpeg(0)) }
        }
        val originals = files.map { it.readBytes() }
        pickGame(t, R.id.cardTextureCompression)
        waitUntil { shows(str(R.string.tex_mode_50)) }
        clickButton(latestSheet()!!, str(R.string.tex_mode_50))
        clickButton(latestSheet()!!, str(R.string.tex_btn_start))
        // The count of 2 means both files were shrunk.
        waitUntil { badge(t.activity, R.id.tvStatusTexture) == str(R.string.tex_status_done, 2) }
        files.forEachIndexed { i, f -> assertTrue(f.length() < originals[i].size) }

        // The game replaces one shrunk file with a newer version, which a second shrink backs up.
        val newer = jpeg(1).also { files[0].writeBytes(it) }
        // The other file becomes 1234 zero bytes. The second run counts only one file, the newer
        // JPEG.
        files[1].writeBytes(ByteArray(1234))
        // The game is already installed, so the card is reopened and the game clicked directly.
        // pickGame would install it a second time.
        card(t.activity, R.id.cardTextureCompression)
        clickButton(latestSheet()!!, "Example Game")
        waitUntil { shows(str(R.string.tex_btn_start)) }
        clickButton(latestSheet()!!, str(R.string.tex_btn_start))
        waitUntil { badge(t.activity, R.id.tvStatusTexture) == str(R.string.tex_status_done, 1) }
        card(t.activity, R.id.btnResetTexture)
        clickButton(latestSheet()!!, str(R.string.tex_btn_restore))
        waitUntil { badge(t.activity, R.id.tvStatusTexture) == str(R.string.status_ready) }
        // The restore puts back the backup from the second run, which holds the newer bytes. The
        // 1234-byte file is left alone because the game rewrote it after its backup was made, and
        // the stale toast is the last one shown.
        assertArrayEquals(newer, files[0].readBytes())
        assertEquals(1234L, files[1].length())
        assertTrue(ShadowToast.showedToast(str(R.string.tex_toast_restored)))
        assertEquals(str(R.string.tex_toast_restore_stale), lastToast())
    }

    @Test
    fun ramBoosterListsLaunchableAppsAtOrAboveTheFloorAndStopsThem() {
        val t = launchApp(premium = true)
        listOf("com.big.game", "com.mid.app", "com.small.app").forEach { installApp(t.phone, it, it, game = false) }
        // Meminfo lines as dumpsys prints them. com.big.game and its :remote process add up to
        // 310,240K, which is 302 MB after integer division by 1024. com.mid.app has exactly
        // 20,480K, or 20 MB, and is listed. com.small.app has 20,479K, one under that, and is not.
        // The remaining processes are not installed by this test.
        t.phone.setMeminfo("Total PSS by process:\n" +
            "    300,000K: com.big.game (pid 11 / activities)\n     10,240K: com.big.game:remote (pid 12)\n" +
            "     20,480K: com.mid.app (pid 13)\n     20,479K: com.small.app (pid 14)\n" +
            "    500,000K: com.android.systemui (pid 15)\n     90,000K: com.no.launcher (pid 16)\n\n" +
            "    900,000K: com.after.blank (pid 17)\n")
        card(t.activity, R.id.cardRamBooster)
        waitUntil { shows(str(R.string.btn_boost_n, 2)) }
        assertTrue(shows(str(R.string.ram_in_use, 302)))
        assertTrue(shows(str(R.string.ram_in_use, 20)))
        assertFalse(shows("com.small.app"))

        clickButton(latestSheet()!!, str(R.string.btn_boost_n, 2))
        // Both apps are stopped in a single command, in the order they were listed.
        waitUntil { t.phone.commands().contains("am force-stop com.big.game; am force-stop com.mid.app") }
        waitUntil { lastToast() == app.resources.getQuantityString(R.plurals.stopped_apps, 2, 2) }
        // The main looper is moved on two seconds before the badge is read for the stopped count.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(app.resources.getQuantityString(R.plurals.status_stopped_apps, 2, 2), badge(t.activity, R.id.tvStatusRamBooster))
    }

    @Test
    fun clearCachesTrimsEveryAppCacheAfterConfirming() {
        val t = launchApp(premium = true)
        val cached = t.phone.path("/sdcard/Android/data/$GAME/cache/blob").apply { parentFile!!.mkdirs(); writeText("x") }
        card(t.activity, R.id.cardClearCache)
        clickButton(latestSheet()!!, str(R.string.btn_clear_caches))
        // The badge reads already-clean once the caches have been cleared.
        waitUntil { badge(t.activity, R.id.tvStatusCache) == str(R.string.status_already_clean) }
        assertFalse(cached.exists())
        assertEquals(str(R.string.toast_cache_clean), lastToast())
    }

    @Test
    fun aPickedShellScriptRunsWithItsLineEndingsNormalised() {
        val t = launchApp(premium = true)
        // The script lives in the activity's cache dir. Each run writes new text to it before
        // picking it.
        val script = File(t.activity.cacheDir, "probe.sh")
        fun run(text: String) {
            script.writeText(text)
            card(t.activity, R.id.cardShellExecute)
            val sheet = latestSheet()!!
            clickButton(sheet, str(R.string.shell_pick_title))
            // The test calls onDocumentPicked itself with the script's file URI instead of opening
            // a document picker.
            t.activity.onDocumentPicked?.invoke(Uri.fromFile(script))
            // Execute stays disabled until the picked file has been read, so the test waits for
            // it.
            waitUntil { viewWithText(sheet, str(R.string.shell_btn_execute))!!.isEnabled }
            clickButton(sheet, str(R.string.shell_btn_execute))
            // A confirmation sheet comes up before the script runs.
            clickButton(latestSheet()!!, str(R.string.shell_btn_run_anyway))
        }
        // The lines end in CRLF. The setting must read "7", so the "\r" must not have reached the
        // command.
        run("echo hello\r\nsettings put global shell_probe 7\r\n")
        // The badge shows the exit code of the last run, 0 here.
        waitUntil(20_000) { badge(t.activity, R.id.tvStatusShell) == str(R.string.status_shell_last, 0) }
        assertEquals("7", t.phone.setting("global", "shell_probe"))
        assertTrue(shows(str(R.string.shell_done_ok, 0)))
        // The run must leave no telnelor_exec_ temporary files in /data/local/tmp.
        assertFalse(t.phone.path("/data/local/tmp").list()!!.any { it.startsWith("telnelor_exec_") })

        // Stop lets no further line run. The waited-on sleep has the lower pid, so a stop that
        // ended it before the script's shell would leave the shell time to go on.
        run("sleep 40 & p=\$!; sleep 41 & wait \$p; settings put global after_stop ran\n")
        // A .pid file showing up means the script has started.
        waitUntil { t.phone.path("/data/local/tmp").list()!!.any { it.endsWith(".pid") } }
        // Gives both background sleeps time to start before Stop is pressed.
        Thread.sleep(300)
        clickButton(latestSheet()!!, str(R.string.shell_btn_stop))
        waitUntil(20_000) { badge(t.activity, R.id.tvStatusShell) == str(R.string.status_shell_stopped) }
        // Leaves time for any line that ran on after the stop, so the null check below would catch
        // it.
        Thread.sleep(300)
        assertNull(t.phone.setting("global", "after_stop"))
    }

    @Test
    fun anApkWaitingForTheAllowInstallsPermissionIsInstalledOnReturn() {
        val t = launchApp()
        val pm = shadowOf(t.activity.packageManager)
        // Without permission to request installs, installApk shows a sheet that points to the
        // settings screen.
        pm.setCanRequestPackageInstalls(false)
        val apk = File(t.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk").apply { writeText("apk") }
        t.activity.installApk(apk)
        clickButton(latestSheet()!!, str(R.string.btn_open_settings))
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(t.activity).nextStartedActivity.action)

        pm.setCanRequestPackageInstalls(true)
        // The pause and resume after permission is granted let the pending APK continue. It is
        // opened as an ACTION_VIEW intent with the APK MIME type, and the activity finishes.
        t.controller.pause().resume()
        val install = shadowOf(t.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(t.activity.isFinishing)
    }

    @Test
    fun theUiIsTranslatedOnceWithTokensKeptAndTheCacheFollowsItsSignature() {
        // Locale.setDefault affects the whole JVM, so the finally block restores the saved locale
        // and re-runs init.
        val locale = Locale.getDefault()
        Locale.setDefault(Locale.FRENCH)
        try {
            val t = launchApp()
            // With no cache on disk, the app asks for language setup first.
            assertTrue(shows(str(R.string.lang_setup_title)))
            // Each translated line waits for a main-looper turn, so the looper is turned without pauses.
            val end = System.currentTimeMillis() + 60_000
            while (badge(t.activity, R.id.tvStatusOptimize) != "[fr] Ready" && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(1)
            }
            assertEquals("[fr] Ready", badge(t.activity, R.id.tvStatusOptimize))
            // Format arguments are filled in after translation, and "[fr] " is the mark the
            // translator puts in front.
            assertEquals("[fr] 5 MB freed", t.activity.getString(R.string.status_freed_mb, 5))
            assertEquals("[fr] Translating… 7%", t.activity.getString(R.string.lang_phase_translate, 7))

            // A relaunch reads the cache and asks for no second setup.
            val count = dialogCount()
            // The relaunch must show the translated badge without showing another dialog.
            val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            assertEquals("[fr] Ready", badge(again, R.id.tvStatusOptimize))
            assertEquals(count, dialogCount())

            // A cache whose signature no longer matches the English strings is ignored.
            val cache = File(app.filesDir, "i18n_fr.json")
            // Replaces the signature with "0" so it cannot match the English strings.
            cache.writeText(JSONObject(cache.readText()).put("sig", "0").toString())
            // Running init for English and then for French makes the French cache be read again.
            Locale.setDefault(Locale.ENGLISH); AppTranslator.init(app)
            Locale.setDefault(Locale.FRENCH); AppTranslator.init(app)
            assertFalse(AppTranslator.isActive())
            assertTrue(AppTranslator.needsSetup(app))
        } finally {
            Locale.setDefault(locale)
            AppTranslator.init(app)
        }
    }

    /**
     * Counts every dialog shown so far in the test. An unchanged count therefore means the
     * relaunch showed none.
     */
    private fun dialogCount() = ShadowDialog.getShownDialogs().size
}
