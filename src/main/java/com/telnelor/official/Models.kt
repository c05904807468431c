/*
 * Plain value types shared between features: RAM scan entries, tweak settings with their reset
 * fallbacks, shader and texture data, and picked shell scripts. PickedScript derives its UTF-8
 * bytes once at construction. It counts lines ignoring trailing newlines, so "a\nb\n" and "a\nb"
 * both give 2, and empty text gives 1. ScriptRead is the result of reading a picked file: either a
 * script or one reason it was rejected.
 */
package com.telnelor.official

import android.graphics.drawable.Drawable

/** An app found by the RAM scan, with its memory use in MB. */
data class MemApp(val pkg: String, val label: CharSequence, val icon: Drawable?, val mb: Int)

/**
 * A setting a tweak writes: [ours] is the tweak's value, [fallback] what a
 * reset puts back without a snapshot (null: delete the setting).
 */
data class TweakSetting(val ns: String, val name: String, val ours: String, val fallback: String?) {
    /** Where the value before the tweak is saved. */
    val prefKey: String get() = Prefs.PREV_SETTING_PREFIX + name
}

/** A game's graphics driver state for the shader sheet. */
data class ShaderInfo(val driver: String, val driverSupported: Boolean, val angleInstalled: Boolean)

/** A texture file found in a game's data folder. */
data class TexFile(val path: String, val size: Long)

/** How textures are shrunk: recompressed only, or also scaled by [scale]. */
enum class TexMode(val scale: Float) { RECOMPRESS(1f), SCALE_75(0.75f), SCALE_50(0.5f) }

/** Counts and bytes saved by one shrink run. */
data class TexResult(var changed: Int = 0, var failed: Int = 0, var saved: Long = 0, var cancelled: Boolean = false)

/** A picked shell script, normalised to text. */
class PickedScript(val name: String, val text: String) {
    /** The script as UTF-8 bytes, as staged on the device. */
    val bytes: ByteArray = text.toByteArray(Charsets.UTF_8)

    /** Number of lines in the script. */
    val lineCount: Int get() = text.trimEnd('\n').count { it == '\n' } + 1
}

/** Outcome of reading a picked script. */
sealed class ScriptRead {
    /**
     * Only Ok carries data, and the rejection cases are singletons compared by identity.
     */
    class Ok(val script: PickedScript) : ScriptRead()
    object Unreadable : ScriptRead()
    object Binary : ScriptRead()
    object TooLarge : ScriptRead()
    object Empty : ScriptRead()
}
