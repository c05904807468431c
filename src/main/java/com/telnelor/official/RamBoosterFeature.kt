package com.telnelor.official

import android.content.Intent
import android.provider.Settings
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import es.dmoral.toasty.Toasty
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ───────────────── RAM Booster ─────────────────
// Scans for memory-hungry apps and force-stops them via
// Shizuku. Apps you choose are force-stopped for real — the
// freed RAM is whatever Android reclaims afterwards.

/** Force-stops the given packages via Shizuku, then reports how much RAM was freed. */
fun MainActivity.boostApps(pkgs: List<String>) {
    if (pkgs.isEmpty()) return
    // Only names made of letters, digits, dots and underscores are kept, because each is spliced
    // unquoted into a shell command; other names are dropped without notice.
    val safe = pkgs.filter { it.matches(Regex("^[A-Za-z0-9._]+$")) }
    if (safe.isEmpty()) return

    val beforeMb = availRamMb(this)
    // All stops run as one shell line, e.g. "am force-stop a.b; am force-stop c.d", so a failing
    // stop does not halt the rest.
    val cmd = safe.joinToString("; ") { "am force-stop $it" }
    val successMsg = resources.getQuantityString(R.plurals.stopped_apps, safe.size, safe.size)
    runAdbCommand(this, cmd, successMsg, true) {
        lifecycleScope.launch {
            delay(1500) // give the system a beat to reclaim
            // Available RAM can drop during the delay, so a negative delta is clamped to 0, which
            // shows the stopped-apps count instead.
            val freed = (availRamMb(this@boostApps) - beforeMb).coerceAtLeast(0L)
            val statusLabel = findViewById<TextView>(R.id.tvStatusRamBooster)
            statusLabel.text = if (freed > 0) {
                getString(R.string.status_freed_mb, freed)
            } else {
                resources.getQuantityString(R.plurals.status_stopped_apps, safe.size, safe.size)
            }
            updateDeviceInfo(this@boostApps)
        }
    }
}

/**
 * Presents scanned apps as tappable rows. Each row shows how much
 * memory the app is using; tapping toggles its selection.
 * Nothing is stopped until the user presses "Boost".
 */
fun MainActivity.presentRamList(apps: List<MemApp>) {
    // Every scanned app starts selected.
    val selected = apps.map { it.pkg }.toMutableSet()
    val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    val summary = infoCard(this, "")

    val sheet = Sheet(this)

    fun refresh() {
        list.removeAllViews()
        apps.forEach { app ->
            val on = app.pkg in selected
            list.addView(
                optionRow(
                    ctx = this,
                    title = app.label,
                    desc = getString(R.string.ram_in_use, app.mb),
                    icon = app.icon?.constantState?.newDrawable()?.mutate() ?: app.icon,
                    centered = false,
                    selected = on,
                    onTap = {
                        if (!selected.remove(app.pkg)) selected.add(app.pkg)
                        refresh()                                          // re-build rows for (de)selection
                        updateRamSummary(apps, summary, selected, this, sheet) // update summary + button, keep sheet open
                    }
                )
            )
        }
        fontify(this, list)
    }

    refresh()

    sheet.icon(R.drawable.ic_tune)
        .title(getString(R.string.dlg_ram_title))
        .message(getString(R.string.dlg_ram_msg))
        .content(summary)
        .content(list)
        .button(getString(R.string.btn_cancel), SheetStyle.TONAL)
        .button(getString(R.string.btn_boost), SheetStyle.PRIMARY) {
            // Boosts whatever is selected when the button is pressed, which may be nothing.
            boostApps(selected.toList())
        }
        .show()

    // Fills the empty summary card and sets the Boost label for the initial all-selected state.
    updateRamSummary(apps, summary, selected, this, sheet)
}

/** Refreshes the summary line and the Boost button's label/enabled state. */
private fun updateRamSummary(
    apps: List<MemApp>, summary: TextView, selected: MutableSet<String>,
    ctx: MainActivity, sheet: Sheet
) {
    val picked = apps.filter { it.pkg in selected }
    val totalMb = picked.sumOf { it.mb }
    summary.text = if (selected.isEmpty()) {
        ctx.getString(R.string.txt_nothing_selected)
    } else {
        ctx.getString(R.string.ram_summary, selected.size, totalMb, availRamMb(ctx))
    }
    // Index 1 is Boost only because Cancel is added before it in presentRamList; reordering the
    // buttons breaks this.
    val boostBtn = sheet.buttonViews.getOrNull(1)
    boostBtn?.isEnabled = selected.isNotEmpty()
    boostBtn?.text = if (selected.isEmpty()) ctx.getString(R.string.btn_boost)
        else ctx.getString(R.string.btn_boost_n, selected.size)
}

