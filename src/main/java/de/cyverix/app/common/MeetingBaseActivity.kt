/*
 * Base for the app's activities. It gives them the activity-scoped MeetingViewModel, the config
 * held by MikaApplication, and helpers for app bar colours, the role profile and the
 * notifications-off dialog. The config, meeting id and repository are read again on each access
 * rather than cached.
 */
package de.cyverix.app.common

import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.view.WindowInsetsControllerCompat
import de.cyverix.app.MikaApplication
import de.cyverix.app.R
import de.cyverix.app.common.dom.I18N

abstract class MeetingBaseActivity : AppCompatActivity() {
    /**
     * Scoped to this activity; fragments reach the same instance through
     * MeetingBaseFragment.viewModel.
     */
    val viewModel: MeetingViewModel by viewModels()
    val meetingConfig get() = (application as MikaApplication).meetingConfig
    val globalConfig get() = meetingConfig?.global
    val meetingId get() = viewModel.getMeetingId()
    val meetingPrefsRepository get() = viewModel.meetingPrefsRepository

    fun setAppBarColors(color: Int, lightStatusBar: Boolean) {
        supportActionBar?.setBackgroundDrawable(ColorDrawable(color))
        window.statusBarColor = color
        // A light status bar gives dark icons, which suits light colours.
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = lightStatusBar
    }

    /**
     * Throws when the config has no meetingId; the record is read, changed and written back in one
     * MeetingPrefsRepository.update.
     */
    fun setRoleProfile(profile: String) = meetingPrefsRepository.update(meetingId!!) { it.roleProfile = profile }

    /** Explains that notifications are off; its only button, continue, calls [onContinue]. */
    fun showNotificationPermissionMissingDialog(onContinue: DialogInterface.OnClickListener) {
        // Not cancelable, so back and outside taps don't close it, and continue is the way out.
        AlertDialog.Builder(this, R.style.AlertDialogTheme)
            .setTitle(viewModel.getI18nString(I18N.Key.SCREENSETTINGS_APP_PUSH_NOTIFICATIONS_DISABLED_TITLE))
            .setMessage(viewModel.getI18nString(I18N.Key.SCREENSETTINGS_APP_PUSH_NOTIFICATIONS_DISABLED_CONTENT))
            .setPositiveButton(viewModel.getI18nString(I18N.Key.SCREENSETTINGS_APP_PUSH_NOTIFICATIONS_DISABLED_CONTINUE), onContinue)
            .setCancelable(false)
            .show()
    }

    /** Returns 0 if the app's notifications are on, else 2. */
    open fun checkAndRequestNotificationPermission() =
        if (NotificationManagerCompat.from(this).areNotificationsEnabled()) 0 else 2
}
