/*
 * Hosts the main screen and the state that the feature extension functions share: overlay flags,
 * the pending APK and the document-picker callback. onCreate sets up translation before inflating
 * the layout, registers the Shizuku permission listener and wires the cards. onResume re-syncs
 * everything that can change while the app is away, including statuses, overlay flags and a
 * waiting APK install.
 */
package com.telnelor.official

import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import es.dmoral.toasty.Toasty

import rikka.shizuku.Shizuku

import java.io.File

/** The one screen: a card per tweak or tool, each with its status badge and reset link. */
class MainActivity : AppCompatActivity() {
    /**
     * These mirror whether each overlay service runs, and onResume resets them from the services'
     * isRunning.
     */
    var isMonitorEnabled = false
    var isCrosshairEnabled = false
    var isAutoClickEnabled = false

    /** Until this elapsedRealtime, onResume leaves the monitor flag alone while its overlay starts. */
    var overlayGraceUntil = 0L
    var lastSalesFlagCheckAt = 0L

    /** An APK waiting for the allow-installs permission; installed on return from settings. */
    var pendingApk: File? = null

    /** Who asked for the picked document ("shell", "apk"), and where its Uri goes. */
    var pickerKind = ""
    /**
     * Set by the caller just before launching documentPicker. The single registered launcher hands
     * every result, null on cancel, to whichever callback is current.
     */
    var onDocumentPicked: ((Uri?) -> Unit)? = null
    /**
     * Registered as a property initializer so it exists before the activity starts, as the
     * activity result API requires.
     */
    val documentPicker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        onDocumentPicked?.invoke(uri)
    }

    private val shizukuPermissionListener = Shizuku.OnRequestPermissionResultListener { _, result ->
        val granted = result == PackageManager.PERMISSION_GRANTED
        Toasty.info(this, getString(if (granted) R.string.toast_shizuku_granted else R.string.toast_shizuku_denied),
            Toast.LENGTH_SHORT, true).show()
        // A grant refreshes the status badges that need Shizuku to read.
        if (granted) fetchSystemStatuses()
    }

    /**
     * Every resource lookup, getString included, goes through AppTranslator's wrapper.
     */
    override fun getResources(): Resources = AppTranslator.wrap(super.getResources())

    override fun onCreate(savedInstanceState: Bundle?) {
        AppTranslator.init(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        AppTranslator.translateTree(findViewById(R.id.main))

        // Removed in onDestroy so Shizuku stops calling into a destroyed activity.
        Shizuku.addRequestPermissionResultListener(shizukuPermissionListener)
        setupClickListeners()
        findViewById<CardView>(R.id.cardShizukuStatus).setOnClickListener {
            if (hasShizukuPermission()) Toasty.success(this, getString(R.string.toast_shizuku_ok), Toast.LENGTH_SHORT, true).show()
        }
        updateDeviceInfo()
        checkForUpdates()
        setupLanguageIfNeeded()
        recheckPremiumOnLaunch()
    }

    override fun onResume() {
        super.onResume()
        refreshPremiumSalesFlag()
        // A change made outside the app (e.g. from the floating resolution panel) shows on return.
        fetchSystemStatuses()
        // Back from the allow-installs settings page: retry the install that was waiting for it.
        pendingApk?.let { apk ->
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || packageManager.canRequestPackageInstalls()) {
                // Cleared before installing so a later resume does not start the same install
                // again. Below Android O no permission is needed.
                pendingApk = null
                installApk(apk)
            }
        }
        // Overlays can be closed from outside the app; the flags follow the services.
        if (SystemClock.elapsedRealtime() >= overlayGraceUntil) isMonitorEnabled = RealtimeMonitorService.isRunning
        isCrosshairEnabled = CrosshairService.isRunning
        isAutoClickEnabled = AutoClickService.isRunning
        findViewById<TextView>(R.id.tvStatusMonitor).text =
            getString(if (isMonitorEnabled) R.string.status_enabled else R.string.status_disabled)
        findViewById<TextView>(R.id.tvStatusCrosshair).text =
            getString(if (isCrosshairEnabled) R.string.status_crosshair else R.string.status_ready)
        findViewById<TextView>(R.id.tvStatusAutoClick).text =
            getString(if (isAutoClickEnabled) R.string.status_autoclick else R.string.status_ready)
        updateDeviceInfo()
    }

    override fun onDestroy() {
        Shizuku.removeRequestPermissionResultListener(shizukuPermissionListener)
        super.onDestroy()
    }
}
