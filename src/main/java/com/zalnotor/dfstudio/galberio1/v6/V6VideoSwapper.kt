/*
 * The video swapper of the V6 screens under the name v6/SwapFaces and v6/SetInterAdWatched give it:
 * swapdevice.SwapMediaViewModel.
 */
package com.zalnotor.dfstudio.galberio1.v6

typealias V6VideoSwapper = com.zalnotor.dfstudio.galberio1.swapdevice.SwapMediaViewModel
