/*
 * Measures how often the gyroscope delivers samples, runs two shell commands through runShell,
 * then measures again and reports both rates. fixGyroDelay drives this inside the activity's
 * lifecycle scope, calling measureGyroRateHz before and after the IO-dispatched commands and then
 * showGyroResult. The progress sheet is dismissed on every exit path.
 */
package com.telnelor.official

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import es.dmoral.toasty.Toasty
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * showGyroResult picks the good verdict only when the after rate is at least this value, so 99 Hz
 * gets the low verdict.
 */
private const val GYRO_HEALTHY_MIN_HZ = 100
/**
 * Length of each sampling window, and also the divisor that turns the sample count into a
 * per-second rate.
 */
private const val GYRO_MEASURE_MS = 1_000L

/**
 * Reads the live gyro output rate before/after, re-enables the sensor service
 * and turns off the global low-power setting, then shows a before-vs-after result.
 */
fun MainActivity.fixGyroDelay() {
    // Without Shizuku permission the function returns quietly and shows no sheet.
    if (!hasShizukuPermission(this)) return
    val progress = ProgressSheet(this)
        .icon(R.drawable.ic_gamepad)
        .title(getString(R.string.dlg_gyro_working))
        .message(getString(R.string.dlg_gyro_working_msg))
    progress.show(cancellable = true)

    lifecycleScope.launch {
        try {
            val before = measureGyroRateHz()
            if (before == null) {
                progress.dismiss()
                Toasty.error(this@fixGyroDelay, getString(R.string.gyro_not_found), Toast.LENGTH_LONG, true).show()
                return@launch
            }
            // The shell commands run on the IO dispatcher, and execution returns to the calling
            // context before the second measurement.
            withContext(Dispatchers.IO) {
                runShell(this@fixGyroDelay, "dumpsys sensorservice enable")
                runShell(this@fixGyroDelay, "settings put global low_power 0")
            }
            // If the second measurement finds no sensor, the before rate is reused, so the result
            // reports no change.
            val after = measureGyroRateHz() ?: before
            progress.dismiss()

            findViewById<TextView>(R.id.tvStatusGyro).text = getString(R.string.status_gyro, after)
            showGyroResult(before, after)
        } finally {
            // Also dismisses the sheet on failure or cancellation.
            progress.dismiss()
        }
    }
}

/**
 * Counts TYPE_GYROSCOPE samples over [GYRO_MEASURE_MS] and returns the rate in
 * Hz, or null if no gyro sensor is present or the listener can't be registered.
 */
private suspend fun MainActivity.measureGyroRateHz(): Int? {
    val sm = getSystemService(Context.SENSOR_SERVICE) as SensorManager
    val gyro = sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE) ?: return null
    val count = AtomicInteger(0)
    val listener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) { count.incrementAndGet() }
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }
    if (!sm.registerListener(listener, gyro, SensorManager.SENSOR_DELAY_FASTEST)) return null
    // The finally block unregisters the listener even when cancellation interrupts the delay.
    try { delay(GYRO_MEASURE_MS) } finally { sm.unregisterListener(listener) }
    // Converts the count to hertz: 250 samples in 1000 ms gives 250 × 1000 / 1000 = 250 Hz.
    return ((count.get() * 1_000L) / GYRO_MEASURE_MS).toInt()
}

private fun MainActivity.showGyroResult(before: Int, after: Int) {
    val healthy = after >= GYRO_HEALTHY_MIN_HZ
    val verdict = if (healthy) getString(R.string.gyro_result_good, after, before)
                  else getString(R.string.gyro_result_low, after, before)
    Sheet(this)
        .icon(R.drawable.ic_gamepad)
        .title(getString(R.string.dlg_gyro_result))
        .message(verdict)
        .button(getString(R.string.btn_close), style = SheetStyle.PRIMARY)
        .onDismiss { showInterstitialAd() }
        .show()
}
