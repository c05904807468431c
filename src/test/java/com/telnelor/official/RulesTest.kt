/*
 * Robolectric tests for the rules behind the reset and picker buttons. They cover how a setting
 * reset chooses between a saved snapshot, deleting the setting and a fallback, and which package
 * names the game-mode reset passes to the shell. They also cover which picked script files the
 * shell tool accepts and how a premium password is hashed. Each rule is reached through the button
 * that uses it. Preferences under TelnelorPrefs are seeded first, and the phone's settings and
 * command log are read afterwards.
 */
package com.telnelor.official

import android.content.Context
import android.net.Uri

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

import java.io.File

import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/** The rules the jobs rest on, reached through the buttons that use them. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Getters, so each use reads the application and preferences of the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("TelnelorPrefs", Context.MODE_PRIVATE)
    private fun str(id: Int) = app.getString(id)

    @Test
    fun settingResetsPutBackSnapshotsDeleteNullsAndElseUseTheFallback() {
        val t = launchApp()
        // Snapshots: 3 is put back, the text null deletes, a value carrying a semicolon and a
        // command is not a number, and 0.75 is put back.
        prefs.edit().putString("PrevSetting_pointer_speed", "3").putString("PrevSetting_long_press_timeout", "null")
            .putString("PrevSetting_window_animation_scale", "2; settings put global hacked 1")
            .putString("PrevSetting_transition_animation_scale", "0.75").commit()
        t.phone.putSetting("system", "pointer_speed", "7")
        t.phone.putSetting("secure", "long_press_timeout", "250")
        val anim = listOf("window_animation_scale", "transition_animation_scale", "animator_duration_scale")
        // All three animation scales start at 0.5, so any change is visible.
        anim.forEach { t.phone.putSetting("global", it, "0.5") }

        card(t.activity, R.id.btnResetTouch)
        waitUntil { lastToast() == str(R.string.msg_touch_reset) }
        assertEquals("3", t.phone.setting("system", "pointer_speed"))
        // The snapshot text null removes long_press_timeout instead of writing it.
        assertNull(t.phone.setting("secure", "long_press_timeout"))

        // A snapshot that is not a number is never put back: the fallback is used instead.
        card(t.activity, R.id.btnResetAnimations)
        waitUntil { lastToast() == str(R.string.msg_anim_reset) }
        // Window has a non-number snapshot, so it falls back to 1. Transition takes its snapshot,
        // 0.75. Animator has no snapshot, so it falls back to 1.
        assertEquals(listOf("1", "0.75", "1"), anim.map { t.phone.setting("global", it) })
        // The text after the semicolon never ran as a command.
        assertNull(t.phone.setting("global", "hacked"))

        // The snapshots went with the first reset: now pointer_speed (no fallback) is deleted.
        card(t.activity, R.id.btnResetTouch)
        // long_press_timeout falls back to 400. pointer_speed has no fallback, so it is deleted.
        waitUntil { t.phone.setting("secure", "long_press_timeout") == "400" }
        assertNull(t.phone.setting("system", "pointer_speed"))
        assertNull(prefs.getString("PrevSetting_pointer_speed", null))
    }

    @Test
    fun gameModeResetCoversSavedAndLastPackagesWithSafeNamesOnly() {
        val t = launchApp()
        listOf("com.a.game", "com.b.game").forEach { installApp(t.phone, it, it) }
        // One installed saved name, one carrying a semicolon and a command, and one empty string,
        // plus com.b.game as the last used package.
        prefs.edit().putStringSet("GameModePkgs", setOf("com.a.game", "x; settings put global hacked 1", ""))
            .putString("LastGameMode", "com.b.game").commit()
        card(t.activity, R.id.btnResetGameMode)
        waitUntil { lastToast() == str(R.string.msg_gm_reset) }
        // single: every package goes into one command line.
        val cmd = t.phone.commands().single { it.startsWith("cmd game mode standard") }
        // Split on "; ", the line holds one standard-mode command per accepted name plus a
        // trailing true. The two other saved names are absent.
        assertEquals(setOf("cmd game mode standard com.a.game", "cmd game mode standard com.b.game", "true"), cmd.split("; ").toSet())
        assertNull(t.phone.setting("global", "hacked"))

        card(t.activity, R.id.btnResetGameMode)
        // The first reset cleared the saved names, so the second tap only toasts.
        assertEquals(str(R.string.toast_no_gm), lastToast())
        // Still one command, so the second tap sent nothing to the shell.
        assertEquals(1, t.phone.commands().count { it.startsWith("cmd game") })
    }

    @Test
    fun pickedScriptsMustBeReadableTextOfAtMostOneMebibyte() {
        val t = launchApp(premium = true)
        card(t.activity, R.id.cardShellExecute)
        val sheet = latestSheet()!!
        clickButton(sheet, str(R.string.shell_pick_title))
        fun pick(name: String, bytes: ByteArray?) {
            // Writes the file only when bytes are given. With null the file never exists, which
            // produces the read error.
            val f = File(t.activity.cacheDir, name).apply { bytes?.let { writeBytes(it) } }
            t.activity.onDocumentPicked?.invoke(Uri.fromFile(f))
        }
        // Cases: the given header bytes, one byte over 1 MiB (1,048,577), only a byte-order mark
        // and whitespace, and a missing file.
        for ((bytes, err) in listOf(
            byteArrayOf(0x7f, 0x45, 0x4c, 0x46, 0) to R.string.shell_err_binary,
            ByteArray(1_048_577) { 'a'.code.toByte() } to R.string.shell_err_large,
            "\uFEFF \r\n\n".toByteArray() to R.string.shell_err_empty,
            null to R.string.shell_err_read,
        )) {
            pick("s$err.sh", bytes)
            waitUntil { lastToast() == str(err) }
        }
        val execute = viewWithText(sheet, str(R.string.shell_btn_execute))!!
        // After only rejected picks, the execute button stays disabled.
        assertFalse(execute.isEnabled)
        // Exactly 1,048,576 bytes is accepted, so the size limit is inclusive.
        pick("max.sh", ByteArray(1_048_576) { 'a'.code.toByte() })
        waitUntil { execute.isEnabled }
    }

    @Test
    fun passwordHashIsPbkdf2OfTheTrimmedLowercasedUserSalt() {
        // The salt is "telnelor:" plus the trimmed, lowercased user, so "  TeSter " becomes
        // "telnelor:tester". The key uses 100,000 iterations, is 256 bits long and is hex encoded.
        val spec = PBEKeySpec("pässwort 1".toCharArray(), "telnelor:tester".toByteArray(), 100_000, 256)
        val expected = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
            .joinToString("") { "%02x".format(it) }
        assertEquals(expected, PremiumRepository.hashPassword("  TeSter ", "pässwort 1"))
        // Changing only the password changes the hash.
        assertTrue(expected != PremiumRepository.hashPassword("tester", "pässwort 2"))
    }
}
