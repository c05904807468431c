// Stand-in for ML Kit's DownloadConditions (ML Kit is not served on Maven Central): the conditions a model download waits for.
package com.google.mlkit.common.model

/** Conditions for a model download; the stand-in's models need none. */
class DownloadConditions private constructor() {
    /** Builds the (empty) conditions. */
    class Builder {
        /** The conditions built so far. */
        fun build() = DownloadConditions()
    }
}
