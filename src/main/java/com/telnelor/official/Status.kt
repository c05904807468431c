/*
 * Fills the home screen's status badges and device card. fetchSystemStatuses sets the prefs-backed
 * badges and the Shizuku line at once. Only when Shizuku is ready does it go off the main thread,
 * reading all STATUS_SETTINGS in one shell call and the screen size and density in a second. It
 * then hands both results to applyStatuses on the main thread. applyStatuses turns the raw strings
 * into badge text and counts how many tweaks are in effect for the summary line. updateDeviceInfo
 * and the size helpers read battery, memory and storage straight from the system without Shizuku.
 */
package com.telnelor.official

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.text.format.Formatter
import android.widget.ProgressBar
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// The settings each tweak writes, read back in one shell call, one line each.
private val STATUS_SETTINGS = listOf(
    "global tether_dun_required",
    "system pointer_speed",
    "secure long_press_timeout",
    "global window_animation_scale",
    "global transition_animation_scale",
    "global animator_duration_scale",
    "global disable_window_blurs",
    "global heads_up_notifications_enabled",
    "global development_settings_enabled",
    "global adb_enabled",
    "global private_dns_mode",
    "global private_dns_specifier",
    "system min_refresh_rate",
    "system peak_refresh_rate",
)

/**
 * Reads every device-backed badge back from the device (settings, `wm`) and the
 * prefs-backed ones from prefs. Without a granted Shizuku it only updates the
 * Shizuku card and asks for nothing.
 */
fun MainActivity.fetchSystemStatuses() {
    // Prefs-backed badges are set first, so they show even when Shizuku is unavailable.
    val prefs = getSharedPreferences("TelnelorPrefs", Context.MODE_PRIVATE)
    findViewById<TextView>(R.id.tvStatusFixedPerf).text = getString(when {
        // Aggressive is checked first, so it wins when both flags are set.
        prefs.getBoolean("FixedPerfAggressive", false) -> R.string.status_enabled_aggr
        prefs.getBoolean("FixedPerf", false) -> R.string.status_enabled
        else -> R.string.status_default
    })
    findViewById<TextView>(R.id.tvStatusThermal).text = getString(
        if (prefs.getBoolean("ThermalDisabled", false)) R.string.status_throttling_disabled else R.string.status_default)
    findViewById<TextView>(R.id.tvStatusGameMode).text = getString(
        if (prefs.getString("LastGameMode", "").isNullOrEmpty()) R.string.status_default else R.string.status_active)
    showFrozenBadge(frozenApps().size)
    setShaderStatus(this, trackedDriverPkgs(this).isNotEmpty())

    val ready = shizukuReady()
    findViewById<TextView>(R.id.tvShizukuStatus).text =
        getString(if (ready) R.string.toast_shizuku_ok else R.string.shizuku_offline)
    // Without Shizuku the device-backed badges keep whatever text they had.
    if (!ready) return

    lifecycleScope.launch(Dispatchers.IO) {
        // `settings get` prints one line per key, so line i of the combined output belongs to
        // STATUS_SETTINGS[i].
        val lines = runShell(STATUS_SETTINGS.joinToString("; ") { "settings get $it" }).out.lines()
        // Keys past the end of the output map to "", which fails every equality check in
        // applyStatuses.
        val v = STATUS_SETTINGS.indices.associate { STATUS_SETTINGS[it] to lines.getOrNull(it)?.trim().orEmpty() }
        val screen = parseScreenSpec(runShell("wm size; wm density").out)
        withContext(Dispatchers.Main) {
            // The activity may have closed while the shell calls ran; its views are then left
            // alone.
            if (isFinishing || isDestroyed) return@withContext
            applyStatuses(v, screen)
        }
    }
}

/** @see MainActivity.fetchSystemStatuses */
@JvmName("fetchSystemStatusesOf")
fun fetchSystemStatuses(activity: MainActivity) = activity.fetchSystemStatuses()

