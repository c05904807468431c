/*
 * Gates premium-only actions and runs the premium account flow: log-in against the cloud user
 * list, the buy instructions, the management sheet and a recheck when the app starts. A successful
 * log-in writes the user, the password hash, the ads-removed flag and a last-verified time into
 * the app prefs. isPremium reads three of those values back, and clearPremium removes the account
 * keys and sets ads-removed to false. logIn and recheckPremiumOnLaunch call PremiumRepository on
 * the IO dispatcher and apply its answer on the main thread. The small view builders at the end
 * assemble the content of these sheets.
 */
package com.telnelor.official

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup

import es.dmoral.toasty.Toasty

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Where premium is bought. Placeholders: the real seller details are not part of this source.
private const val TELEGRAM_URL = "https://t.me/example_placeholder"
private const val USDT_ADDRESS = "TRC20_ADDRESS_PLACEHOLDER"
private const val USDT_EMAIL = "premium@example.com"

/** The app's prefs file, where the premium account is stored. */
private fun MainActivity.premiumPrefs() = getSharedPreferences(Prefs.MAIN, Context.MODE_PRIVATE)

/** This device's id, as the cloud user list names it. */
private fun MainActivity.deviceId(): String =
    Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: ""

/** Forgets the stored account and brings the ads back. */
private fun MainActivity.clearPremium() {
    // All removals and the ads flag go into one editor, so apply writes them together; after this,
    // isPremium fails on the missing user alone.
    premiumPrefs().edit()
        .remove(Prefs.KEY_PREMIUM_USER)
        .remove(Prefs.KEY_PREMIUM_HASH)
        .remove(Prefs.KEY_PREMIUM_LAST_VERIFIED)
        .putBoolean(Prefs.KEY_ADS_REMOVED, false)
        .apply()
}

/** Copies [text] to the clipboard and confirms with the toast [toastRes]. */
private fun MainActivity.copyText(text: String, toastRes: Int) {
    val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // The toast's string is also used as the clip's label.
    cm.setPrimaryClip(ClipData.newPlainText(getString(toastRes), text))
    Toasty.success(this, getString(toastRes), Toast.LENGTH_SHORT, true).show()
}

/** True only for an account stored after the cloud list answered VALID for it on this device. */
fun MainActivity.isPremium(): Boolean {
    // All three values must be present; an empty string counts the same as a missing key. The
    // stored hash is only checked for presence here, never compared with anything.
    val p = premiumPrefs()
    return !p.getString(Prefs.KEY_PREMIUM_USER, null).isNullOrEmpty() &&
        !p.getString(Prefs.KEY_PREMIUM_HASH, null).isNullOrEmpty() &&
        p.getBoolean(Prefs.KEY_ADS_REMOVED, false)
}

/** Runs [block] for a premium user; anyone else gets a sheet that leads to the remove-ads offer. */
fun MainActivity.handlePremiumFeature(block: () -> Unit) {
    if (isPremium()) {
        // Premium users skip the sheet entirely, and block runs at once on the caller's thread.
        block()
        return
    }
    // The not-now button only closes the sheet; the other button opens showRemoveAdsDialog, so the
    // user lands on the log-in and buy tabs.
    Sheet(this).icon(R.drawable.ic_crown)
        .title(getString(R.string.dlg_premium_feature))
        .message(getString(R.string.dlg_premium_feature_msg))
        .button(getString(R.string.btn_not_now), SheetStyle.TEXT)
        .button(getString(R.string.btn_get_premium)) { showRemoveAdsDialog() }
        .show()
}

