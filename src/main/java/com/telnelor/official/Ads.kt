package com.telnelor.official

import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds
import com.unity3d.ads.adplayer.AdTaskRemovalDetectionService

private const val INTERSTITIAL_PLACEMENT = "Interstitial_Android"

/**
 * Shows an interstitial ad, then runs [onDone]. Premium users see no ad. The
 * task-removal service watches the show: when the user swiped the app away
 * during the ad, [onDone] is skipped.
 */
fun MainActivity.showInterstitialAd(onDone: () -> Unit = {}) {
    if (isPremium()) { onDone(); return }
    val activity = this
    AdTaskRemovalDetectionService.start(activity)
    fun afterAd() {
        AdTaskRemovalDetectionService.stop(activity)
        if (!AdTaskRemovalDetectionService.consumeTaskRemoved() && !activity.isFinishing) onDone()
    }
    UnityAds.show(activity, INTERSTITIAL_PLACEMENT, object : IUnityAdsShowListener {
        override fun onUnityAdsShowStart(placementId: String) {}
        override fun onUnityAdsShowClick(placementId: String) {}
        override fun onUnityAdsShowComplete(placementId: String, state: UnityAds.UnityAdsShowCompletionState) = afterAd()
        override fun onUnityAdsShowFailure(placementId: String, error: UnityAds.UnityAdsShowError, message: String) = afterAd()
    })
}

/** @see MainActivity.showInterstitialAd */
@JvmName("showInterstitialAdOf")
fun showInterstitialAd(activity: MainActivity, onDone: () -> Unit = {}) = activity.showInterstitialAd(onDone)
