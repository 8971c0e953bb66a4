/*
 * Holds one back-gesture sample: touch position, progress, swipe edge and frame time. The second
 * constructor copies each field from a NavigationEvent, and toString prints the label
 * BackEventCompat.
 */
package belverix

import navigation.NavigationEvent

class BackEvent(
    val touchX: Float,
    val touchY: Float,
    val progress: Float,
    val swipeEdge: Int,
    val frameTimeMillis: Long
) {
    constructor(navigationEvent: NavigationEvent) : this(
        touchX = navigationEvent.touchX,
        touchY = navigationEvent.touchY,
        progress = navigationEvent.progress,
        swipeEdge = navigationEvent.swipeEdge,
        frameTimeMillis = navigationEvent.frameTimeMillis
    )

    override fun toString(): String {
        return "BackEventCompat(touchX=$touchX, touchY=$touchY, progress=$progress, swipeEdge=$swipeEdge, frameTimeMillis=$frameTimeMillis)"
    }

    companion object
}
