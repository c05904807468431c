/*
 * Helpers for finding launchable games, pre-compiling and launching one, and switching one into
 * the platform's performance game mode through Shizuku. Both user flows start in showGamePicker,
 * which lists findGames results and passes the tapped ResolveInfo to a callback. Game Mode choices
 * are saved under "GameModePkgs" and "LastGameMode"; gameModePackages reads them back,
 * gameModeResetCmd turns them into a shell command, and clearGameModeState wipes them. Shell work
 * runs on Dispatchers.IO in the activity's lifecycleScope and switches to Main for toasts and
 * sheets.
 */
package com.telnelor.official

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Build
import android.widget.LinearLayout
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import es.dmoral.toasty.Toasty
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rikka.shizuku.Shizuku

/**
 * The last package is blanked rather than removed, but gameModePackages skips an empty value, so
 * afterwards the reset command is an empty string.
 */
fun clearGameModeState(prefs: SharedPreferences) {
    prefs.edit().remove("GameModePkgs").putString("LastGameMode", "").apply()
}

/** Launchable games; with [all] = true, every launchable app except this one. */
fun findGames(activity: MainActivity, all: Boolean = false): List<ResolveInfo> {
    val pm = activity.packageManager
    val intent = Intent(Intent.ACTION_MAIN, null).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
    // The query returns one entry per launcher activity, so an app with two launcher icons appears
    // twice until distinctBy keeps its first entry. A game is one with the FLAG_IS_GAME flag or,
    // on API 26 and up, CATEGORY_GAME. Sorting on the lowercased label makes the order
    // case-insensitive.
    return pm.queryIntentActivities(intent, 0)
        .filter {
            if (all) it.activityInfo.packageName != activity.packageName  // not ourselves
            else {
                val ai = it.activityInfo.applicationInfo
                (ai.flags and ApplicationInfo.FLAG_IS_GAME) != 0 ||
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && ai.category == ApplicationInfo.CATEGORY_GAME)
            }
        }
        .distinctBy { it.activityInfo.packageName }
        .sortedBy { it.loadLabel(pm).toString().lowercase() }
}

/** Saved Game Mode packages plus the last boosted one. */
fun gameModePackages(prefs: SharedPreferences): Set<String> {
    val pkgs = linkedSetOf<String>()
    // The stored set is copied into an ordered set rather than changed in place, and the last
    // package is added after it, so a package that is in both appears once.
    prefs.getStringSet("GameModePkgs", null)?.let { pkgs.addAll(it) }
    val last = prefs.getString("LastGameMode", "") ?: ""
    if (last.isNotEmpty()) pkgs.add(last)
    // Only plain package-name characters, so each entry stays a single shell argument.
    return pkgs.filter { it.matches(GAME_PKG_SAFE) }.toSet()
}

/**
 * "com.example.game" passes, while a name containing a space or ";" is dropped. With packages a
 * and b, the reset command is "cmd game mode standard a; cmd game mode standard b".
 */
private val GAME_PKG_SAFE = Regex("^[A-Za-z0-9._]+$")

/** Shell command that puts every saved Game Mode package back to standard mode. */
fun gameModeResetCmd(prefs: SharedPreferences): String =
    gameModePackages(prefs).joinToString("; ") { "cmd game mode standard $it" }

fun showGameLauncherDialog(activity: MainActivity) {
    val title = activity.getString(R.string.dlg_launch_game)
    val msg = activity.getString(R.string.dlg_launch_game_msg)
    showGamePicker(activity, title, msg) { res ->
        val pm = activity.packageManager
        val pkg = res.activityInfo.packageName
        val label = res.loadLabel(pm).toString()
        Sheet(activity).icon(R.drawable.ic_play).title(label)
            .message(activity.getString(R.string.dlg_precompile_msg))
            .button(activity.getString(R.string.btn_optimize_launch), SheetStyle.PRIMARY) {
                val progress = ProgressSheet(activity).icon(R.drawable.ic_tune)
                    .title(activity.getString(R.string.dlg_optimizing, label))
                    .message(activity.getString(R.string.dlg_precompiling_msg))
                progress.show(true)
                progress.setIndeterminate(activity.getString(R.string.txt_working))
                activity.lifecycleScope.launch(Dispatchers.IO) {
                    try {
                        // Forces a speed-mode compile of the whole package. pkg comes from
                        // PackageManager rather than from user text.
                        val cmd = "cmd package compile -m speed -f $pkg"
                        val r = runShell(activity, cmd)
                        // Success needs both exit code 0 and "Success" in the output, because a
                        // zero exit code alone is not treated as proof.
                        val ok = r.code == 0 && r.out.contains("Success", ignoreCase = true)
                        withContext(Dispatchers.Main) {
                            progress.dismiss()
                            if (!ok) {
                                // Only the first non-blank output line is shown, cut to 80
                                // characters so the toast stays short.
                                val why = r.out.lineSequence().firstOrNull { it.isNotBlank() }.orEmpty()
                                Toasty.warning(activity, activity.getString(R.string.toast_opt_failed, why.take(80)), Toast.LENGTH_LONG, true).show()
                            } else {
                                Toasty.success(activity, activity.getString(R.string.toast_optimized, label), Toast.LENGTH_SHORT, true).show()
                            }
                            // The game launches after the ad callback whether or not the compile
                            // succeeded. Only the exception branch below skips the launch.
                            showInterstitialAd(activity) { launchGame(pm, pkg, activity) }
                        }
                    } catch (e: Exception) {
                        // On an exception the progress sheet still has to be dismissed, but the
                        // game is not launched.
                        withContext(Dispatchers.Main) {
                            progress.dismiss()
                            Toasty.error(activity, activity.getString(R.string.toast_opt_failed, e.message.orEmpty()), Toast.LENGTH_LONG, true).show()
                        }
                    }
                }
            }
            .button(activity.getString(R.string.btn_launch_now), SheetStyle.TONAL) {
                launchGame(pm, pkg, activity)
                Toasty.success(activity, activity.getString(R.string.toast_launching, label), Toast.LENGTH_SHORT, true).show()
            }
            .button(activity.getString(R.string.btn_cancel), SheetStyle.TEXT).show()
    }
}

