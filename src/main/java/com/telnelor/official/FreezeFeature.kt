/*
 * Freezes and unfreezes apps with pm disable-user and pm enable through Shizuku, and records in
 * shared prefs which packages this app froze. showFreezeAppsSheet loads the launchable apps and
 * the recorded frozen ones on IO. presentFreezeList then shows a tabbed, searchable picker whose
 * render closure rebuilds the rows from the tab, the query and the selection sets. The action
 * button passes the picks to changeFrozen, sometimes after a system-app warning; changeFrozen runs
 * the commands, rewrites the prefs set and the badge, and toasts the counts.
 */
package com.telnelor.official

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope


import es.dmoral.toasty.Toasty

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Package names go straight into shell commands, so only letters, digits, dots and underscores
 * pass.
 */
private val SAFE_PKG = Regex("^[A-Za-z0-9._]+$")

/**
 * Tab indices follow the presetRow order: 0 for user apps, 1 for system apps, 2 for frozen.
 */
private const val TAB_FROZEN = 2

/** An app in the freeze list. */
private class FreezeApp(val pkg: String, val label: String, val icon: Drawable?, val system: Boolean)

/** The packages this app has frozen, as recorded in prefs. */
fun MainActivity.frozenApps(): Set<String> =
    getSharedPreferences(Prefs.MAIN, Context.MODE_PRIVATE).getStringSet(Prefs.KEY_FROZEN_APPS, null)?.toSet() ?: emptySet()

/** Shows the frozen count on tvStatusFreeze, or "ready" when nothing is frozen. */
fun MainActivity.showFrozenBadge(count: Int) {
    findViewById<TextView>(R.id.tvStatusFreeze)?.text =
        if (count > 0) resources.getQuantityString(R.plurals.status_frozen_apps, count, count)
        else getString(R.string.status_ready)
}

/** Launchable apps other than this one and Shizuku (freezing Shizuku would strand the frozen apps). */
private fun MainActivity.launchableApps(): List<FreezeApp> {
    val pm = packageManager
    // One package can have several launcher activities, so results are deduplicated by package
    // before labels and icons are loaded.
    return pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
        .map { it.activityInfo.applicationInfo }
        .distinctBy { it.packageName }
        .filter { it.packageName != packageName && it.packageName != SHIZUKU_PACKAGE }
        .map { toFreezeApp(pm, it) }
        .sortedBy { it.label.lowercase() }
}

/**
 * system comes from FLAG_SYSTEM. It decides which tab an app appears in and whether freezing it
 * needs the warning.
 */
private fun toFreezeApp(pm: PackageManager, ai: ApplicationInfo) = FreezeApp(
    ai.packageName, pm.getApplicationLabel(ai).toString(), pm.getApplicationIcon(ai),
    (ai.flags and ApplicationInfo.FLAG_SYSTEM) != 0,
)

/** The recorded frozen apps; a package the system no longer describes shows by its name. */
private fun MainActivity.recordedFrozenApps(): List<FreezeApp> = frozenApps().map { pkg ->
    runCatching { toFreezeApp(packageManager, packageManager.getApplicationInfo(pkg, PackageManager.MATCH_DISABLED_COMPONENTS)) }
        .getOrElse { FreezeApp(pkg, pkg, null, false) }
}.sortedBy { it.label.lowercase() }

/**
 * Freezes ([freeze]) or unfreezes [pkgs] one by one, records the result in prefs, updates the
 * badge and toasts the counts. Names failing the package-name check never reach the shell.
 */
