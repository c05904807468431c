package com.telnelor.official

// TEMPORARY placeholders so the module builds while the features are written. Removed when merged.
class PickedBundle
class RealtimeMonitorService : android.app.Service() {
    override fun onBind(intent: android.content.Intent?): android.os.IBinder? = null
    companion object { @Volatile var isRunning = false }
}
class CrosshairService : android.app.Service() {
    override fun onBind(intent: android.content.Intent?): android.os.IBinder? = null
    companion object { @Volatile var isRunning = false }
}
class AutoClickService : android.app.Service() {
    override fun onBind(intent: android.content.Intent?): android.os.IBinder? = null
    companion object { @Volatile var isRunning = false }
}
fun MainActivity.showApkInstallSheet() {}
fun MainActivity.showFlagSecureSheet() {}
fun MainActivity.showFreezeAppsSheet() {}
fun MainActivity.restoreAllFrozen() {}
fun MainActivity.showRefreshRateDialog() {}
fun MainActivity.showResolutionModeDialog() {}
fun MainActivity.showCrosshairConfigDialog() {}
fun MainActivity.stopCrosshairService() {}
fun MainActivity.showAutoClickDialog() {}
fun MainActivity.stopAutoClickService() {}