private fun launchGame(pm: PackageManager, pkg: String, activity: MainActivity) {
    // getLaunchIntentForPackage returns null if the app has no launch entry or was removed after
    // the list was built.
    val launch = pm.getLaunchIntentForPackage(pkg)
    if (launch != null) activity.startActivity(launch)
    else Toasty.error(activity, activity.getString(R.string.toast_launch_fail), Toast.LENGTH_SHORT, true).show()
}

fun showGameModeSelectorDialog(activity: MainActivity) {
    val title = activity.getString(R.string.dlg_native_gm)
    val msg = activity.getString(R.string.dlg_native_gm_msg)
    showGamePicker(activity, title, msg) { res ->
        val pkg = res.activityInfo.packageName
        val label = res.loadLabel(activity.packageManager).toString()
        activity.lifecycleScope.launch(Dispatchers.IO) {
            try {
                // Performance mode by name; fallback `cmd game mode 2 <pkg>`.
                val p = Shizuku.newProcess(arrayOf("sh", "-c", "cmd game mode performance $pkg"), null, null)
                // waitFor blocks until the shell exits, which is why this runs on IO. Only the
                // exit code is checked; the output is never read.
                var code = p.waitFor()
                // A non-zero result from the named mode triggers one retry with numeric mode 2.
                // The retry's code decides what the user sees.
                if (code != 0) {
                    val alt = Shizuku.newProcess(arrayOf("sh", "-c", "cmd game mode 2 $pkg"), null, null)
                    code = alt.waitFor()
                }
                withContext(Dispatchers.Main) {
                    if (code == 0) {
                        Toasty.success(activity, activity.getString(R.string.toast_gm_enabled, label), Toast.LENGTH_SHORT, true).show()
                        val prefs = activity.getSharedPreferences("TelnelorPrefs", Context.MODE_PRIVATE)
                        // The set is copied before the package is added, so the instance returned
                        // by SharedPreferences is never changed in place.
                        val set = (prefs.getStringSet("GameModePkgs", null) ?: emptySet()).toMutableSet().apply { add(pkg) }
                        prefs.edit().putStringSet("GameModePkgs", set).putString("LastGameMode", pkg).apply()
                        // Refreshes the displayed statuses after the prefs are saved.
                        fetchSystemStatuses(activity)
                        showInterstitialAd(activity)
                    } else {
                        Toasty.warning(activity, activity.getString(R.string.toast_gm_blocked), Toast.LENGTH_LONG, true).show()
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { Toasty.error(activity, activity.getString(R.string.toast_error, e.message.orEmpty()), Toast.LENGTH_SHORT, true).show() }
            }
        }
    }
}

/** App picker sheet; falls back to all apps when no games are detected, or on "Show all apps". */
fun showGamePicker(activity: MainActivity, title: String, msg: String, showAll: Boolean = false, onPick: (ResolveInfo) -> Unit) {
    val games = findGames(activity, showAll)
    if (games.isEmpty()) {
        // The retry passes showAll = true, so the recursion stops after one level. If even that
        // list is empty, a toast is shown instead.
        if (!showAll) showGamePicker(activity, title, msg, true, onPick)
        else Toasty.info(activity, activity.getString(R.string.toast_no_games), Toast.LENGTH_SHORT, true).show()
        return
    }
    val pm = activity.packageManager
    val dlg = Sheet(activity)
    val listWrap = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    games.forEach { res ->
        listWrap.addView(optionRow(activity, res.loadLabel(pm), res.activityInfo.packageName, res.loadIcon(pm), false) {
            // The picker closes before onPick runs, so any sheet the callback opens is not stacked
            // on the list.
            dlg.dismiss(); onPick(res)
        })
    }
    dlg.icon(R.drawable.ic_play).title(title).message(msg).content(listWrap)
    // Reopens the picker with every launchable app. When all apps are already listed, this button
    // is left out.
    if (!showAll) dlg.button(activity.getString(R.string.btn_show_all_apps), SheetStyle.TONAL) {
        showGamePicker(activity, title, msg, true, onPick)
    }
    dlg.button(activity.getString(R.string.btn_close), SheetStyle.TEXT).show()
}