/** The remove-ads sheet: a log-in tab for a bought account and a buy tab. */
fun MainActivity.showRemoveAdsDialog() {
    val sheet = Sheet(this)
    // The toggle group and both tabs are built first; the tabs are then added with zero width and
    // weight 1, so they split the row evenly.
    val tabs = PremiumModeTabs(
        MaterialButtonToggleGroup(this).apply {
            // Single selection plus required selection means exactly one tab is checked at any
            // time, so the listener below always has one mode to show.
            isSingleSelection = true
            isSelectionRequired = true
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        },
        premiumTab(getString(R.string.premium_account)),
        premiumTab(getString(R.string.btn_get_premium)),
    )
    tabs.toggle.addView(tabs.loginTab, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
    tabs.toggle.addView(tabs.buyTab, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))

    val user = EditText(this).apply { hint = getString(R.string.hint_username); isSingleLine = true }
    val pass = EditText(this).apply {
        hint = getString(R.string.hint_password)
        // The password variation masks what is typed.
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
    }
    // The id is read once for the copy row; logIn reads it again, and both reads return the same
    // value on one device.
    val id = deviceId()
    val loginBox = column(
        infoCard(this, getString(R.string.txt_login_hint)), user, pass,
        note(getString(R.string.txt_password_note)),
        optionRow(this, getString(R.string.hint_device_id), id) { copyText(id, R.string.toast_device_id_copied) },
    )
    // The buy box starts hidden; the tab listener shows it when the buy tab is checked.
    val buyBox = buyContent().apply { visibility = View.GONE }

    // dismiss = false keeps the sheet open while logIn runs, because logIn closes it itself and
    // only on a VALID answer.
    sheet.icon(R.drawable.ic_crown)
        .title(getString(R.string.premium_sheet_title))
        .message(getString(R.string.premium_sheet_msg))
        .content(tabs.toggle).content(loginBox).content(buyBox)
        .button(getString(R.string.btn_close), SheetStyle.TEXT)
        .button(getString(R.string.btn_login), dismiss = false) { logIn(sheet, user.text.toString(), pass.text.toString()) }
    // This is the log-in button because it was the last button added; logIn finds it by the same
    // position.
    val loginButton = sheet.buttonViews.last()
    // The group reports both the tab that was unchecked and the one that was checked; only the
    // checked event changes the views.
    tabs.toggle.addOnButtonCheckedListener { _, checkedId, checked ->
        if (!checked) return@addOnButtonCheckedListener
        val login = checkedId == tabs.loginTab.id
        loginBox.visibility = if (login) View.VISIBLE else View.GONE
        buyBox.visibility = if (login) View.GONE else View.VISIBLE
        // The log-in button follows the login box, so it is hidden while the buy tab is shown.
        loginButton.visibility = loginBox.visibility
    }
    // Checking the tab after the listener is attached runs the listener once, which sets the
    // starting visibilities before the sheet appears.
    tabs.toggle.check(tabs.loginTab.id)
    sheet.show()
}

/** Checks the typed account against the cloud list and stores it when the list accepts it. */
private fun MainActivity.logIn(sheet: Sheet, rawUser: String, pass: String) {
    // Only the user name is trimmed; the password is checked and hashed exactly as typed, spaces
    // included.
    val user = rawUser.trim()
    // The first failing check wins. Example: "  ab " trims to "ab", passes the empty check, then
    // fails the 3 to 32 character pattern before the password length is looked at.
    val error = when {
        user.isEmpty() || pass.isEmpty() -> R.string.err_enter_user_pass
        !user.matches(Regex("^[A-Za-z0-9._-]{3,32}$")) -> R.string.err_username_format
        pass.length < 6 -> R.string.err_password_short
        else -> null
    }
    if (error != null) {
        Toasty.error(this, getString(error), Toast.LENGTH_SHORT, true).show()
        return
    }
    // The button is disabled for the duration of the check, so a second tap can't start a parallel
    // one.
    val button = sheet.buttonViews.last()
    button.isEnabled = false
    button.text = getString(R.string.txt_verifying)
    val id = deviceId()
    // The job runs in the activity's lifecycleScope, so it is cancelled if the activity is
    // destroyed before the answer arrives.
    lifecycleScope.launch(Dispatchers.IO) {
        // PBKDF2 with 100k rounds takes a moment, so the hash is made here, off the main thread.
        val hash = PremiumRepository.hashPassword(user, pass)
        val status = PremiumRepository.checkStatus(user, hash, id)
        withContext(Dispatchers.Main) {
            // The button is restored before branching, so it is usable again after INVALID or
            // UNREACHABLE.
            button.isEnabled = true
            button.text = getString(R.string.btn_login)
            when (status) {
                PremiumStatus.VALID -> {
                    // The hash is stored, never the password; recheckPremiumOnLaunch later sends
                    // this stored hash back to checkStatus.
                    premiumPrefs().edit()
                        .putString(Prefs.KEY_PREMIUM_USER, user)
                        .putString(Prefs.KEY_PREMIUM_HASH, hash)
                        .putBoolean(Prefs.KEY_ADS_REMOVED, true)
                        .putLong(Prefs.KEY_PREMIUM_LAST_VERIFIED, System.currentTimeMillis())
                        .apply()
                    // The sheet closes only on success; on the error branches it stays open with
                    // the typed values.
                    sheet.dismiss()
                    Toasty.success(this@logIn, getString(R.string.toast_premium_activated), Toast.LENGTH_SHORT, true).show()
                }
                PremiumStatus.INVALID ->
                    Toasty.error(this@logIn, getString(R.string.err_invalid_login), Toast.LENGTH_SHORT, true).show()
                PremiumStatus.UNREACHABLE ->
                    Toasty.error(this@logIn, getString(R.string.err_network), Toast.LENGTH_SHORT, true).show()
            }
        }
    }
}

