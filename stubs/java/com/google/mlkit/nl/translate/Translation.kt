// Stand-in for ML Kit Translation (not served on Maven Central): the "translation" marks each text with its target tag.
package com.google.mlkit.nl.translate

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.DownloadConditions
import java.io.Closeable

/** Language tags the translator knows. */
object TranslateLanguage {
    const val ENGLISH = "en"

    private val SUPPORTED = (
        "af ar be bg bn ca cs cy da de el en eo es et fa fi fr ga gl gu he hi hr ht hu id is it ja " +
            "ka kn ko lt lv mk mr ms mt nl no pl pt ro ru sk sl sq sv sw ta te th tl tr uk ur vi zh"
        ).split(' ').toSet()

    /** The tag itself when a model exists for it, else null. */
    @JvmStatic
    fun fromLanguageTag(tag: String): String? = tag.takeIf { it in SUPPORTED }
}

/** Source and target language of a translator. */
class TranslatorOptions private constructor(val sourceLanguage: String, val targetLanguage: String) {
    /** Collects the two languages. */
    class Builder {
        private var source = TranslateLanguage.ENGLISH
        private var target = TranslateLanguage.ENGLISH

        /** Sets the language translated from. */
        fun setSourceLanguage(tag: String) = apply { source = tag }

        /** Sets the language translated to. */
        fun setTargetLanguage(tag: String) = apply { target = tag }

        /** The options built so far. */
        fun build() = TranslatorOptions(source, target)
    }
}

/** Hands out translators. */
object Translation {
    /** A translator for [options]. */
    @JvmStatic
    fun getClient(options: TranslatorOptions) = Translator(options)
}

/** Translates text from the source to the target language by prefixing "[target] ". */
class Translator internal constructor(private val options: TranslatorOptions) : Closeable {
    @Volatile
    private var closed = false

    /** Succeeds at once: the stand-in needs no model files. */
    fun downloadModelIfNeeded(conditions: DownloadConditions): Task<Void> =
        if (closed) Tasks.forException(IllegalStateException("Translator closed")) else Tasks.forResult(null)

    /** [text] marked with the target tag; the text itself, {n} tokens included, is kept. */
    fun translate(text: String): Task<String> = when {
        closed -> Tasks.forException(IllegalStateException("Translator closed"))
        options.sourceLanguage == options.targetLanguage -> Tasks.forResult(text)
        else -> Tasks.forResult("[${options.targetLanguage}] $text")
    }

    /** Releases the translator; later calls fail. */
    override fun close() {
        closed = true
    }
}
