// Stand-in for AndroidX WorkManager (no registry here serves it), a small working replacement:
// each unique periodic work runs its worker at once on a background daemon thread, then once each
// repeat interval; a retry runs it again after the linear backoff. Constraints are kept on the
// request and taken as met.
package androidx.work

import android.content.Context
import kotlinx.coroutines.runBlocking
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class WorkManager private constructor(private val context: Context) {
    private val executor = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "WorkManager").apply { isDaemon = true }
    }
    private val works = HashMap<String, UniqueWork>()

    private inner class UniqueWork(private val request: PeriodicWorkRequest) {
        @Volatile
        private var cancelled = false
        @Volatile
        private var future: ScheduledFuture<*>? = null
        private var runAttemptCount = 0

        fun schedule(delayMillis: Long) {
            future = executor.schedule(::run, delayMillis, TimeUnit.MILLISECONDS)
        }

        private fun run() {
            if (cancelled) return
            val worker = request.workerClass
                .getConstructor(Context::class.java, WorkerParameters::class.java)
                .newInstance(context, WorkerParameters(runAttemptCount))
            val delayMillis = if (runBlocking { worker.doWork() } == CoroutineWorker.Result.RETRY) {
                request.backoffDelayMillis * ++runAttemptCount
            } else {
                runAttemptCount = 0
                request.intervalMillis
            }
            if (!cancelled) schedule(delayMillis)
        }

        fun cancel() {
            cancelled = true
            future?.cancel(false)
        }
    }

    /** REPLACE: the work under that name is cancelled and the request scheduled in its place. */
    @Synchronized
    fun enqueueUniquePeriodicWork(
        uniqueWorkName: String,
        existingPeriodicWorkPolicy: ExistingPeriodicWorkPolicy,
        request: PeriodicWorkRequest
    ) {
        works.remove(uniqueWorkName)?.cancel()
        works[uniqueWorkName] = UniqueWork(request).apply { schedule(0) }
    }

    @Synchronized
    fun cancelUniqueWork(uniqueWorkName: String) {
        works.remove(uniqueWorkName)?.cancel()
    }

    companion object {
        private var instance: WorkManager? = null

        /** One per process. */
        @Synchronized
        fun getInstance(context: Context): WorkManager =
            instance ?: WorkManager(context.applicationContext).also { instance = it }
    }
}
