/*
 * Tracks a count of outstanding reporters and, when the count falls to zero, posts one run to the
 * executor that calls reportFullyDrawn and then marks the state fully drawn. One lock guards all
 * of the state, and reportFullyDrawn and the listeners run while that lock is held. Listeners
 * added before the fully drawn point are queued until markFullyDrawn, and later ones run at once.
 * After that point, adding or removing reporters has no effect.
 */
package belverix

import java.util.concurrent.Executor

class BackDispatcher(
    private val executor: Executor,
    private val reportFullyDrawn: () -> Unit
) {
    private var pendingCount: Int = 0
    private var scheduled: Boolean = false
    private var fullyDrawn: Boolean = false
    private val lock = Any()
    private val listeners: MutableList<() -> Unit> = ArrayList()

    private val dispatchRunnable = object : Runnable {
        override fun run() {
            dispatchIfIdle()
        }
    }

    fun addReporter() {
        synchronized(lock) {
            if (!fullyDrawn) {
                pendingCount++
            }
        }
    }

    fun removeReporter() {
        synchronized(lock) {
            // The scheduled flag keeps a second runnable from being posted while one is still
            // waiting on the executor.
            if (!fullyDrawn && pendingCount > 0) {
                pendingCount--
                if (pendingCount == 0 && !scheduled) {
                    scheduled = true
                    executor.execute(dispatchRunnable)
                }
            }
        }
    }

    fun addOnReportDrawnListener(listener: () -> Unit) {
        synchronized(lock) {
            if (fullyDrawn) {
                listener()
            } else {
                listeners.add(listener)
            }
        }
    }

    private fun dispatchIfIdle() {
        synchronized(lock) {
            scheduled = false
            // The count can rise again before the run starts. For example, removeReporter takes it
            // from 1 to 0 and posts, then addReporter makes it 1, and this run returns without
            // reporting.
            if (pendingCount != 0 || fullyDrawn) {
                return
            }
            reportFullyDrawn()
            // markFullyDrawn takes the same lock again, which works because JVM monitors are
            // reentrant.
            markFullyDrawn()
        }
    }

    fun markFullyDrawn() {
        synchronized(lock) {
            fullyDrawn = true
            for (listener in listeners) {
                listener()
            }
            listeners.clear()
        }
    }

    fun isFullyDrawn(): Boolean {
        synchronized(lock) {
            return fullyDrawn
        }
    }
}
