package com.telnelor.official

/**
 * Outcome of reading and classifying a picked extension file.
 */
sealed class BundleRead {
    /** A readable bundle. */
    class Ok(val bundle: PickedBundle) : BundleRead()

    /** Not a readable zip at all. */
    object NotZip : BundleRead()

    /** A zip, but without an APK inside. */
    object NoApk : BundleRead()

    /** The picked URI could not be opened. */
    object Unreadable : BundleRead()
}
