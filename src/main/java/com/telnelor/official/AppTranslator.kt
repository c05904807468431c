package com.telnelor.official

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.google.android.gms.tasks.Task
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.Translator
import com.google.mlkit.nl.translate.TranslatorOptions
import java.io.File
import java.util.Locale
import java.util.WeakHashMap
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONObject

/**
 * Automatic app-language translation. The app's English strings are
 * machine-translated on the device (ML Kit Translation) into the system
 * language and the result is cached in filesDir, keyed by a signature of
 * all English sources, so changing a string invalidates the cache.
 * Languages the app ships its own resources for are left alone.
 */
object AppTranslator {

    /**
     * Cache files written with another version are ignored by readCache.
     */
    private const val CACHE_VERSION = 2

    // Resource-name prefixes of strings that belong to shipped libraries
    // (and a few generic names); these are never translated.
    private val LIBRARY_PREFIXES = listOf(
        "abc_", "m3_", "mtrl_", "material_", "common_", "androidx_",
        "appbar_", "bottomsheet_", "bottom_sheet_", "character_counter_",
        "clear_text_", "error_icon_", "exposed_dropdown_", "fab_transformation_",
        "icon_content_", "item_view_role_", "password_toggle_", "path_password_",
        "searchbar_", "searchview_", "side_sheet_", "status_bar_notification_",
        "call_notification_", "copy", "state_busy", "state_collapsed",
        "state_expanded", "state_off", "state_on", "state_mixed", "tab",
        "default_popup_window_title", "dropdown_menu", "range_end",
        "range_start", "in_progress", "not_selected", "selected",
        "template_percent", "navigation_menu", "close_drawer", "close_sheet",
        "app_name",
    )

    // Our own strings that happen to share a library prefix.
    private val APP_PREFIX_EXCEPTIONS = setOf("tab_apps", "tab_system", "tab_frozen")

    private class Loaded(
        val lang: String,
        // String resource id -> translated text.
        val strings: Map<Int, String>,
        // Plurals resource id -> [one, other] translated forms.
        val plurals: Map<Int, Array<String>>,
        // English <-> translated text, for every text the translation changed.
        val enToTr: Map<String, String>,
        val trToEn: Map<String, String>,
    )

    /**
     * Written under the object lock on a background thread and read without it from the main
     * thread.
     */
    @Volatile
    private var loaded: Loaded? = null

    // Translating wrappers cached per base Resources together with the
    // configuration they were made for; a changed configuration gets a
    // new wrapper.
    private val wrapCache = WeakHashMap<Resources, Pair<Configuration, TranslatingResources>>()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var setupJob: Job? = null
    private val main = Handler(Looper.getMainLooper())

    /** Cancels a running translation setup. */
    fun cancelSetup() {
        // The cancelled job still reports onDone(false).
        setupJob?.cancel()
    }

    /** The English source text of a string resource, bypassing translation. */
    fun english(context: Context, id: Int): String {
        val res = context.resources
        return if (res is TranslatingResources) res.rawText(id).toString()
        else context.getString(id)
    }

    fun isActive(): Boolean = loaded != null

    /** Translation for a string resource in the active language, or null
     *  (not active, not in cache). */
    internal fun text(id: Int): String? = loaded?.strings?.get(id)

    /** English form of a translated string (identity when not mapped). */
    fun toEnglish(text: String): String = loaded?.trToEn?.get(text) ?: text

    /** Name of the system language in that language, first letter
     *  capitalized. */
    fun languageDisplayName(): String {
        val locale = Locale.getDefault()
        val name = locale.getDisplayLanguage(locale)
        return if (name.isEmpty()) name else name.replaceFirstChar { it.uppercase(locale) }
    }

    fun needsSetup(context: Context): Boolean {
        // English and languages without an ML Kit model never need setup.
        val target = targetLanguage() ?: return false
        if (hasHandwrittenResources(context)) return false
        return loaded?.lang != target
    }

    /** Plural translation; null when not active or not cached. */
    internal fun plural(id: Int, quantity: Int): String? {
        val forms = loaded?.plurals?.get(id) ?: return null
        // Only two forms are kept, so 0 and every quantity except 1 use the "other" form.
        return if (quantity == 1) forms[0] else forms[1]
    }

