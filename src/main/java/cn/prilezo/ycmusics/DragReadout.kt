package cn.prilezo.ycmusics

internal class DragReadout {
    /**
     * Running drag totals for one gesture, both starting at zero.
     */
    var totalX: Float = 0f
    var totalY: Float = 0f

    /** Whether a child claimed this gesture's drag. */
    var claimedByChild: Boolean = false
}