/** The buy tab: benefits, Telegram and USDT; or the closed notice while sales are closed. */
private fun MainActivity.buyContent(): LinearLayout {
    // While sales are closed the tab shows only the closed notice, with no purchase rows at all.
    if (!premiumSalesOpen()) {
        return column(heading(getString(R.string.premium_closed_title)), infoCard(this, premiumSalesMessage()))
    }
    // The USDT block is built hidden, and only its option row below toggles it.
    val usdt = column(
        heading(getString(R.string.txt_usdt_title)),
        note(getString(R.string.txt_usdt_message)),
        ImageView(this).apply {
            setImageResource(R.drawable.usdt_trc20_qr)
            // A fixed 160 dp square; column keeps these params instead of giving the image full
            // width.
            layoutParams = LinearLayout.LayoutParams(dp(this@buyContent, 160), dp(this@buyContent, 160))
        },
        note(getString(R.string.txt_usdt_address_label)), heading(USDT_ADDRESS).apply { setTextIsSelectable(true) },
        actionButton(getString(R.string.btn_copy_usdt_address)) { copyText(USDT_ADDRESS, R.string.toast_usdt_address_copied) },
        note(getString(R.string.txt_usdt_email_label)), heading(USDT_EMAIL).apply { setTextIsSelectable(true) },
        note(getString(R.string.txt_usdt_email_note)),
        actionButton(getString(R.string.btn_copy_details)) { copyText(USDT_EMAIL, R.string.toast_email_copied) },
        infoCard(this, getString(R.string.txt_usdt_warning), Color.parseColor("#E53935")),
    ).apply { visibility = View.GONE }
    return column(
        infoCard(this, getString(R.string.premium_benefits)),
        note(getString(R.string.txt_buy_hint)),
        optionRow(this, getString(R.string.btn_buy_telegram)) {
            // With no app that can open the link, startActivity throws ActivityNotFoundException,
            // which is turned into an error toast.
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(TELEGRAM_URL)))
            } catch (e: ActivityNotFoundException) {
                Toasty.error(this, getString(R.string.toast_cannot_open_link), Toast.LENGTH_SHORT, true).show()
            }
        },
        optionRow(this, getString(R.string.btn_buy_usdt)) {
            // Each tap flips the block between shown and hidden.
            usdt.visibility = if (usdt.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        },
        usdt,
    )
}

