/*
 * Loads the app's full-screen ads into AppState: reloadProgress the interstitial
 * (progressLiveData, InterstitialAdLoader), reloadStatus the rewarded ad (statusLiveData,
 * RewardedAdLoader, for the signed-in user). A load is skipped while the slot holds an ad or a
 * load of that kind is running (AppState.ready / AppState.initialized, which the loaders clear).
 */
package reload

import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.firebase.auth.FirebaseAuth
import com.zalnotor.dfstudio.utils.AppState
import com.zalnotor.dfstudio.utils.InterstitialAdLoader
import com.zalnotor.dfstudio.utils.RewardedAdLoader

object Reloader {
    @JvmStatic
    fun reloadProgress() {
        val application = AppState.app ?: return
        if (AppState.ready || AppState.progressLiveData.value != null) return
        AppState.ready = true
        InterstitialAd.load(application, AppState.primaryAdUnitId, AppState.engine, InterstitialAdLoader())
    }

    @JvmStatic
    fun reloadStatus() {
        val application = AppState.app ?: return
        val user = FirebaseAuth.getInstance().currentUser ?: return
        if (AppState.initialized || AppState.statusLiveData.value != null) return
        AppState.initialized = true
        RewardedAd.load(application, AppState.secondaryAdUnitId, AppState.engine, RewardedAdLoader(user))
    }
}
