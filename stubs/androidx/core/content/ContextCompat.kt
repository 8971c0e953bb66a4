// Stand-in for AndroidX Core's ContextCompat (no registry here serves it): a replacement that asks
// the platform's Context.checkPermission for this process.
package androidx.core.content

import android.content.Context
import android.os.Process

object ContextCompat {
    fun checkSelfPermission(context: Context, permission: String): Int =
        context.checkPermission(permission, Process.myPid(), Process.myUid())
}
