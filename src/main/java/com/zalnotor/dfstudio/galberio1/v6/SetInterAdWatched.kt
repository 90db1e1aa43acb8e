/*
 * Suspends for sixty seconds, then sets swapRunningLive back to false.
 */
package com.zalnotor.dfstudio.galberio1.v6

import kotlinx.coroutines.delay

// Clears the flag one minute after the interstitial ad was watched
suspend fun V6VideoSwapper.setInterAdWatched(){
    delay(60000L)
    interAdLive.value = false
}
