/*
 * Supplies shared button content: one Compose text label, usable inside a button's row scope.
 */
package cn.prilezo.ycmusics

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val CancelButtonContent: @Composable RowScope.() -> Unit = {
    Text("取消")
}
