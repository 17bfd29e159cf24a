/*
 * Picks the lyric-match button text: "使用此歌词" only when previewing with the editor hidden,
 * otherwise "开始匹配".
 */
package cn.prilezo.ycmusics

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class LyricMatchButtonLabel(
    private val isPreview: Boolean,
    private val showEditor: Boolean
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(if (isPreview && !showEditor) "使用此歌词" else "开始匹配")
    }
}
