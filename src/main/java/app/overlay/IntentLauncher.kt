/*
 * Holds one class that serves as a small implementation of many interfaces and as a launcher for
 * view intents. Some methods pick their result by the constructor's kind value. The static
 * launchOverlay either passes a ready-made intent straight to launchIntent or builds a view intent
 * from IntentData first, so both routes end in launchIntent. launchIntent reports the outcome to
 * the optional listener and callback. queryAndWait blocks its caller on a barrier that it shares
 * with a QueryThread.
 */
package app.overlay

import analytics.EventLogger
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import androidx.datastore.core.CorruptionException
import bitmaps.BitmapPool
import com.google.android.gms.internal.ads.zzbbw
import com.google.android.gms.internal.measurement.zzmz
import com.google.android.gms.internal.measurement.zznl
import com.google.android.gms.internal.measurement.zznq
import com.google.android.gms.internal.measurement.zznw
import com.google.android.gms.internal.measurement.zznx
import com.google.android.gms.internal.measurement.zzoc
import com.google.android.gms.internal.measurement.zzpa
import com.google.android.gms.internal.measurement.zzpg
import com.google.android.play.core.assetpacks.n_2
import defaults.DefaultValues
import digest.DigestUpdater
import instances.ProvidedInstance
import launch.IntentData
import launch.LaunchCallback
import launch.OverlayListener
import listeners.UpscaleClickListener
import logging.FirestoreLogger
import providers.ValueProvider
import query.QueryCallback
import query.QueryThread
import settings.SettingsHolder
import suppliers.ValueSupplier
import util.LockScreenChecker
import util.WarningLogger
import java.security.MessageDigest
import java.util.concurrent.CyclicBarrier

/**
 * kind is fixed at construction and selects the branch taken by zza and get; the other overrides
 * ignore it.
 */