private fun MainActivity.changeFrozen(pkgs: List<String>, freeze: Boolean) {
    if (!hasShizukuPermission()) return
    val sheet = ProgressSheet(this)
        .icon(R.drawable.ic_freeze)
        .title(getString(if (freeze) R.string.dlg_freezing else R.string.dlg_restoring))
    sheet.show(true)
    sheet.setIndeterminate(getString(R.string.txt_please_wait))
    lifecycleScope.launch(Dispatchers.IO) {
        // disable-user targets user 0, while pm enable is given no user argument.
        val cmd = if (freeze) "pm disable-user --user 0" else "pm enable"
        // Packages run one at a time. A name failing SAFE_PKG is dropped without running anything,
        // so it lands in the failed count below.
        val done = pkgs.filter { it.matches(SAFE_PKG) && runShell("$cmd $it").code == 0 }
        withContext(Dispatchers.Main) {
            sheet.dismiss()
            val prefs = getSharedPreferences(Prefs.MAIN, Context.MODE_PRIVATE)
            // The stored set is reread here rather than captured, and only successful names change
            // it. A failed freeze is therefore never recorded, and a failed unfreeze stays
            // recorded.
            val frozen = frozenApps().toMutableSet()
            if (freeze) frozen += done else {
                frozen -= done
                // A recorded name that fails the check can never be unfrozen, so it is dropped.
                frozen.removeAll { !it.matches(SAFE_PKG) }
            }
            prefs.edit().putStringSet(Prefs.KEY_FROZEN_APPS, frozen).apply()
            showFrozenBadge(frozen.size)
            if (done.isNotEmpty()) {
                val plural = if (freeze) R.plurals.froze_apps else R.plurals.restored_apps
                Toasty.success(this@changeFrozen, resources.getQuantityString(plural, done.size, done.size), Toast.LENGTH_SHORT, true).show()
            }
            // failed counts both shell failures and rejected names. Example: with 5 picked and 3
            // succeeding, a success toast for 3 and an error toast for 2 both show.
            val failed = pkgs.size - done.size
            if (failed > 0) {
                Toasty.error(this@changeFrozen, resources.getQuantityString(R.plurals.failed_apps, failed, failed), Toast.LENGTH_LONG, true).show()
            }
        }
    }
}

/** Unfreezes every package this app recorded as frozen (the reset link). */
fun MainActivity.restoreAllFrozen() {
    val frozen = frozenApps()
    if (frozen.isEmpty()) {
        Toasty.info(this, getString(R.string.toast_no_frozen), Toast.LENGTH_SHORT, true).show()
        return
    }
    // This goes through changeFrozen, so the Shizuku check and the failure counts apply here too.
    changeFrozen(frozen.toList(), freeze = false)
}

/** Asks before freezing the system apps in [sys]; [onFreeze] runs on "freeze anyway". */
private fun MainActivity.confirmSystemFreeze(sys: List<FreezeApp>, onFreeze: () -> Unit) {
    val list = sys.joinToString("\n") { "• ${it.label}" }
    val text = resources.getQuantityString(R.plurals.sys_selected, sys.size, sys.size) + "\n" + list +
        "\n\n" + getString(R.string.txt_freeze_sys_tail)
    Sheet(this)
        .icon(R.drawable.ic_warning, Color.parseColor("#E53935"))
        .title(getString(R.string.dlg_freeze_sys_title))
        .message(getString(R.string.txt_sys_warning))
        .content(infoCard(this, text, Color.parseColor("#E53935")))
        .button(getString(R.string.btn_cancel), SheetStyle.TONAL)
        .button(getString(R.string.btn_freeze_anyway), SheetStyle.DANGER) { onFreeze() }
        .show()
}

