/*
 * Checks that a BackEvent built from a NavigationEvent keeps all five of its values, read back
 * through its string form.
 */
package belverix

import navigation.NavigationEvent
import org.junit.Assert.assertEquals
import org.junit.Test

class BackEventTest {
    @Test
    fun copiesTheNavigationEventFieldForField() {
        val event = BackEvent(NavigationEvent(1.5f, 2.5f, 0.25f, 1, 42L))
        assertEquals(
            "BackEventCompat(touchX=1.5, touchY=2.5, progress=0.25, swipeEdge=1, frameTimeMillis=42)",
            event.toString()
        )
    }
}
