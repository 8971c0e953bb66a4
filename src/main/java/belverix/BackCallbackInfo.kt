/*
 * Pairs a back-pressed callback with an optional lifecycle owner, and its toString prints the
 * label OnBackPressedCallbackInfo.
 */
package belverix

import androidx.lifecycle.LifecycleOwner
import navigation.BaseCallbackInfo

data class BackCallbackInfo(
    val callback: BackPressedCallback,
    val owner: LifecycleOwner?
) : BaseCallbackInfo() {
    override fun toString(): String {
        return "OnBackPressedCallbackInfo(callback=$callback, owner=$owner)"
    }
}