class IntentLauncher(@JvmField val kind: Int)
: ValueProvider,
  androidx.datastore.core.a_2<Any?>,
  EventLogger,
  n_2,
  UpscaleClickListener,
  BitmapPool,
  DigestUpdater,
  ValueSupplier
{
    // Rethrows the given exception, so this never returns a value.
    override fun c(exception: CorruptionException?): Any? {
        throw exception!!
    }

    // Leaves the digest unchanged and ignores all three arguments.
    override fun updateDigest(given: ByteArray?, value: Any?, md: MessageDigest?) {}

    // Identity mapping: for example, 7 maps to 7.
    override fun mapValue(x: Int): Int { return x }

    // Recycles the bitmap at once instead of keeping it, so the caller must not use it after
    // handing it in.
    override fun putBitmap(bitmap: Bitmap?) {
        bitmap!!.recycle()
    }

    // Nothing is pooled, so this and getBitmap both allocate a fresh bitmap on every call.
    override fun getDirtyBitmap(width: Int, height: Int, config: Bitmap.Config?): Bitmap {
        return Bitmap.createBitmap(width, height, config!!)
    }

    override fun getBitmap(width: Int, height: Int, config: Bitmap.Config?): Bitmap {
        return Bitmap.createBitmap(width, height, config!!)
    }

    override fun trimMemory(i: Int) {}

    // Kinds 11 through 24 each map to one static getter, and any other kind falls to the last
    // branch. Kinds 14, 16, 17, 21 and 22 are converted with toInt before being returned.
    override fun zza(): Any? {
        when (this.kind) {
            11 -> return zznx.zzb()
            12 -> return zzmz.zzb()
            13 -> return zzmz.zzp()
            14 -> return zzmz.zzg().toInt()
            15 -> return zzpa.zze()
            16 -> return zzmz.zzi().toInt()
            17 -> return zzmz.zzh().toInt()
            18 -> return zzmz.zzaq()
            19 -> return zzoc.zzb()
            20 -> return zznw.zzc()
            21 -> return zzmz.zzac().toInt()
            22 -> return zzmz.zzah().toInt()
            23 -> return zzpg.zzd()
            24 -> return zznl.zzb()
            else -> return zznq.zzb()
        }
    }

    // Kind 4 returns the shared DefaultValues object, and every other kind gets a new
    // ProvidedInstance(0) on each call.
    override fun get(): Any? {
        return when (this.kind) {
            4 -> DefaultValues.shared
            else -> return ProvidedInstance(0)
        }
    }

    // Starts the query thread and waits on the barrier shared with it.
    fun queryAndWait(query: Array<String>, callback: QueryCallback) {
        // The barrier has two parties, this caller and the started thread, so await returns only
        // once the thread also reaches it; otherwise the caller stays blocked.
        val cyclicBarrier = CyclicBarrier(2);
        QueryThread(
            cyclicBarrier,
            this,
            query,
            callback
        ).start();
        cyclicBarrier.await();
    }

    override fun clearMemory() {

    }

    // Ignores the bundle and only writes a debug line when debug logging is enabled for that tag.
    override fun logEvent(bundle: Bundle?) {
        if (Log.isLoggable("FirebaseCrashlytics", 3)) {
            Log.d("FirebaseCrashlytics", "Skipping logging Crashlytics event to Firebase, no Firebase Analytics", null)
        }
    }

    companion object {
        @JvmField
        var instance : IntentLauncher? = null

        /**
         * Launches the given Intent.
         *
         * @return whether the Intent was successfully launched.
         */
        @JvmStatic
        fun launchIntent(context: Context, intent: Intent?, listener: OverlayListener?, callback: LaunchCallback?, useDataUri: Boolean): Boolean {
            // The data-URI route uses only the intent's data, and intent must be non-null here.
            if (useDataUri) {
                val data = intent!!.data
                var result: Int
                try {
                    // The listener is notified only if openDataUri returns without throwing.
                    result = LockScreenChecker.openDataUri(context, data)
                    listener?.zzg()
                } catch (e: ActivityNotFoundException) {
                    FirestoreLogger.warn(e.message)
                    result = 6
                }

                // The callback gets the numeric result either way. If openDataUri returns 5,
                // zzb(5) is called and the method returns true; if it throws, zzb(6) is called and
                // the method returns false.
                callback?.zzb(result)
                return result == 5

            } else {
                try {
                    // Only ActivityNotFoundException is caught; any other exception from starting
                    // the intent propagates and neither callback runs.
                    WarningLogger.log("Launching an intent: " + intent!!.toURI())
                    LockScreenChecker.startIntent(context, intent)
                    listener?.zzg()
                    callback?.zza(true)
                    return true
                } catch (e: ActivityNotFoundException) {
                    FirestoreLogger.warn(e.message)
                    callback?.zza(false)
                    return false
                }
            }
        }

        /**
         * Builds an Intent from intent data and launches the Intent.
         *
         * @param context    Context.
         * @param intentData Contains info of what the intent should be.
         * @return Whether the Intent was launched successfully.
         */
        @JvmStatic
        fun launchOverlay(
            context: Context,
            intentData: IntentData?,
            listener: OverlayListener?,
            callback: LaunchCallback?
        ): Boolean {
            // Returns early without touching the listener or the callback.
            if (intentData == null) {
                FirestoreLogger.warn("No intent data for launcher overlay.")
                return false
            }
            zzbbw.zza(context)
            var openIntentInApp = intentData.useDataUri
            // A prebuilt intent takes precedence, and the URL, type, package, component and flags
            // fields are then ignored.
            if (intentData.intent != null) {
                return launchIntent(context, intentData.intent, listener, callback, openIntentInApp)
            }
            val intent = Intent()
            // Without a prebuilt intent a URL is required, and failing here also skips the
            // callback.
            if (TextUtils.isEmpty(intentData.url)) {
                FirestoreLogger.warn("Open GMSG did not contain a URL.")
                return false
            }
            if (!TextUtils.isEmpty(intentData.mimeType)) {
                intent.setDataAndType(Uri.parse(intentData.url), intentData.mimeType)
            } else {
                intent.data = Uri.parse(intentData.url)
            }
            intent.action = Intent.ACTION_VIEW
            if (!TextUtils.isEmpty(intentData.packageName)) {
                intent.setPackage(intentData.packageName)
            }
            if (!TextUtils.isEmpty(intentData.componentName)) {
                val components = intentData.componentName
                // With limit 2, "a.b/.Main" gives ["a.b", ".Main"] and "a/b/c" gives ["a", "b/c"].
                // A value with no slash gives one part and aborts the launch.
                val parts = components!!.split("/", limit = 2)
                if (parts.size < 2) {
                    FirestoreLogger.warn("Could not parse component name from open GMSG: $components")
                    return false
                }
                intent.setClassName(parts[0], parts[1])
            }
            if (!TextUtils.isEmpty(intentData.flags)) {
                try {
                    // The four URI-grant bits are always cleared from the parsed value. For
                    // example, 0x10000001 becomes 0x10000000 because the read-grant bit 0x1 is
                    // dropped.
                    intent.flags = Integer.parseInt(intentData.flags) and (
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                        Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
                    ).inv()
                } catch (e: NumberFormatException) {
                    // On a parse failure the flags stay unset and the launch still proceeds.
                    FirestoreLogger.warn("Could not parse intent flags.")
                }
            }
            // Only the first setting that is true applies, and each cast throws if the stored
            // value is not a Boolean.
            if (SettingsHolder.instance.flags.zza(zzbbw.zzea) as Boolean) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.putExtra("android.support.customtabs.extra.user_opt_out", true)
            } else if (SettingsHolder.instance.flags.zza(zzbbw.zzdZ) as Boolean) {
                LockScreenChecker.prepareIntent(context, intent)
            }

            // If useDataUri is true, launchIntent uses only the data URI, so the type, package,
            // component and flags set above do not take effect.
            return launchIntent(context, intent, listener, callback, openIntentInApp)
        }
    }
}
