/*
 * The observer of the online upload's progress on the video-swap screen (V6SwapMainFragment,
 * kind 11): the callback over a kind that only receives the value (JobSuccessCallback).
 */
package com.zalnotor.dfstudio.galberio0

typealias GalbeRioCallback = JobSuccessCallback