    /** Loads the cached translation for the system language, or drops the
     *  translation state when the language is English, unsupported or has
     *  resources of its own. */
    @Synchronized
    fun init(context: Context) {
        val target = targetLanguage()
        if (target == null || hasHandwrittenResources(context)) {
            loaded = null
            // The app's own resources serve this language; drop any leftover cache.
            if (target != null) cacheFile(context.applicationContext, target).delete()
            return
        }
        if (loaded?.lang == target) return
        // Cleared first so a failed read leaves translation inactive rather than on a stale
        // language.
        loaded = null
        val app = context.applicationContext
        // collectEnglish reads through rawText, so an already installed wrapper can't feed
        // translations back in as English.
        loaded = readCache(app, target, collectEnglish(app))
    }

    @Synchronized
    fun startSetup(context: Context, onPhase: (Int) -> Unit, onDone: (Boolean) -> Unit) {
        val target = targetLanguage()
        if (target == null || hasHandwrittenResources(context)) {
            main.post { onDone(false) }
            return
        }
        // The cancelled job still posts its own onDone(false).
        setupJob?.cancel()
        val app = context.applicationContext
        setupJob = scope.launch {
            try {
                // -1 signals the phase before per-item progress, which covers the model download.
                main.post { onPhase(-1) }
                translateAll(app, target) { progress -> main.post { onPhase(progress) } }
                main.post { onDone(true) }
            } catch (e: CancellationException) {
                main.post { onDone(false) }
                throw e
            } catch (e: Exception) {
                main.post { onDone(false) }
            } catch (e: Throwable) {
                main.post { onDone(false) }
                throw e
            }
        }
    }

    /** Replaces English texts, hints and content descriptions in an
     *  inflated view tree with their translations. */
    fun translateTree(root: View) {
        val l = loaded ?: return
        translateViews(l, root)
    }

    @Synchronized
    fun wrap(base: Resources): Resources {
        // Returns base unchanged when nothing is loaded, and never wraps a wrapper twice.
        if (loaded == null || base is TranslatingResources) return base
        val held = wrapCache[base]
        // Configuration equality decides reuse. The stored copy made below keeps the key from
        // changing if base.configuration is later mutated.
        if (held != null && held.first == base.configuration) return held.second
        return TranslatingResources(base).also {
            wrapCache[base] = Configuration(base.configuration) to it
        }
    }

    // ---- internals ----

    /** Suspends until the task completes; fails or cancels along with it. */
    private suspend fun <T> await(task: Task<T>): T =
        suspendCancellableCoroutine { cont ->
            task.addOnSuccessListener { cont.resume(it) }
            task.addOnFailureListener { cont.resumeWithException(it) }
            // A cancelled task cancels the waiting coroutine, which then stops with
            // CancellationException.
            task.addOnCanceledListener { cont.cancel() }
        }

    /** ML Kit language tag of the system language, or null for English and
     *  for languages ML Kit can't translate to. */
    fun targetLanguage(): String? {
        // Java reports some languages by legacy codes ("in", "iw", "ji"). These are mapped below.
        var tag = Locale.getDefault().language
        // Old Android language codes mapped to the tags ML Kit uses.
        tag = when (tag) {
            "in" -> "id"
            "iw" -> "he"
            "ji" -> "yi"
            "nb", "nn" -> "no"
            "fil" -> "tl"
            else -> tag
        }
        if (tag.isEmpty() || tag == "en") return null
        // Null when ML Kit has no model for the tag.
        return TranslateLanguage.fromLanguageTag(tag)
    }

    /** Whether the app ships its own strings for the current locale: true
     *  when a probe string differs from its English form. */
    private fun hasHandwrittenResources(context: Context): Boolean {
        val app = context.applicationContext
        val res = app.resources
        val cfg = Configuration(res.configuration)
        cfg.setLocale(Locale.ENGLISH)
        val en = app.createConfigurationContext(cfg).resources
        // Compares the current locale's raw text with an English configuration. A locale that
        // translates none of the three probes counts as not handwritten.
        return HANDWRITTEN_PROBES.any { rawText(res, it).toString() != en.getText(it).toString() }
    }

