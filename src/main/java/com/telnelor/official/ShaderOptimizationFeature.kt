/*
 * Lets the user pick a game, then shows a sheet for it that can force a full ahead-of-time compile
 * or choose the ANGLE, native or default GL driver for that package. Driver overrides live in two
 * global settings holding parallel comma-separated lists; readDriverMap turns them into an ordered
 * map, and writeDriverMap writes them back and re-reads them to check the write. Packages changed
 * here are tracked in the TelnelorPrefs shared preferences under ShaderDriverPkgs, so a reset
 * removes only those entries. Shell calls run on Dispatchers.IO, while toasts, sheets and the
 * main-screen status text are handled on the main thread.
 */
package com.telnelor.official

import android.content.Context
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.os.Build
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import es.dmoral.toasty.Toasty
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The package at index i in this list pairs with the driver value at index i in the values list.
 */
private const val ANGLE_PKGS = "angle_gl_driver_selection_pkgs"
private const val ANGLE_VALUES = "angle_gl_driver_selection_values"
private const val DRIVER_ANGLE = "angle"
/**
 * This value is never written to the settings; choosing it removes the package's entry instead.
 */
private const val DRIVER_DEFAULT = "default"
private const val DRIVER_NATIVE = "native"

/** Only plain package names are accepted, since they end up in shell commands */
private val SHADER_SAFE_PKG = Regex("^[A-Za-z0-9._]+$")

private val C_SH_AMBER = Color.parseColor("#E09B00")

/**
 * Any output mentioning "angle" in any letter case counts as installed.
 */
private fun isAngleInstalled(activity: MainActivity): Boolean =
    runShell(activity, "pm list packages angle").out.contains("angle", ignoreCase = true)

/** Loads the game's driver state off the main thread, then shows its sheet */
private fun presentShaderSheet(activity: MainActivity, pkg: String, label: String) {
    // An invalid package name returns silently and shows no sheet.
    if (!pkg.matches(SHADER_SAFE_PKG)) return
    activity.lifecycleScope.launch {
        val info = withContext(Dispatchers.IO) {
            // Per-app driver settings are read only on Android 10 (Q) and later; older releases
            // get DRIVER_DEFAULT with driverSupported false, and neither shell lookup runs.
            val supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            ShaderInfo(
                driver = if (supported) readDriverMap(activity)[pkg] ?: DRIVER_DEFAULT else DRIVER_DEFAULT,
                driverSupported = supported,
                angleInstalled = supported && isAngleInstalled(activity),
            )
        }
        // The activity may have closed during the IO work, so no sheet is built on a finishing or
        // destroyed activity.
        if (activity.isFinishing || activity.isDestroyed) return@launch
        renderShaderSheet(activity, pkg, label, info)
    }
}

/** Reads the per-package driver overrides from the global ANGLE settings */
private fun readDriverMap(activity: MainActivity): LinkedHashMap<String, String> {
    // Returns an empty list if the command fails, prints nothing or prints the text null;
    // otherwise splits and trims, so "a.b, c.d" gives [a.b, c.d].
    fun read(key: String): List<String> {
        val r = runShell(activity, "settings get global $key")
        val out = r.out.trim()
        return if (r.code == 0 && out.isNotEmpty() && out != "null") out.split(',').map { it.trim() } else emptyList()
    }

    val pkgs = read(ANGLE_PKGS)
    val values = read(ANGLE_VALUES)
    val map = LinkedHashMap<String, String>()
    // Pairs entries by index, drops names that fail the regex, and maps a missing or empty value
    // to default; packages [a, b] with values [angle] give {a=angle, b=default}.
    pkgs.forEachIndexed { i, pkg ->
        if (pkg.matches(SHADER_SAFE_PKG)) map[pkg] = values.getOrNull(i)?.ifEmpty { DRIVER_DEFAULT } ?: DRIVER_DEFAULT
    }
    return map
}