/** The picker: user / system / frozen tabs, a search field and selectable rows. */
private fun MainActivity.presentFreezeList(apps: List<FreezeApp>, frozenList: List<FreezeApp>) {
    val ctx: Context = this
    // Package names already recorded as frozen, which are hidden from the user and system tabs.
    val frozen = frozenList.map { it.pkg }.toSet()
    // Selections live outside render, one set per action, so they survive tab switches and new
    // search text. The frozen tab picks into toRestore, the other tabs into toFreeze.
    val toFreeze = mutableSetOf<String>()
    val toRestore = mutableSetOf<String>()
    var tab = 0
    var query = ""
    val sheet = Sheet(this)
    val list = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    // Declared lateinit because the tab and search listeners below call it before the closure is
    // assigned.
    lateinit var render: () -> Unit
    val tabs = presetRow(ctx, listOf(getString(R.string.tab_apps), getString(R.string.tab_system), getString(R.string.tab_frozen))) {
        tab = it
        render()
    }
    val search = EditText(ctx).apply {
        hint = getString(R.string.hint_search_apps)
        isSingleLine = true
        doAfterTextChanged { query = it?.toString()?.trim() ?: ""; render() }
    }

    // Rebuilds everything from the current state. It filters by tab, then by the query matched
    // case-insensitively against label or package. It then redraws the rows, highlights the
    // selected tab and relabels the first button, which is the Freeze/Restore action.
    render = {
        val source = when (tab) {
            TAB_FROZEN -> frozenList
            else -> apps.filter { it.system == (tab == 1) && it.pkg !in frozen }
        }
        val shown = source.filter { query.isEmpty() || it.label.contains(query, true) || it.pkg.contains(query, true) }
        val picked = if (tab == TAB_FROZEN) toRestore else toFreeze
        list.removeAllViews()
        if (shown.isEmpty()) {
            // An empty source means the tab itself has nothing. A non-empty source with nothing
            // shown means the search excluded everything.
            val empty = when {
                source.isNotEmpty() -> R.string.txt_no_match
                tab == TAB_FROZEN -> R.string.txt_nothing_frozen
                else -> R.string.txt_no_apps_list
            }
            list.addView(infoCard(ctx, getString(empty)))
        }
        shown.forEach { app ->
            val desc = if (app.system) getString(R.string.sys_app_pkg, app.pkg) else app.pkg
            list.addView(optionRow(ctx, app.label, desc, app.icon, selected = app.pkg in picked) {
                // Toggles the pick: remove returns false when the package was not picked, and it
                // is then added.
                if (!picked.remove(app.pkg)) picked.add(app.pkg)
                render()
            })
        }
        fontify(ctx, list)
        for (i in 0 until tabs.childCount) {
            tabs.getChildAt(i).setBackgroundColor(if (i == tab) Ui.tonalFill(ctx) else Color.TRANSPARENT)
        }
        sheet.buttonViews.firstOrNull()?.text = when {
            tab == TAB_FROZEN && picked.isEmpty() -> getString(R.string.btn_restore)
            tab == TAB_FROZEN -> getString(R.string.btn_restore_n, picked.size)
            picked.isEmpty() -> getString(R.string.btn_freeze)
            else -> getString(R.string.btn_freeze_n, picked.size)
        }
    }

    // The action button uses dismiss = false, so a warning or an empty selection keeps the picker
    // open. Each branch dismisses the picker itself before changeFrozen.
    sheet.icon(R.drawable.ic_freeze)
        .title(getString(R.string.dlg_freeze_apps))
        .message(getString(R.string.dlg_freeze_apps_msg))
        .content(tabs)
        .content(search)
        .content(list)
        .button(getString(R.string.btn_freeze), SheetStyle.PRIMARY, dismiss = false) {
            val picked = if (tab == TAB_FROZEN) toRestore else toFreeze
            // Only apps from the launchable list count as system here. The frozen tab never
            // reaches this check because its branch comes first.
            val sys = apps.filter { it.system && it.pkg in picked }
            when {
                picked.isEmpty() ->
                    Toasty.warning(this, getString(R.string.txt_nothing_selected), Toast.LENGTH_SHORT, true).show()
                tab == TAB_FROZEN -> { sheet.dismiss(); changeFrozen(picked.toList(), freeze = false) }
                // System apps are frozen only once the user accepts the warning.
                sys.isNotEmpty() -> confirmSystemFreeze(sys) { sheet.dismiss(); changeFrozen(picked.toList(), freeze = true) }
                else -> { sheet.dismiss(); changeFrozen(picked.toList(), freeze = true) }
            }
        }
        .button(getString(R.string.btn_close), SheetStyle.TONAL)
    // Fills the list and sets the button label before the sheet is shown.
    render()
    sheet.show()
}

/** Lists the launchable apps (loaded off the main thread) for freezing and unfreezing. */
fun MainActivity.showFreezeAppsSheet() {
    if (!hasShizukuPermission()) return
    val loading = ProgressSheet(this)
        .icon(R.drawable.ic_freeze)
        .title(getString(R.string.dlg_loading_apps))
        .message(getString(R.string.dlg_loading_apps_msg))
    loading.show(true)
    lifecycleScope.launch(Dispatchers.IO) {
        // A failing app query leaves the picker empty rather than crashing.
        val apps = runCatching { launchableApps() }.getOrDefault(emptyList())
        // Each recorded package is looked up including disabled components, so frozen apps still
        // show their label and icon. One that can't be found shows its package name.
        val frozen = recordedFrozenApps()
        withContext(Dispatchers.Main) {
            loading.dismiss()
            if (isFinishing || isDestroyed) return@withContext
            showFrozenBadge(frozen.size)
            presentFreezeList(apps, frozen)
        }
    }
}