    private val HANDWRITTEN_PROBES = intArrayOf(
        R.string.btn_cancel, R.string.btn_save, R.string.btn_apply,
    )

    /** Untranslated text: reads past an installed TranslatingResources. */
    private fun rawText(res: Resources, id: Int): CharSequence =
        if (res is TranslatingResources) res.rawText(id) else res.getText(id)

    private fun rawPlural(res: Resources, id: Int, qty: Int): CharSequence =
        if (res is TranslatingResources) res.rawPlural(id, qty) else res.getQuantityText(id, qty)

    private fun cacheFile(app: Context, lang: String) =
        File(app.filesDir, "i18n_$lang.json")

    private class English(
        val strings: Map<String, String>,
        val plurals: Map<String, Array<String>>,
        val signature: String,
    )

    private fun collectEnglish(app: Context): English {
        val res = app.resources
        val strings = LinkedHashMap<String, String>()
        for (field in R.string::class.java.fields) {
            val name = field.name
            if (isLibraryName(name)) continue
            strings[name] = try {
                rawText(res, field.getInt(null)).toString()
            } catch (e: Exception) {
                // A field whose id can't be read is skipped rather than stored.
                continue
            }
        }
        val plurals = LinkedHashMap<String, Array<String>>()
        for (field in R.plurals::class.java.fields) {
            val name = field.name
            if (isLibraryName(name)) continue
            try {
                val id = field.getInt(null)
                // Quantities 1 and 2 stand for the English "one" and "other" forms.
                plurals[name] = arrayOf(
                    rawPlural(res, id, 1).toString(),
                    rawPlural(res, id, 2).toString(),
                )
            } catch (e: Exception) {
            }
        }
        val canon = buildString {
            strings.forEach { (k, v) -> append(k).append('\u0001').append(v).append('\u0002') }
            plurals.forEach { (k, v) -> append(k).append('\u0001').append(v[0]).append(v[1]).append('\u0002') }
        }
        // A 32-bit hash of every name and English text. Any edit, addition or removal of a
        // collected string changes it, and readCache then rejects the old cache.
        val signature = canon.hashCode().toString()
        return English(strings, plurals, signature)
    }

    /** Resource names owned by shipped libraries; see LIBRARY_PREFIXES. */
    private fun isLibraryName(name: String): Boolean =
        name !in APP_PREFIX_EXCEPTIONS && LIBRARY_PREFIXES.any { name == it || name.startsWith(it) }

    private fun readCache(app: Context, target: String, english: English): Loaded? {
        val file = cacheFile(app, target)
        if (!file.exists()) return null
        return try {
            val json = JSONObject(file.readText())
            // A version or signature mismatch ignores the file but keeps it. The next setup
            // overwrites it.
            if (json.optInt("v") != CACHE_VERSION || json.optString("sig") != english.signature) return null
            val res = app.resources
            val pkg = app.packageName
            val s = json.getJSONObject("s")
            val p = json.getJSONObject("p")
            val strings = HashMap<Int, String>()
            val enToTr = HashMap<String, String>()
            val trToEn = HashMap<String, String>()
            english.strings.forEach { (name, source) ->
                val tr = s.optString(name).takeIf { it.isNotEmpty() } ?: return@forEach
                // Ids are resolved by name, so the cache survives rebuilds that renumber resource
                // ids. A name that no longer exists yields 0 and is skipped.
                val id = res.getIdentifier(name, "string", pkg)
                if (id == 0) return@forEach
                strings[id] = tr
                // Only texts the translation changed enter the live-switch maps.
                if (tr != source) {
                    enToTr[source] = tr
                    // When several English texts translate to the same text, the first one in
                    // field order keeps the reverse mapping.
                    trToEn.putIfAbsent(tr, source)
                }
            }
            val plurals = HashMap<Int, Array<String>>()
            english.plurals.keys.forEach { name ->
                val arr = p.optJSONArray(name) ?: return@forEach
                val id = res.getIdentifier(name, "plurals", pkg)
                // Arrays with fewer than two forms are skipped.
                if (id != 0 && arr.length() >= 2) {
                    plurals[id] = arrayOf(arr.getString(0), arr.getString(1))
                }
            }
            Loaded(target, strings, plurals, enToTr, trToEn)
        } catch (e: Exception) {
            file.delete()   // corrupt cache
            null
        }
    }

