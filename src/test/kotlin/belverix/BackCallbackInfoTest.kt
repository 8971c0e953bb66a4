/*
 * Checks that BackCallbackInfo equals another built from the same callback and owner, differs for
 * another callback, and prints the callback through its own toString.
 */
package belverix

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class BackCallbackInfoTest {
    @Test
    fun equalByCallbackAndOwnerWithItsLabel() {
        val callback = object : BackPressedCallback() {
            override fun toString() = "back"
        }
        val info = BackCallbackInfo(callback, null)
        assertEquals(BackCallbackInfo(callback, null), info)
        assertNotEquals(BackCallbackInfo(object : BackPressedCallback() {}, null), info)
        assertEquals("OnBackPressedCallbackInfo(callback=back, owner=null)", info.toString())
    }
}
