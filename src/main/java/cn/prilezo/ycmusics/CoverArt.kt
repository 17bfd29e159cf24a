/*
 * Derives a repeatable cover look from text: coverHue hashes a lowercased seed into a hue,
 * coverPalette turns it into two colours packed as 0xRRGGBB ints, and coverGlyph picks one display
 * character.
 */
package cn.prilezo.ycmusics

import kotlin.math.abs
import kotlin.ranges.coerceIn

internal fun coverHue(seed: String): Int {
    var hash = 0
    for (ch in seed.lowercase()) hash = hash * 31 + ch.code
    // Masking the sign bit keeps overflowed hashes non-negative, so the result stays within
    // 0..359.
    return (hash and Int.MAX_VALUE) % 360
}

internal fun hsvToRgb(hueDeg: Int, saturation: Float, value: Float): Int {
    val s = saturation.coerceIn(0f, 1f)
    val v = value.coerceIn(0f, 1f)
    // Double modulo folds negative hues, e.g. -30 to 330, before splitting the circle into six
    // sectors.
    val h = ((hueDeg % 360) + 360) % 360 / 60f
    val c = v * s
    val x = c * (1f - abs(h % 2f - 1f))
    val m = v - c
    val (r1, g1, b1) =
        when {
            h < 1f -> Triple(c, x, 0f)
            h < 2f -> Triple(x, c, 0f)
            h < 3f -> Triple(0f, c, x)
            h < 4f -> Triple(0f, x, c)
            h < 5f -> Triple(x, 0f, c)
            else -> Triple(c, 0f, x)
        }
    val r = ((r1 + m) * 255f + 0.5f).toInt().coerceIn(0, 255)
    val g = ((g1 + m) * 255f + 0.5f).toInt().coerceIn(0, 255)
    val b = ((b1 + m) * 255f + 0.5f).toInt().coerceIn(0, 255)
    return (r shl 16) or (g shl 8) or b
}

internal fun coverPalette(seed: String): List<Int> {
    val hue = coverHue(seed)
    // The second colour sits 40 degrees further round, more saturated and darker.
    return listOf(
        hsvToRgb(hue, 0.30f, 0.80f),
        hsvToRgb(hue + 40, 0.42f, 0.62f),
    )
}

internal fun coverGlyph(title: String): String {
    val clean = title.trim()
    // Blank titles and titles starting with punctuation show "#".
    if (clean.isEmpty()) return "#"
    val first = clean.first()
    return if (first.isLetterOrDigit()) first.toString() else "#"
}
