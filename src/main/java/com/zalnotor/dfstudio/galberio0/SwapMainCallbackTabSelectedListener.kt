/*
 * The V6 tab strips' selection listener (TabSelectedListener) under the name the video-swap screen
 * (V6SwapMainFragment, kind 4) uses.
 */
package com.zalnotor.dfstudio.galberio0

typealias SwapMainCallbackTabSelectedListener = TabSelectedListener
