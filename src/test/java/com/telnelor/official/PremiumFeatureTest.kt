/*
 * Robolectric tests for the premium gate and the account flows. A free user tapping a premium card
 * gets the offer instead of the command. The log-in form checks its input before any network call.
 * The status sheet needs a second click to turn premium off. The launch recheck keeps a stored
 * account when the account list can't be reached. Premium state lives in the Prefs.MAIN
 * preferences, so tests switch it by writing those keys directly.
 */
package com.telnelor.official

import android.content.Context
import android.view.View

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PremiumFeatureTest {

    @Test
    fun gateOffersPremiumToFreeUserAndRunsCardForPremiumUser() {
        val app = launchApp()
        val a = app.activity
        card(a, R.id.cardFstrim)
        clickButton(latestSheet()!!, a.getString(R.string.btn_get_premium))
        assertNotNull(fieldWithHint(a.getString(R.string.hint_username))) // the remove-ads sheet's log-in form
        // No fstrim command reached the phone while the user was free.
        assertFalse(app.phone.commands().any { "fstrim" in it })

        // A stored VALID account (as a log-in writes it) lets the same card run.
        a.getSharedPreferences(Prefs.MAIN, Context.MODE_PRIVATE).edit()
            .putString(Prefs.KEY_PREMIUM_USER, "tester").putString(Prefs.KEY_PREMIUM_HASH, "ab")
            .putBoolean(Prefs.KEY_ADS_REMOVED, true).commit()
        // The stored hash is not checked on this tap: any hash string lets the card run.
        card(a, R.id.cardFstrim)
        waitUntil { app.phone.commands().any { "sm fstrim" in it } }
    }

    @Test
    fun logInChecksInputAndEndsInNetworkErrorWhenListIsUnreachable() {
        val a = launchApp().activity
        // Clicks the remove-ads button and idles, as card does, for a view outside the cards.
        a.findViewById<View>(R.id.btnRemoveAds).performClick()
        idle()
        val login = a.getString(R.string.btn_login)
        val user = a.getString(R.string.hint_username)
        val pass = a.getString(R.string.hint_password)
        // Three bad inputs, each paired with its expected toast: an empty user, a name with a
        // space and a '!', and a three-character password.
        listOf(
            Triple("", "secret123", R.string.err_enter_user_pass),
            Triple("bad name!", "secret123", R.string.err_username_format),
            Triple("tester", "123", R.string.err_password_short),
        ).forEach { (u, p, err) ->
            fieldWithHint(user)!!.setText(u); fieldWithHint(pass)!!.setText(p)
            clickButton(latestSheet()!!, login)
            assertEquals(a.getString(err), lastToast())
        }
        // The username is still tester from the last case, so a long enough password passes the
        // checks and the call goes out.
        fieldWithHint(pass)!!.setText("secret123")
        clickButton(latestSheet()!!, login)
        // 20 s leaves time for the network attempt to fail before the error toast shows.
        waitUntil(20_000) { lastToast() == a.getString(R.string.err_network) }
        // A failed log-in leaves the user free.
        assertFalse(a.isPremium())
    }

    @Test
    fun statusSheetTurnsPremiumOffAfterConfirmation() {
        val a = launchApp(premium = true).activity
        a.findViewById<View>(R.id.btnRemoveAds).performClick()
        idle()
        clickButton(latestSheet()!!, a.getString(R.string.premium_turn_off))
        assertTrue(a.isPremium()) // nothing changes before the confirmation
        clickButton(latestSheet()!!, a.getString(R.string.premium_off_confirm))
        assertFalse(a.isPremium())
        assertEquals(a.getString(R.string.toast_premium_turned_off), lastToast())
    }

    @Test
    fun launchRecheckKeepsAccountWhenListIsUnreachable() {
        val a = launchApp(premium = true).activity
        // A premium user gets a job back. The !! fails the test if none was started.
        val job = a.recheckPremiumOnLaunch()!!
        waitUntil(20_000) { job.isCompleted }
        // An unreachable list keeps the account instead of dropping it.
        assertTrue(a.isPremium())
    }
}