/** Builds the per-game sheet: current driver state, AOT compile row and driver choice rows */
private fun renderShaderSheet(activity: MainActivity, pkg: String, label: String, info: ShaderInfo) {
    val content = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    val sheet = Sheet(activity)

    // current state of per-package driver
    if (!info.driverSupported) {
        content.addView(infoCard(activity, activity.getString(R.string.shader_warn_old), C_SH_AMBER))
    } else {
        // Any value other than angle or native, including default, is shown with the default
        // label.
        val driverLabel = when (info.driver) {
            DRIVER_ANGLE -> activity.getString(R.string.shader_driver_angle)
            DRIVER_NATIVE -> activity.getString(R.string.shader_driver_native)
            else -> activity.getString(R.string.shader_driver_default)
        }
        content.addView(infoCard(activity, activity.getString(R.string.shader_driver_current, driverLabel)))
        if (!info.angleInstalled) {
            // A 1-pixel-wide, 10dp-tall spacer separates the two cards.
            content.addView(View(activity), LinearLayout.LayoutParams(1, dp(activity, 10)))
            content.addView(infoCard(activity, activity.getString(R.string.shader_warn_no_angle), C_SH_AMBER))
        }
    }

    // AOT compilation row
    content.addView(
        optionRow(
            activity,
            activity.getString(R.string.shader_row_compile),
            activity.getString(R.string.shader_row_compile_sub),
            Ui.drawable(activity, R.drawable.ic_tune),
        ) {
            sheet.dismiss()
            precompileGame(activity, pkg, label)
        }
    )

    // driver choice rows
    if (info.driverSupported) {
        // Three rows, one per driver value; the row matching the current driver is marked as
        // selected.
        for ((value, titleRes, subRes) in listOf(
            Triple(DRIVER_ANGLE, R.string.shader_row_angle, R.string.shader_row_angle_sub),
            Triple(DRIVER_NATIVE, R.string.shader_row_native, R.string.shader_row_native_sub),
            Triple(DRIVER_DEFAULT, R.string.shader_row_default, R.string.shader_row_default_sub),
        )) {
            content.addView(
                optionRow(
                    activity,
                    activity.getString(titleRes),
                    activity.getString(subRes),
                    Ui.drawable(activity, R.drawable.ic_game),
                    selected = info.driver == value,
                ) {
                    sheet.dismiss()
                    // Choosing the driver that is already set only closes the sheet.
                    if (info.driver != value) setGameDriver(activity, pkg, label, value)
                }
            )
        }
    }

    fontify(activity, content)
    sheet
        .icon(R.drawable.ic_tune)
        .title(label)
        .message(activity.getString(R.string.shader_game_msg))
        .content(content)
        .button(activity.getString(R.string.btn_close), SheetStyle.TEXT)
        .show()
}

// ── Triggers ─────────────────────────────────────────────────────────────────────────────

/** Removes every per-package driver override this feature added and resets the shader status on the main screen */
fun MainActivity.resetShaderOptimizations(silent: Boolean = false) {
    val activity = this
    val ours = trackedDriverPkgs(activity)
    // With nothing tracked, the status is reset without checking Shizuku permission or touching
    // the settings.
    if (ours.isEmpty()) {
        setShaderStatus(activity, false)
        if (!silent) Toasty.info(activity, activity.getString(R.string.shader_toast_nothing), Toast.LENGTH_SHORT, true).show()
        return
    }
    if (!hasShizukuPermission(activity)) return
    activity.lifecycleScope.launch(Dispatchers.IO) {
        // Only tracked packages are removed and other entries are kept; if none remain,
        // writeDriverMap deletes both keys.
        val merged = readDriverMap(activity).filterKeys { it !in ours }
        val ok = writeDriverMap(activity, merged)
        withContext(Dispatchers.Main) {
            if (ok) {
                // The tracked set is cleared only after a verified write, so after a failure it
                // stays and a later reset can retry.
                saveTrackedDriverPkgs(activity, emptySet())
                setShaderStatus(activity, false)
                if (!silent) Toasty.success(activity, activity.getString(R.string.shader_toast_reset), Toast.LENGTH_SHORT, true).show()
            } else if (!silent) {
                Toasty.error(activity, activity.getString(R.string.shader_toast_driver_failed), Toast.LENGTH_LONG, true).show()
            }
        }
    }
}

/**
 * Uses the same preferences file and key that trackedDriverPkgs reads.
 */
private fun saveTrackedDriverPkgs(activity: MainActivity, pkgs: Set<String>) {
    activity.getSharedPreferences("TelnelorPrefs", Context.MODE_PRIVATE)
        .edit().putStringSet("ShaderDriverPkgs", pkgs).apply()
}

