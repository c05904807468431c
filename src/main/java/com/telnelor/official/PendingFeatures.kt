package com.telnelor.official

// TEMPORARY placeholders so the module builds while the features are written. Removed when merged.
class PickedBundle
fun MainActivity.showApkInstallSheet() {}
fun MainActivity.showFlagSecureSheet() {}
fun MainActivity.showFreezeAppsSheet() {}
fun MainActivity.restoreAllFrozen() {}
