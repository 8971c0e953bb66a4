// Stand-in for AndroidX Core's NotificationCompat (no registry here serves it): a replacement that
// hands each call on to the platform's android.app.Notification.Builder.
package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context

object NotificationCompat {
    const val VISIBILITY_PUBLIC = Notification.VISIBILITY_PUBLIC
    @Suppress("DEPRECATION")
    const val PRIORITY_LOW = Notification.PRIORITY_LOW
    const val CATEGORY_SERVICE = Notification.CATEGORY_SERVICE

    @Suppress("DEPRECATION")
    class Builder(context: Context, channelId: String) {
        /**
         * NotificationCompat works on older API levels, but this stub calls the platform builder
         * directly, so it needs API 26 for the channel constructor and API 31 for setSilent.
         */
        private val builder = Notification.Builder(context, channelId)

        fun setContentTitle(title: CharSequence) = apply { builder.setContentTitle(title) }
        fun setContentText(text: CharSequence) = apply { builder.setContentText(text) }
        fun setSmallIcon(icon: Int) = apply { builder.setSmallIcon(icon) }
        fun setOngoing(ongoing: Boolean) = apply { builder.setOngoing(ongoing) }
        fun setSilent(silent: Boolean) = apply { builder.setSilent(silent) }
        fun setVisibility(visibility: Int) = apply { builder.setVisibility(visibility) }
        fun setPriority(priority: Int) = apply { builder.setPriority(priority) }
        fun setCategory(category: String) = apply { builder.setCategory(category) }
        fun setAutoCancel(autoCancel: Boolean) = apply { builder.setAutoCancel(autoCancel) }
        fun setShowWhen(show: Boolean) = apply { builder.setShowWhen(show) }
        fun setContentIntent(intent: PendingIntent) = apply { builder.setContentIntent(intent) }
        fun build(): Notification = builder.build()
    }
}
