// Stand-in for the Unity Ads SDK (not served on Maven Central): only what the app calls.
// There is no ad network here, so every interstitial "plays" and completes at once.
package com.unity3d.ads

import android.app.Activity

/** Receives the outcome of [UnityAds.show]. */
interface IUnityAdsShowListener {
    fun onUnityAdsShowFailure(placementId: String, error: UnityAds.UnityAdsShowError, message: String)
    fun onUnityAdsShowStart(placementId: String)
    fun onUnityAdsShowClick(placementId: String)
    fun onUnityAdsShowComplete(placementId: String, state: UnityAds.UnityAdsShowCompletionState)
}

object UnityAds {
    enum class UnityAdsShowCompletionState { SKIPPED, COMPLETED }
    enum class UnityAdsShowError { NOT_INITIALIZED, NOT_READY, INTERNAL_ERROR }

    /** Starts the ad for [placementId]; here it starts and completes on the spot. */
    fun show(activity: Activity, placementId: String, listener: IUnityAdsShowListener) {
        // Unity Ads calls back after playback, or with onUnityAdsShowFailure when not ready; this
        // never fails.
        listener.onUnityAdsShowStart(placementId)
        listener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED)
    }
}
