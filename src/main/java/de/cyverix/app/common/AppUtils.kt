/*
 * Stateless helpers for the notification state and for string formatting.
 */
package de.cyverix.app.common

import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationManagerCompat

object AppUtils {
    /** Whether the app's notifications are on, and the channel [channelId] too where it exists. */
    fun areAppNotificationsEnabled(context: Context, channelId: String): Boolean {
        val manager = NotificationManagerCompat.from(context)
        val channel = manager.getNotificationChannel(channelId)
        // A channel that doesn't exist gives a null importance, which never equals
        // IMPORTANCE_NONE, so only the app-wide switch decides; an existing channel set to none
        // makes the result false.
        return manager.areNotificationsEnabled() && channel?.importance != NotificationManager.IMPORTANCE_NONE
    }

    /** Puts [arg] in place of the "%s" in [format]. */
    fun formatString(format: String, arg: String) = String.format(format, arg)
}