/**
 * Parses `dumpsys meminfo` (Total PSS by process) for memory hogs.
 * Returns up to 12 launchable apps that use at least [BOOST_FLOOR_MB]
 * and are not protected (this app, Shizuku, core system packages,
 * the current home launcher and the current keyboard).
 */
/** Floor — apps using less than this are never flagged. */
private const val BOOST_FLOOR_MB = 20

fun MainActivity.scanMemoryHogs(): List<MemApp> {
    val pm = packageManager
    // A failed dumpsys throws, so the caller reports an error instead of an empty scan.
    val dump = runShell("dumpsys meminfo").also { if (it.code != 0) error(it.out) }.out

    // ── Find the current launcher (home app) ──
    val homeIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
    val launcherPkg = pm.resolveActivity(homeIntent, android.content.pm.PackageManager.MATCH_DEFAULT_ONLY)
        ?.activityInfo?.packageName

    // ── Find the default keyboard ──
    val defaultIme = Settings.Secure.getString(contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
    // The IME id has the form "package/service", so only the package is protected.
    val imePkg = defaultIme?.substringBefore('/')

    val protected = buildSet {
        add(packageName)                    // this app
        add(SHIZUKU_PACKAGE)
        add("android")
        add("com.android.systemui")
        add("com.android.phone")             // phone service
        launcherPkg?.let { add(it) }         // dynamic: current launcher
        imePkg?.let { add(it) }              // dynamic: current keyboard
    }

    // Matches summary lines like "  123,456K: com.foo (pid 42)", capturing the KB figure and the
    // process name.
    val pssRegex = Regex("""^\s*([\d,]+)K: (\S+)""")
    val pssByPkg = mutableMapOf<String, Int>()           // pkg → total MB
    var inSummary = false
    for (line in dump.lineSequence()) {
        if (line.startsWith("Total PSS by process")) { inSummary = true; continue }
        if (!inSummary) continue
        // The per-process summary ends at its first blank line; later sections are never parsed.
        if (line.isBlank()) break
        pssRegex.find(line)?.let { m ->
            val kb = m.groupValues[1].replace(",", "").toLongOrNull() ?: return@let
            // Sub-processes such as "com.foo:remote" are folded into their package, so their PSS
            // adds up under "com.foo".
            val pkg = m.groupValues[2].substringBefore(':')
            // Each line is truncated to MB before summing, e.g. 1,500K adds 1 MB and two 900K
            // lines add 0.
            pssByPkg[pkg] = (pssByPkg[pkg] ?: 0) + (kb / 1024).toInt()
        }
    }

    // The limit of 12 is applied after the unlaunchable and unresolvable packages are dropped, so
    // those do not use up slots.
    return pssByPkg.asSequence()
        .filter { (pkg, mb) ->
            pkg !in protected &&
            mb >= BOOST_FLOOR_MB &&
            pkg.matches(Regex("^[A-Za-z0-9._]+$"))
        }
        .sortedByDescending { it.value }   // biggest first
        .mapNotNull { (pkg, mb) ->
            try {
                // Skip packages that can't be launched (no launcher intent)
                if (pm.getLaunchIntentForPackage(pkg) == null) return@mapNotNull null
                val ai = pm.getApplicationInfo(pkg, 0)
                MemApp(pkg, pm.getApplicationLabel(ai), pm.getApplicationIcon(ai), mb)
            } catch (_: Exception) {
                // A package that is gone or unreadable by the time it is looked up is skipped
                // rather than failing the scan.
                null
            }
        }
        .take(12)
        .toList()
}

/** Scans for memory hogs in the background (requires Shizuku permission) and lists them. */
fun MainActivity.showRamBoosterSheet() {
    // Returns silently without Shizuku permission; no sheet is shown.
    if (!hasShizukuPermission(this)) return

    val sheet = ProgressSheet(this)
        .icon(R.drawable.ic_tune)
        .title(getString(R.string.dlg_scan_mem))
        .message(getString(R.string.dlg_scan_mem_msg))
    sheet.show(true)
    sheet.setIndeterminate(getString(R.string.dlg_scan_mem_sub))

    lifecycleScope.launch(Dispatchers.IO) {
        // A scan failure shows the command-failed toast; only a clean scan can report no heavy apps.
        val hogs = try { scanMemoryHogs() } catch (_: Exception) { null }
        withContext(Dispatchers.Main) {
            sheet.dismiss()
            if (hogs == null) {
                Toasty.error(this@showRamBoosterSheet, getString(R.string.toast_cmd_failed), Toast.LENGTH_LONG, true).show()
                return@withContext
            }
            if (hogs.isEmpty()) {
                Toasty.info(this@showRamBoosterSheet, getString(R.string.toast_no_heavy), Toast.LENGTH_LONG, true).show()
                return@withContext
            }
            presentRamList(hogs)
        }
    }
}
