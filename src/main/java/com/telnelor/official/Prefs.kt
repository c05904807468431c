/*
 * Collects in one object the two SharedPreferences file names and the string keys the app reads
 * and writes, grouped by feature: monitor overlay, crosshair, game mode and package lists, premium
 * status and checks, ads, dark mode, performance and thermal switches, and frozen apps. Every
 * entry is a compile-time constant, so callers inline the strings. The key strings are what is
 * stored on disk, so changing a value leaves data already saved under the old key unread.
 */
package com.telnelor.official

/**
 * Central home for SharedPreferences file names and preference keys used
 * across the app.
 */
object Prefs {
    // Files
    const val MAIN = "TelnelorPrefs"
    const val THEME = "ThemePrefs"

    // Keys
    const val KEY_MONITOR_ROWS = "MonitorRows"
    const val KEY_MONITOR_ENABLED = "MonitorEnabled"
    const val KEY_MONITOR_SCALE = "MonitorScale"
    const val KEY_MONITOR_X = "MonitorX"
    const val KEY_MONITOR_Y = "MonitorY"

    const val KEY_CROSSHAIR_ENABLED = "CrosshairEnabled"
    const val KEY_CROSSHAIR_STYLE = "CrosshairStyle"
    const val KEY_CROSSHAIR_COLOR = "CrosshairColor"
    const val KEY_CROSSHAIR_SIZE = "CrosshairSize"
    /**
     * The crosshair style, color and size each have a value key above and a separate index key
     * here.
     */
    const val KEY_CROSSHAIR_STYLE_IDX = "CrosshairStyleIdx"
    const val KEY_CROSSHAIR_COLOR_IDX = "CrosshairColorIdx"
    const val KEY_CROSSHAIR_SIZE_IDX = "CrosshairSizeIdx"

    const val KEY_LAST_GAME_MODE = "LastGameMode"
    const val KEY_SHADER_PKGS = "ShaderDriverPkgs"
    const val KEY_GAME_MODE_PKGS = "GameModePkgs"

    const val KEY_PREMIUM_USER = "PremiumUser"
    const val KEY_PREMIUM_HASH = "PremiumHash"
    const val KEY_LANG_RETRY_AFTER = "LangRetryAfter"
    const val KEY_PREMIUM_LAST_VERIFIED = "PremiumLastVerified"

    const val KEY_PREMIUM_SALES_MSG = "PremiumSalesMsg"

    const val KEY_PREMIUM_SALES_OPEN = "PremiumSalesOpen"

    const val KEY_ADS_REMOVED = "AdsRemoved"

    const val KEY_DARK_MODE = "isDarkMode"

    const val KEY_FP_PREV_ADAPTIVE_BATTERY = "FPPrevAdaptiveBattery"

    const val KEY_FIXED_PERF = "FixedPerf"
    const val KEY_FIXED_PERF_AGGRESSIVE = "FixedPerfAggressive"
    const val KEY_THERMAL_DISABLED = "ThermalDisabled"

    const val KEY_FROZEN_APPS = "FrozenApps"

    const val PREV_SETTING_PREFIX = "PrevSetting_"
}
