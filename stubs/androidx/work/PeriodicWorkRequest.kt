// Stand-in for AndroidX WorkManager's requests and their settings (no registry here serves it):
// plain values that WorkManager.kt reads; constraints are kept and taken as met.
package androidx.work

import java.util.concurrent.TimeUnit

enum class NetworkType { CONNECTED }

enum class BackoffPolicy { LINEAR }

enum class ExistingPeriodicWorkPolicy { REPLACE }

class Constraints(val requiredNetworkType: NetworkType?, val requiresBatteryNotLow: Boolean) {
    class Builder {
        private var requiredNetworkType: NetworkType? = null
        private var requiresBatteryNotLow = false

        fun setRequiredNetworkType(networkType: NetworkType) = apply { requiredNetworkType = networkType }

        fun setRequiresBatteryNotLow(requiresBatteryNotLow: Boolean) =
            apply { this.requiresBatteryNotLow = requiresBatteryNotLow }

        fun build() = Constraints(requiredNetworkType, requiresBatteryNotLow)
    }
}

class PeriodicWorkRequest(
    val workerClass: Class<out CoroutineWorker>,
    val intervalMillis: Long,
    val constraints: Constraints?,
    val tags: Set<String>,
    val backoffPolicy: BackoffPolicy,
    val backoffDelayMillis: Long
) {
    class Builder(
        private val workerClass: Class<out CoroutineWorker>,
        repeatInterval: Long,
        repeatIntervalTimeUnit: TimeUnit
    ) {
        /**
         * Any interval is kept as given; WorkManager raises a periodic interval below fifteen
         * minutes to fifteen minutes.
         */
        private val intervalMillis = repeatIntervalTimeUnit.toMillis(repeatInterval)
        private var constraints: Constraints? = null
        private val tags = LinkedHashSet<String>()
        /**
         * Without setBackoffCriteria, the backoff here is linear with zero delay; WorkManager
         * defaults to exponential backoff of thirty seconds.
         */
        private var backoffPolicy = BackoffPolicy.LINEAR
        private var backoffDelayMillis = 0L

        fun setConstraints(constraints: Constraints) = apply { this.constraints = constraints }

        fun addTag(tag: String) = apply { tags.add(tag) }

        fun setBackoffCriteria(backoffPolicy: BackoffPolicy, backoffDelay: Long, timeUnit: TimeUnit) = apply {
            this.backoffPolicy = backoffPolicy
            backoffDelayMillis = timeUnit.toMillis(backoffDelay)
        }

        fun build() =
            PeriodicWorkRequest(workerClass, intervalMillis, constraints, tags, backoffPolicy, backoffDelayMillis)
    }
}
