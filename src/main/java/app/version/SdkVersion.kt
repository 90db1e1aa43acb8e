/*
 * Answers whether the device runs Android S or later, previews included, and on load reads the
 * SDK extension versions on R or newer devices. isAtLeastAndroidS first compares SDK_INT with 31;
 * on R or later with a non-"REL" codename it falls back to comparing the upper-cased codename with
 * "S" as strings, so a preview codename of "S" or "T" also counts.
 */
package app.version

import android.annotation.SuppressLint
import android.os.Build
import android.os.ext.SdkExtensions
import java.util.Locale

/**
 * SDK version checks that also take platform previews into account.
 */
object SdkVersion {
    /** SDK version of Android 11 (R). */
    const val VERSION_CODES_R: Int = Build.VERSION_CODES.R

    /** SDK version of Android 12 (S). */
    const val VERSION_CODES_S: Int = 31

    /** SDK version of Android 13 (Tiramisu). */
    const val VERSION_CODES_TIRAMISU: Int = 33

    // Extension versions can only be queried from Android R on.
    init {
        // One SDK_INT read guards all four calls below, so on a device older than R none of them
        // runs.
        val currentVersion = Build.VERSION.SDK_INT

        if (currentVersion >= VERSION_CODES_R) {
            SdkExtensions.getExtensionVersion(VERSION_CODES_R)
        }


        // Each call is gated on R rather than on its own level, so on an R device the S and
        // Tiramisu values are passed too.
        if (currentVersion >= VERSION_CODES_R) {
            SdkExtensions.getExtensionVersion(VERSION_CODES_S)
        }


        if (currentVersion >= VERSION_CODES_R) {
            SdkExtensions.getExtensionVersion(VERSION_CODES_TIRAMISU)
        }

        if (currentVersion >= VERSION_CODES_R) {
            SdkExtensions.getExtensionVersion(1000000)
        }
    }

    /**
     * Determines whether or not the current device runs Android OS, release [SdkVersion.VERSION_CODES_S] or greater,
     * including preview builds of S.
     *
     * @return `true` for Android S+
     *
     * @see android.os.Build.VERSION_CODES.S
     */
    @SuppressLint("AnnotateVersionCheck")
    fun isAtLeastAndroidS(): Boolean =
        Build.VERSION.SDK_INT >= VERSION_CODES_S || (
                Build.VERSION.SDK_INT >= VERSION_CODES_R
                        && "REL" != Build.VERSION.CODENAME
                        && Build.VERSION.CODENAME.uppercase(Locale.ROOT) >= "S".uppercase(
                    Locale.ROOT
                )
                )
}
