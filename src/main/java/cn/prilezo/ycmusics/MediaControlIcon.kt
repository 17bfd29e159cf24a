/*
 * Draws five playback glyphs as plain shapes on a Canvas and attaches a spoken description to
 * each. Every glyph is placed by fractions of the canvas size, so it scales to any size.
 */
package cn.prilezo.ycmusics

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import kotlin.math.min

/**
 * Draws a playback glyph in tint, filling the size the modifier gives.
 */
@Composable
fun MediaControlIcon(glyph: PlaybackGlyph, tint: Color, modifier: Modifier = Modifier) {
    val description = when (glyph) {
        PlaybackGlyph.Previous -> "上一首"
        PlaybackGlyph.Play -> "播放"
        PlaybackGlyph.Pause -> "暂停"
        PlaybackGlyph.Next -> "下一首"
        PlaybackGlyph.More -> "更多"
    }
    // The description is set through the canvas semantics, since a Canvas has no text for screen
    // readers to read.
    Canvas(modifier.semantics { contentDescription = description }) {
        val w = size.width
        val h = size.height
        when (glyph) {
            // A right-pointing triangle; on a 24 by 24 canvas its corners are (4.8, 2.4), (21.6,
            // 12) and (4.8, 21.6).
            PlaybackGlyph.Play -> drawPath(
                Path().apply {
                    moveTo(w * 0.2f, h * 0.1f)
                    lineTo(w * 0.9f, h * 0.5f)
                    lineTo(w * 0.2f, h * 0.9f)
                    close()
                },
                tint
            )
            PlaybackGlyph.Pause -> {
                // Two bars 22% wide: the first ends at 40% and the second starts at 60%, leaving a
                // 20% gap in the middle.
                drawRect(tint, Offset(w * 0.18f, h * 0.1f), Size(w * 0.22f, h * 0.8f))
                drawRect(tint, Offset(w * 0.6f, h * 0.1f), Size(w * 0.22f, h * 0.8f))
            }
            PlaybackGlyph.Previous -> {
                // A bar from 10% to 24% of the width, then a left-pointing triangle whose tip at
                // 28% leaves a 4% gap.
                drawRect(tint, Offset(w * 0.1f, h * 0.12f), Size(w * 0.14f, h * 0.76f))
                drawPath(
                    Path().apply {
                        moveTo(w * 0.9f, h * 0.12f)
                        lineTo(w * 0.28f, h * 0.5f)
                        lineTo(w * 0.9f, h * 0.88f)
                        close()
                    },
                    tint
                )
            }
            PlaybackGlyph.Next -> {
                // This mirrors Previous: a bar from 76% to 90% and a triangle tip at 72%, again
                // with a 4% gap.
                drawRect(tint, Offset(w * 0.76f, h * 0.12f), Size(w * 0.14f, h * 0.76f))
                drawPath(
                    Path().apply {
                        moveTo(w * 0.1f, h * 0.12f)
                        lineTo(w * 0.72f, h * 0.5f)
                        lineTo(w * 0.1f, h * 0.88f)
                        close()
                    },
                    tint
                )
            }
            PlaybackGlyph.More -> {
                // The radius uses the shorter side so the dots stay inside a non-square canvas. On
                // 24 by 24 it is 2.4, and centres 7.2 apart keep the dots separate.
                val radius = min(w, h) * 0.1f
                for (x in listOf(0.2f, 0.5f, 0.8f)) {
                    drawCircle(tint, radius, Offset(w * x, h * 0.5f))
                }
            }
        }
    }
}
