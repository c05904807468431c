/*
 * Routes string and plural lookups through AppTranslator first and falls back to the packaged text
 * when it returns null; rawText and rawPlural skip AppTranslator.
 */
package com.telnelor.official

import android.content.res.Resources

/**
 * Resources that answer string and plural lookups with AppTranslator's cached
 * translation when it has one; [rawText] and [rawPlural] read the English.
 */
@Suppress("DEPRECATION")
class TranslatingResources(base: Resources) : Resources(base.assets, base.displayMetrics, base.configuration) {

    /**
     * The instance shares the base's assets, metrics and configuration, so fallbacks resolve as
     * the base would.
     */
    override fun getText(id: Int): CharSequence = AppTranslator.text(id) ?: super.getText(id)

    override fun getQuantityText(id: Int, quantity: Int): CharSequence =
        AppTranslator.plural(id, quantity) ?: super.getQuantityText(id, quantity)

    /** The untranslated text of [id]. */
    fun rawText(id: Int): CharSequence = super.getText(id)

    /** The untranslated plural form of [id] for [quantity]. */
    fun rawPlural(id: Int, quantity: Int): CharSequence = super.getQuantityText(id, quantity)
}
