package navigation

/**
 * One step of a back gesture: where it is touched, how far it has gone, from which edge and when.
 */
class NavigationEvent(
    val touchX: Float,
    val touchY: Float,
    val progress: Float,
    val swipeEdge: Int,
    val frameTimeMillis: Long
)