/** Sets the device-backed badges from the values fetchSystemStatuses read. */
private fun MainActivity.applyStatuses(v: Map<String, String>, screen: ScreenSpec?) {
    fun set(id: Int, text: String) { findViewById<TextView>(id).text = text }
    fun num(key: String) = v[key]?.toFloatOrNull()
    val default = getString(R.string.status_default)
    var active = 0
    // pick both chooses the badge text and, when on, counts the badge toward the summary.
    fun pick(on: Boolean, res: Int): String { if (on) active++; return if (on) getString(res) else default }

    set(R.id.tvStatusNetwork, pick(v["global tether_dun_required"] == "0", R.string.status_optimized))
    set(R.id.tvStatusTouch, pick(v["system pointer_speed"] == "7" && v["secure long_press_timeout"] == "250", R.string.status_improved))
    // All three scales must parse to exactly 0.5; an unset key reads "null", which parses to null
    // and fails the check.
    val fastAnim = listOf("window_animation_scale", "transition_animation_scale", "animator_duration_scale")
        .all { num("global $it") == 0.5f }
    set(R.id.tvStatusAnimations, pick(fastAnim, R.string.status_anim_fast))
    set(R.id.tvStatusBlurs, pick(v["global disable_window_blurs"] == "1", R.string.status_blurs_off))
    set(R.id.tvStatusDnd, pick(v["global heads_up_notifications_enabled"] == "0", R.string.status_dnd_blocked))
    set(R.id.tvStatusDevOptions, getString(when {
        // A "0" here wins over adb. With developer options not off, adb "1" shows debugging and
        // anything else, "null" included, shows on. This badge never counts toward the summary.
        v["global development_settings_enabled"] == "0" -> R.string.status_devopt_off
        v["global adb_enabled"] == "1" -> R.string.status_devopt_debug
        else -> R.string.status_devopt_on
    }))
    val dnsHost = v["global private_dns_specifier"].orEmpty()
    set(R.id.tvStatusDns, if (v["global private_dns_mode"] == "hostname" && dnsHost.isNotEmpty() && dnsHost != "null") {
        active++; dnsHost
    } else getString(R.string.w_default))

    val min = num("system min_refresh_rate")
    val peak = num("system peak_refresh_rate")
    set(R.id.tvStatusRefresh, if (min == null && peak == null) default else {
        active++
        getString(R.string.status_value, listOfNotNull(min, peak).joinToString("–") { it.toInt().toString() } + " Hz")
    })

    set(R.id.tvStatusResolution, if (screen == null || !(screen.sizeOverridden || screen.dpiOverridden)) default else {
        active++
        getString(R.string.status_value, screen.label)
    })

    // At most eight badges count: network, touch, animations, blurs, notifications, DNS, refresh
    // and resolution.
    findViewById<TextView>(R.id.tvActiveSummary).text =
        if (active == 0) getString(R.string.zero_active) else getString(R.string.summary_active, active)
}

/** Free RAM in MB. */
fun availRamMb(ctx: Context): Long {
    val mi = ActivityManager.MemoryInfo()
    (ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(mi)
    // Integer division floors, so 3,221,225,472 free bytes give 3072 MB.
    return mi.availMem / (1024 * 1024)
}

/** Free bytes on the data partition. */
fun freeStorageBytes(ctx: Context): Long = StatFs(Environment.getDataDirectory().path).availableBytes

/** A byte count as the system formats it ("1.2 GB"). */
fun formatSize(ctx: Context, bytes: Long): String = Formatter.formatShortFileSize(ctx, bytes)

/** Fills the device card: model, Android version, battery, RAM, storage and display. */
fun MainActivity.updateDeviceInfo() {
    fun set(id: Int, text: String) { findViewById<TextView>(id).text = text }
    set(R.id.tvDeviceModel, "${Build.MANUFACTURER} ${Build.MODEL}")
    set(R.id.tvAndroidVersion, "Android ${Build.VERSION.RELEASE}")
    set(R.id.tvApiLevel, Build.VERSION.SDK_INT.toString())

    // A null receiver registers nothing and just returns the last sticky battery broadcast, or
    // null when there is none.
    val battery = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    val level = battery?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
    val scale = battery?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
    set(R.id.tvBattery, if (level >= 0 && scale > 0) "${level * 100 / scale}%" else "--")

    val mi = ActivityManager.MemoryInfo()
    (getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(mi)
    val usedRam = mi.totalMem - mi.availMem
    set(R.id.tvRamUsage, "${formatSize(this, usedRam)} / ${formatSize(this, mi.totalMem)}")
    // The percentage is computed in Long before toInt, so multiplying byte counts by 100 can't
    // overflow an Int; a zero total gives 0.
    findViewById<ProgressBar>(R.id.pbRam).progress = if (mi.totalMem > 0) (usedRam * 100 / mi.totalMem).toInt() else 0

    val fs = StatFs(Environment.getDataDirectory().path)
    val usedSto = fs.totalBytes - fs.availableBytes
    set(R.id.tvStorageUsage, "${formatSize(this, usedSto)} / ${formatSize(this, fs.totalBytes)}")
    findViewById<ProgressBar>(R.id.pbStorage).progress = if (fs.totalBytes > 0) (usedSto * 100 / fs.totalBytes).toInt() else 0
    set(R.id.tvFreeStorageDisplay, formatSize(this, fs.availableBytes))

    val dm = resources.displayMetrics
    set(R.id.tvResolutionDisplay, "${dm.widthPixels}x${dm.heightPixels}")
}

/** @see MainActivity.updateDeviceInfo */
@JvmName("updateDeviceInfoOf")
fun updateDeviceInfo(activity: MainActivity) = activity.updateDeviceInfo()
