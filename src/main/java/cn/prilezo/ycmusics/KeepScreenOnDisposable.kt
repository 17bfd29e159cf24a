/*
 * Clears the view's keep-screen-on flag when the owning effect leaves composition.
 */
package cn.prilezo.ycmusics

import android.view.View

import androidx.compose.runtime.DisposableEffectResult

public class KeepScreenOnDisposable(private val view: View) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
    }

}
