/*
 * Draws one track in a list as a Compose row with four parts: a leading selection bar, an optional
 * sequence number, a tappable column with the title and subtitle, and trailing favourite and
 * overflow-menu buttons. Every value comes in through the constructor, and invoke only renders it.
 * Taps, double taps, the favourite toggle and each menu choice are passed back to the caller
 * through callbacks. The one piece of mutable state is menuExpanded, which the caller supplies:
 * the more button sets it to true, and every menu item and dismissal sets it back to false. The
 * compact flag changes paddings, sizes and whether the subtitle sits beside the title or below it.
 */
package cn.prilezo.ycmusics

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cn.prilezo.ycmusics.data.Track

/**
 * All constructor values are plain vals. A changed track, selection, favourite flag or snippet
 * reaches the row only through a new instance. The menuExpanded state is the only value invoke
 * both reads and writes.
 */
internal class TrackRowContent(
    private val compact: Boolean,
    private val selected: Boolean,
    private val index: Int?,
    private val track: Track,
    private val cached: Boolean,
    private val lyricSnippet: String?,
    private val pathSnippet: String?,
    private val onDoubleClick: () -> Unit,
    private val onClick: () -> Unit,
    private val favorite: Boolean,
    private val haptic: HapticFeedback,
    private val onFavoriteClick: () -> Unit,
    private val menuExpanded: MutableState<Boolean>,
    private val onAddToPlaylistClick: () -> Unit,
    private val onRenameFileClick: () -> Unit,
    private val onDeleteFileClick: () -> Unit,
) {

    /**
     * This is an operator so a built instance can be called like a function inside a card. The
     * outer padding is 3dp top and bottom when compact and 6dp otherwise, with a fixed 4dp at the
     * end.
     */
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Row(
            modifier = Modifier.fillMaxWidth()
                .padding(
                    top = if (compact) 3.dp else 6.dp,
                    end = 4.dp,
                    bottom = if (compact) 3.dp else 6.dp,
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            // Selection accent bar on the leading edge
            Box(
                modifier = Modifier
                    .width(2.dp)
                    .height(if (compact) 30.dp else 42.dp)
                    .clip(RoundedCornerShape(topEnd = 4.dp, bottomEnd = 4.dp))
                    .background(
                        color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surface,
                    )
            )
            // When index is null, the number column is left out entirely, and the text column
            // follows the accent bar directly after the 3dp spacing. Otherwise the column width
            // comes from sequenceColumnWidth(index).
            if (index != null) {
                Text(
                    text = "$index",
                    modifier = Modifier.width(sequenceColumnWidth(index)),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Start,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelMedium
                )
            }
            // Search hits take precedence over the regular subtitle
            val subtitle = when {
                // A lyric snippet wins over a path snippet: if both are non-blank, only the lyric
                // one is shown. A null or blank snippet falls through to the next case, so with
                // neither set the subtitle comes from displayTrackSubtitle(track, cached).
                !lyricSnippet.isNullOrBlank() -> "歌词命中：$lyricSnippet"
                !pathSnippet.isNullOrBlank() -> "路径命中：$pathSnippet"
                else -> displayTrackSubtitle(track, cached)
            }
            // Without these wrappers, the gesture coroutine would keep the callbacks from the
            // composition in which it started. It would then call stale handlers until track.path
            // changed.
            val latestOnClick by rememberUpdatedState(onClick)
            val latestOnDoubleClick by rememberUpdatedState(onDoubleClick)
            Column(
                modifier = Modifier
                    .weight(1f)
                    .pointerInput(track.path) {
                        // Keyed on track.path, so the tap detector restarts only when the path
                        // changes; it calls the latest handlers. Because onDoubleTap is set, onTap
                        // fires only after the double-tap timeout passes without a second tap.
                        detectTapGestures(onDoubleTap = { latestOnDoubleClick() }, onTap = { latestOnClick() })
                    },
                verticalArrangement = Arrangement.spacedBy(1.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The favourite state appears in the title text as well as in the icon. For
                // example, with favorite true, a track shown as "Song" gets the title "★ Song".
                val title = buildString {
                    if (favorite) append("★ ")
                    append(
                        displayTrackTitle(track)
                    )
                }
                // In compact mode, the title and subtitle share one line with weights 1 and 0.75.
                // For example, in a 280dp column, 8dp goes to spacing and the remaining 272dp
                // splits into about 155dp for the title and 117dp for the subtitle. When the
                // subtitle is skipped, the title takes the whole width.
                if (compact) {
                    Row(
                        modifier = Modifier,
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The title is always cut to one line with an ellipsis, so long names
                        // never push the subtitle or the trailing buttons out of the row.
                        Text(
                            text = title,
                            modifier = Modifier.weight(1f),
                            fontWeight = FontWeight.SemiBold,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = MaterialTheme.typography.bodyLarge
                        )
                        // This check is false only when there is no search snippet and
                        // displayTrackSubtitle returns a blank string. In that case the title
                        // keeps the full line.
                        if (subtitle.isNotBlank()) {
                            Text(
                                text = subtitle,
                                modifier = Modifier.weight(0.75f),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                textAlign = TextAlign.End,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                } else {
                    // In the normal layout, the title and subtitle are stacked. The subtitle uses
                    // the primary colour, unlike the muted onSurfaceVariant colour in compact
                    // mode.
                    Text(
                        text = title,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.titleMedium
                    )
                    if (subtitle.isNotBlank()) {
                        Text(
                            text = subtitle,
                            color = MaterialTheme.colorScheme.primary,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
            // The trailing actions sit outside the tap-detecting column, so pressing them never
            // triggers onClick or onDoubleClick for the row.
            Row(
                modifier = Modifier
                    .padding(
                        start = 4.dp,
                    ),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(1.dp),
            ) {
                // The button gives LongPress-type haptic feedback before calling onFavoriteClick.
                // Its size is 34dp when compact and 42dp otherwise.
                IconButton(
                    onClick = {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        onFavoriteClick()
                    },
                    modifier = Modifier
                        .size(if (compact) 34.dp else 42.dp)
                        .semantics {
                            // The accessible label lives on the button, and the inner Icon gets a
                            // null description, so a screen reader announces the control only
                            // once. The label switches between the remove-favourite and
                            // add-favourite text to match the current state.
                            contentDescription =
                                if (favorite) "取消收藏" else "收藏"
                        },
                ) {
                    Icon(
                        imageVector = if (favorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                        contentDescription = null
                    )
                }
                // The Box makes the DropdownMenu anchor to the more button, so the menu opens next
                // to it rather than at the row's edge.
                Box {
                    IconButton(
                        onClick = {
                            menuExpanded.value = true
                        },
                        modifier = Modifier
                            .size(42.dp)
                            .semantics {
                                // The track's display title is put into the label so each row's
                                // more button can be told apart when many rows are on screen.
                                contentDescription =
                                    displayTrackTitle(track) + " 的更多操作"
                            },
                    ) {
                        Icon(imageVector = Icons.Filled.MoreVert, contentDescription = null)
                    }
                    // Visibility follows menuExpanded. A tap outside the menu or the back action
                    // goes through onDismissRequest and closes it.
                    DropdownMenu(
                        expanded = menuExpanded.value,
                        onDismissRequest = {
                            menuExpanded.value = false
                        },
                    ) {
                        // Each item first calls its callback and then closes the menu. A dialog
                        // opened by the callback therefore replaces the menu instead of appearing
                        // alongside it.
                        DropdownMenuItem(
                            text = {
                                Text("添加到歌单")
                            },
                            onClick = {
                                onAddToPlaylistClick()
                                menuExpanded.value = false
                            }
                        )
                        DropdownMenuItem(
                            text = {
                                Text("重命名文件")
                            },
                            onClick = {
                                onRenameFileClick()
                                menuExpanded.value = false
                            }
                        )
                        // This item's text uses the theme's error colour, marking it as the one
                        // choice that moves the file away.
                        DropdownMenuItem(
                            text = {
                                Text(
                                    text = "移到系统垃圾桶",
                                    color = MaterialTheme.colorScheme.error,
                                )
                            },
                            onClick = {
                                onDeleteFileClick()
                                menuExpanded.value = false
                            },
                        )
                        // This item calls the same onFavoriteClick as the heart button but gives
                        // no haptic feedback. Its label flips with favorite in the same way.
                        DropdownMenuItem(
                            text = {
                                Text(if (favorite) "取消收藏" else "收藏")
                            },
                            onClick = {
                                onFavoriteClick()
                                menuExpanded.value = false
                            }
                        )
                    }
                }
            }
        }
    }

}