    /** Downloads the model if needed, translates every English string and
     *  plural form, writes the cache and loads it. */
    private suspend fun translateAll(
        app: Context, target: String, onProgress: (Int) -> Unit,
    ) {
        val english = collectEnglish(app)
        val translator = Translation.getClient(
            TranslatorOptions.Builder()
                .setSourceLanguage(TranslateLanguage.ENGLISH)
                .setTargetLanguage(target).build()
        )
        try {
            await(translator.downloadModelIfNeeded(DownloadConditions.Builder().build()))
            val strings = LinkedHashMap<String, String>()
            val plurals = LinkedHashMap<String, Array<String>>()
            // Translations of lines already seen, shared by all strings.
            val memo = HashMap<String, String>()
            // Each plural counts twice. For example, 100 strings and 5 plurals give a total of
            // 110.
            val total = english.strings.size + english.plurals.size * 2
            val counter = intArrayOf(0)
            english.strings.forEach { (name, src) ->
                strings[name] = translateText(translator, src, memo)
                tickProgress(counter, total, onProgress)
            }
            english.plurals.forEach { (name, v) ->
                plurals[name] = arrayOf(
                    translateText(translator, v[0], memo).also { tickProgress(counter, total, onProgress) },
                    translateText(translator, v[1], memo).also { tickProgress(counter, total, onProgress) },
                )
            }
            // The state is loaded back from the written file, so a cache that can't be read back
            // fails the setup.
            writeCache(app, target, english, strings, plurals)
        } finally {
            translator.close()
        }
        // Load the fresh cache only if the system language is still the target.
        synchronized(this) {
            // This shares the object lock with init and wrap. If the system language changed
            // during setup, the state stays empty and the check below fails.
            loaded = null
            if (targetLanguage() == target) {
                loaded = readCache(app, target, english)
            }
        }
        check(loaded != null) { "Translation cache could not be loaded" }
    }

    /** Spans kept verbatim through translation: format specifiers, file
     *  extensions, product names and technical abbreviations. */
    private val PROTECTED = Regex(
        "%(?:\\d+\\$)?[sd]|%%|\\." +
            "(?:sh|apks|xapk|apkm|apk|obb)\\b|" +
            "\\b(?:Telnelor|Shizuku|Telegram|Fstrim|Android|" +
            "DNS|RAM|CPU|DPI|FPS|AFK|SDK|API|GB|MB|Hz|" +
            "APKS|XAPK|APKM|APK|OBB|" +
            "ANGLE|GPU|PNG|JPG|WebP|ASTC|ETC|PAK)\\b"
    )

    /** Translates one line with its protected spans masked as {n} tokens.
     *  If that fails or loses tokens, the pieces between the protected spans
     *  are translated one by one; if that fails too, the line stays as is.
     *  Surrounding whitespace is kept. */
    private suspend fun translateLine(
        translator: Translator, line: String,
    ): String {
        val lead = line.takeWhile { it.isWhitespace() }
        val trail = line.takeLastWhile { it.isWhitespace() }
        val body = line.trim()
        // Whitespace-only lines come back unchanged.
        if (body.isEmpty()) return line
        val protectedWords = PROTECTED.findAll(body).map { it.value }.toList()
        var slot = 0
        // Tokens are numbered in order of appearance, so token {n} matches protectedWords[n]. For
        // "Open %s in Shizuku" the masked line is "Open {0} in {1}".
        val masked = PROTECTED.replace(body) { """{${slot++}}""" }
        // All-caps lines are translated in lower case and raised again afterwards.
        val shouted = body.any(Char::isLetter) && body == body.uppercase() && body.length > 2
        val feed = if (shouted) masked.lowercase() else masked
        try {
            val tr = await(translator.translate(feed)).let {
                if (shouted) it.uppercase(Locale.getDefault()) else it
            }
            val placed = restoreTokens(tr, protectedWords)
            // A blank result or lost tokens fall through to the piece-wise path below.
            if (!placed.isNullOrBlank()) return lead + placed + trail
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Fall through to translating the pieces between protected spans.
        }
        return try {
            val out = StringBuilder()
            var at = 0
            // Here the protected spans are copied verbatim between translated pieces, so no tokens
            // need restoring.
            for (m in PROTECTED.findAll(body)) {
                out.append(translatePiece(translator, body.substring(at, m.range.first)))
                out.append(m.value)
                at = m.range.last + 1
            }
            out.append(translatePiece(translator, body.substring(at)))
            lead + out + trail
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            line
        }
    }

