/*
 * The callback IntentLauncher.queryAndWait hands to its QueryThread: the ffmpeg session callback.
 */
package query

typealias QueryCallback = app.ffmpeg.BackgroundObserver
