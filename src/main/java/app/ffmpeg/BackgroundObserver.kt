/*
 * Callback of one ffmpeg run started through IntentLauncher.queryAndWait (query.QueryThread): the
 * outcome (success, failure or cancel) and the statistics of the running command, each delivered on
 * the main thread.
 */
package app.ffmpeg

interface BackgroundObserver {
    fun onSuccess()

    fun onFailure()

    fun cancel()

    fun onStatistics(statistics: Statistics)

    fun onLog(log: LogMessage) {}
}