    /** Translates a fragment, keeping its surrounding whitespace; fragments
     *  without letters stay as they are. */
    private suspend fun translatePiece(
        translator: Translator, piece: String,
    ): String {
        val body = piece.trim()
        // Letterless fragments, including pure whitespace between spans, are returned unchanged.
        if (body.none(Char::isLetter)) return piece
        val tr = await(translator.translate(body))
        return piece.takeWhile { it.isWhitespace() } +
            tr + piece.takeLastWhile { it.isWhitespace() }
    }

    /** Puts the protected spans back in place of their {n} tokens; null when
     *  a token is unknown, repeated or missing. */
    private fun restoreTokens(
        tr: String, originals: List<String>,
    ): String? {
        if (originals.isEmpty()) return tr
        val used = BooleanArray(originals.size)
        var misplaced = false
        val placed = TOKEN.replace(tr) { m ->
            val k = m.groupValues[1].toIntOrNull() ?: -1
            if (k in originals.indices && !used[k]) {
                used[k] = true
                originals[k]
            } else {
                misplaced = true    // reordering is fine, losing/duplicating isn't
                m.value
            }
        }
        return if (!misplaced && used.all { it }) placed else null
    }

    /**
     * Spaces inside the braces are tolerated because the translator may return "{ 0 }" for "{0}".
     */
    private val TOKEN = Regex("""\{\s*(\p{Nd}+)\s*\}""")

    private fun writeCache(
        app: Context, target: String, english: English,
        strings: Map<String, String>, plurals: Map<String, Array<String>>,
    ) {
        val json = JSONObject()
            .put("v", CACHE_VERSION)
            .put("sig", english.signature)
            .put("s", JSONObject(strings))
            .put("p", JSONObject(plurals.mapValues { JSONArray(listOf(it.value[0], it.value[1])) }))
        // Written under a temporary name first, so a partially written file never carries the
        // cache name.
        val tmp = File(app.filesDir, "i18n_$target.json.tmp")
        tmp.writeText(json.toString())
        tmp.renameTo(cacheFile(app, target))
    }

    private fun tickProgress(
        counter: IntArray, total: Int, onProgress: (Int) -> Unit,
    ) {
        counter[0]++
        if (counter[0] % 8 == 0 || counter[0] == total) {
            // This reports every 8th item and the last one. With a total of 110, item 8 reports 7
            // and item 110 reports 100. When total is 0 it is never called.
            onProgress((counter[0] * 100 / total).coerceIn(0, 100))
        }
    }

    /** Translates a text line by line, keeping its line breaks; lines
     *  without letters stay as they are. */
    private suspend fun translateText(
        translator: Translator, text: String, memo: HashMap<String, String>,
    ): String {
        // Nothing to translate without letters.
        if (text.none(Char::isLetter)) return text
        val out = StringBuilder()
        text.split("\n").forEachIndexed { i, line ->
            if (i > 0) out.append('\n')
            out.append(if (line.any(Char::isLetter)) {
                memo.getOrPut(line) { translateLine(translator, line) }
            } else line)
        }
        return out.toString()
    }

    // ---- live translation ----

    private fun translateViews(l: Loaded, view: View) {
        // EditText text is excluded because it holds user input. Its hint is still translated
        // below.
        if (view is TextView && view !is EditText) {
            // Only exact full-text matches are replaced. Texts the translation left unchanged are
            // not in enToTr and stay as they are.
            view.text?.toString()?.takeIf { it.isNotEmpty() }?.let { l.enToTr[it] }?.let { view.text = it }
        }
        if (view is TextView) {
            view.hint?.toString()?.takeIf { it.isNotEmpty() }?.let { l.enToTr[it] }?.let { view.hint = it }
        }
        view.contentDescription?.toString()?.let { l.enToTr[it] }?.let { view.contentDescription = it }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) translateViews(l, view.getChildAt(i))
        }
    }
}