/** The premium user's sheet: account, benefits, and turning premium off after a confirmation. */
fun MainActivity.showPremiumStatusSheet() {
    // orEmpty turns a missing value into an empty account name, so the row and the copy action
    // still work.
    val user = premiumPrefs().getString(Prefs.KEY_PREMIUM_USER, "").orEmpty()
    val sheet = Sheet(this)
    sheet.icon(R.drawable.ic_crown)
        .title(getString(R.string.premium_manage))
        .message(getString(R.string.toast_you_premium))
        .content(optionRow(this, getString(R.string.premium_account), user) { copyText(user, R.string.toast_account_copied) })
        .content(infoCard(this, getString(R.string.premium_active_benefits)))
        .content(optionRow(this, getString(R.string.premium_turn_off), getString(R.string.premium_turn_off_desc)) {
            // The status sheet closes first, so the confirmation replaces it instead of stacking
            // on it.
            sheet.dismiss()
            Sheet(this).icon(R.drawable.ic_warning, Color.parseColor("#E53935"))
                .title(getString(R.string.premium_off_title))
                .message(getString(R.string.premium_off_msg))
                .button(getString(R.string.btn_cancel), SheetStyle.TONAL)
                .button(getString(R.string.premium_off_confirm), SheetStyle.DANGER) {
                    // Only the danger button clears the account; cancel just closes the
                    // confirmation.
                    clearPremium()
                    Toasty.info(this, getString(R.string.toast_premium_turned_off), Toast.LENGTH_SHORT, true).show()
                }.show()
        })
        .button(getString(R.string.btn_close), SheetStyle.TEXT)
        .show()
}

/**
 * Checks a stored account against the cloud list again, in the background: INVALID clears it,
 * UNREACHABLE keeps it, VALID refreshes its last-verified time. Returns the check's job, or null
 * when no account is stored.
 */
fun MainActivity.recheckPremiumOnLaunch(): Job? {
    val user = premiumPrefs().getString(Prefs.KEY_PREMIUM_USER, "").orEmpty()
    val hash = premiumPrefs().getString(Prefs.KEY_PREMIUM_HASH, "").orEmpty()
    // If either value is missing there is nothing to recheck, so null is returned and no coroutine
    // starts.
    if (user.isEmpty() || hash.isEmpty()) return null
    val id = deviceId()
    return lifecycleScope.launch(Dispatchers.IO) {
        // The stored hash is sent as it is; no password is needed for a recheck.
        val status = PremiumRepository.checkStatus(user, hash, id)
        withContext(Dispatchers.Main) {
            when (status) {
                // VALID leaves the account as stored and only moves the last-verified time
                // forward.
                PremiumStatus.VALID ->
                    premiumPrefs().edit().putLong(Prefs.KEY_PREMIUM_LAST_VERIFIED, System.currentTimeMillis()).apply()
                PremiumStatus.INVALID -> {
                    // INVALID clears the account, so isPremium is false from here on and ads
                    // return.
                    clearPremium()
                    Toasty.warning(this@recheckPremiumOnLaunch, getString(R.string.toast_premium_inactive), Toast.LENGTH_SHORT, true).show()
                }
                PremiumStatus.UNREACHABLE -> Unit // offline: the account stays until the list answers
            }
        }
    }
}

/** A checkable tab for the mode toggle group. */
private fun MainActivity.premiumTab(label: String) =
    MaterialButton(this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
        // A generated id lets the toggle listener tell the two tabs apart by checkedId.
        id = View.generateViewId()
        text = label
        isAllCaps = false
    }

/** A button inside the sheet's content. */
private fun MainActivity.actionButton(label: String, onClick: () -> Unit) =
    MaterialButton(this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
        text = label
        isAllCaps = false
        setOnClickListener { onClick() }
    }

/** A bold line of text. */
private fun MainActivity.heading(text: String) = TextView(this).apply {
    this.text = text
    textSize = 15f
    setTypeface(typeface, Typeface.BOLD)
    setTextColor(Ui.onSurface(this@heading))
    setPadding(0, dp(this@heading, 8), 0, 0)
}

/** A secondary line of text. */
private fun MainActivity.note(text: String) = TextView(this).apply {
    this.text = text
    textSize = 13f
    setTextColor(Ui.onSurfaceVariant(this@note))
    setPadding(0, dp(this@note, 8), 0, 0)
}

/** A vertical stack of [views]. */
private fun MainActivity.column(vararg views: View) = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
    // A child that already has layout params, such as the QR image, keeps them; every other child
    // gets full width and wrapped height.
    views.forEach { v -> addView(v, v.layoutParams ?: LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)) }
}
