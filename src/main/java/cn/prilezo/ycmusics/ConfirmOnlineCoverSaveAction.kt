/*
 * Wraps confirming the online cover save in the view model as a no-argument callback.
 */
package cn.prilezo.ycmusics

class ConfirmOnlineCoverSaveAction(
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.confirmOnlineCoverSave()
    }
}