private fun precompileGame(activity: MainActivity, pkg: String, label: String) {
    if (!hasShizukuPermission(activity)) return

    // full AOT (speed) compile of the game through the package manager
    val progress = ProgressSheet(activity)
        .icon(R.drawable.ic_tune)
        .title(activity.getString(R.string.shader_compiling, label))
        .message(activity.getString(R.string.shader_compiling_sub))
    // The progress sheet is shown before the compile starts and dismissed on the main thread in
    // both outcomes.
    progress.show(true)
    progress.setIndeterminate(activity.getString(R.string.txt_working))

    activity.lifecycleScope.launch(Dispatchers.IO) {
        // -m speed with -f forces a full speed compile even if the package is already compiled.
        val r = runShell(activity, "cmd package compile -m speed -f $pkg")
        // Success needs both exit code 0 and "Success" in the output.
        val ok = r.code == 0 && r.out.contains("Success", ignoreCase = true)
        withContext(Dispatchers.Main) {
            progress.dismiss()
            if (ok) {
                // Marks the status active without adding the game to the tracked set.
                setShaderStatus(activity, true)
                Toasty.success(activity, activity.getString(R.string.shader_toast_compiled, label), Toast.LENGTH_SHORT, true).show()
            } else {
                Toasty.error(activity, activity.getString(R.string.shader_toast_compile_failed, label), Toast.LENGTH_LONG, true).show()
            }
        }
    }
}

/** Writes the game's driver choice into the global ANGLE settings and reopens its sheet */
private fun setGameDriver(activity: MainActivity, pkg: String, label: String, value: String) {
    if (!hasShizukuPermission(activity)) return
    activity.lifecycleScope.launch(Dispatchers.IO) {
        // Read-modify-write of the whole map: default removes the package, and any other value
        // adds or replaces its entry.
        val merged = readDriverMap(activity).toMutableMap().also {
            if (value == DRIVER_DEFAULT) it.remove(pkg) else it[pkg] = value
        }
        val ok = writeDriverMap(activity, merged)
        withContext(Dispatchers.Main) {
            if (!ok) {
                Toasty.error(activity, activity.getString(R.string.shader_toast_driver_failed), Toast.LENGTH_LONG, true).show()
                return@withContext
            }
            // The tracked set changes only after a verified write; the status stays active while
            // any tracked package remains.
            val ours = trackedDriverPkgs(activity)
            if (value == DRIVER_DEFAULT) ours.remove(pkg) else ours.add(pkg)
            saveTrackedDriverPkgs(activity, ours)
            setShaderStatus(activity, ours.isNotEmpty())
            Toasty.success(activity, activity.getString(R.string.shader_toast_driver_set, label), Toast.LENGTH_LONG, true).show()
            // reopen the sheet with the updated state
            if (!activity.isFinishing && !activity.isDestroyed) presentShaderSheet(activity, pkg, label)
        }
    }
}

fun setShaderStatus(activity: MainActivity, active: Boolean) {
    // The lookup is nullable, so nothing happens if the current layout has no such view.
    activity.findViewById<TextView?>(R.id.tvStatusShader)?.text =
        activity.getString(if (active) R.string.shader_status_active else R.string.status_ready)
}

fun MainActivity.showShaderOptimizationSheet() {
    // Permission is checked before the game picker opens, so no picker appears without it.
    if (!hasShizukuPermission(this)) return
    showGamePicker(
        this,
        getString(R.string.title_shader),
        getString(R.string.shader_pick_msg),
    ) { app: ResolveInfo ->
        presentShaderSheet(this, app.activityInfo.packageName, app.loadLabel(packageManager).toString())
    }
}

/**
 * Returns a mutable copy that callers can change and then pass to saveTrackedDriverPkgs.
 */
fun trackedDriverPkgs(activity: MainActivity): MutableSet<String> =
    (activity.getSharedPreferences("TelnelorPrefs", Context.MODE_PRIVATE)
        .getStringSet("ShaderDriverPkgs", emptySet()) ?: emptySet()).toMutableSet()

/** Stores the overrides in the global ANGLE settings and checks that they were applied */
private fun writeDriverMap(activity: MainActivity, map: Map<String, String>): Boolean {
    // An empty map deletes both keys instead of writing empty lists; success also requires that
    // the re-read map be empty.
    if (map.isEmpty()) {
        val r1 = runShell(activity, "settings delete global $ANGLE_PKGS")
        val r2 = runShell(activity, "settings delete global $ANGLE_VALUES")
        return r1.code == 0 && r2.code == 0 && readDriverMap(activity).isEmpty()
    }
    // Keys and values are joined in the same iteration order, so their indexes stay paired:
    // {a=angle, b=native} gives "a,b" and "angle,native".
    val pkgs = map.keys.joinToString(",")
    val values = map.values.joinToString(",")
    val r1 = runShell(activity, "settings put global $ANGLE_PKGS '$pkgs'")
    val r2 = runShell(activity, "settings put global $ANGLE_VALUES '$values'")
    // The re-read map must equal the requested one; map equality ignores order, and an entry
    // dropped by readDriverMap's regex makes this check fail.
    return r1.code == 0 && r2.code == 0 && readDriverMap(activity) == map
}
