/*
 * Shows a sheet of private DNS-over-TLS providers plus a default option, and highlights the row
 * that matches the current DNS status. Choosing a row closes the sheet, writes the global private
 * DNS settings through runAdbCommand, and then calls fetchSystemStatuses to refresh the displayed
 * status.
 */
package com.telnelor.official

import android.widget.LinearLayout
import android.widget.TextView

/** Liste des DNS privés proposés (Private DNS / DoT, via ADB). */
fun MainActivity.showDnsDialog() {
    data class Dns(val name: String, val desc: String, val host: String)
    val options = listOf(
        Dns("Control D", getString(R.string.dns_blocks_ads), "p2.freedns.controld.com"),
        Dns("Cloudflare", getString(R.string.dns_fastest), "one.one.one.one"),
        Dns("Quad9", getString(R.string.dns_malicious), "dns.quad9.net"),
        Dns("NextDNS", getString(R.string.dns_personalized), "dns.nextdns.io"),
        Dns("Google", getString(R.string.dns_stable), "dns.google"),
        Dns("AdGuard", getString(R.string.dns_blocks_ads), "dns.adguard-dns.com"),
        Dns("CleanBrowsing", getString(R.string.dns_family_safe), "family-filter-dns.cleanbrowsing.org")
    )
    // The status label is passed through AppTranslator.toEnglish and matched by substring, so a
    // status containing "dns.google" selects the Google row.
    val activeKey = AppTranslator.toEnglish(findViewById<TextView>(R.id.tvStatusDns).text.toString())
    val context = this
    val container = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    // The builder is created before the rows because each row's click handler must dismiss it.
    val builder = Sheet(this).icon(R.drawable.ic_lock)
        .title(getString(R.string.dlg_private_dns))
        .message(getString(R.string.dlg_private_dns_msg))
    options.forEach { dns ->
        container.addView(
            optionRow(context, dns.name, dns.desc + "  ·  " + dns.host, selected = activeKey.contains(dns.host)) {
                builder.dismiss()
                // The commands are joined with &&, so the specifier is written only if switching
                // the mode to hostname succeeds.
                val cmd = "settings put global private_dns_mode hostname && settings put global private_dns_specifier ${dns.host}"
                runAdbCommand(this, cmd, getString(R.string.toast_dns_set, dns.name), true) { fetchSystemStatuses(this) }
            }
        )
    }
    container.addView(
        optionRow(context, getString(R.string.w_default), getString(R.string.dns_off_desc),
            selected = activeKey.contains(AppTranslator.english(context, R.string.w_default))) {
            builder.dismiss()
            runAdbCommand(this, "settings put global private_dns_mode default && settings delete global private_dns_specifier",
                getString(R.string.msg_dns_default), false) { fetchSystemStatuses(this) }
        }
    )
    builder.content(container).button(getString(R.string.btn_cancel), SheetStyle.TEXT).show()
}
