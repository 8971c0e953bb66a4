// Stand-in for AndroidX WorkManager's coroutine worker (no registry here serves it): WorkManager.kt
// creates it through its (Context, WorkerParameters) constructor and runs doWork.
package androidx.work

import android.content.Context

class WorkerParameters(val runAttemptCount: Int)

abstract class CoroutineWorker(appContext: Context, private val params: WorkerParameters) {
    val runAttemptCount: Int
        get() = params.runAttemptCount

    abstract suspend fun doWork(): Result

    enum class Result {
        SUCCESS, RETRY, FAILURE;

        companion object {
            fun success() = SUCCESS
            fun retry() = RETRY
            fun failure() = FAILURE
        }
    }
}
