/*
 * Shows a news module's RSS feed and handles push notifications for it, using the activity, view
 * model and module name from MeetingBaseFragment. startRssFeedJob runs a repeating coroutine that
 * calls the subclass's updateRssFeed once at start and then after each refresh interval, and
 * onPause cancels that coroutine. askForPushNotificationsIfNeeded asks once per module whether the
 * user wants news pushes. A yes subscribes through the view model and checks the notification
 * permission, which falls back to a settings dialog after repeated requests. The module property
 * finds the current module, reading "_about" from the global config instead of the meeting config.
 */
package de.cyverix.app.news

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log

import androidx.appcompat.app.AlertDialog as AppCompatAlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import de.cyverix.app.R
import de.cyverix.app.common.AppUtils
import de.cyverix.app.common.MeetingBaseFragment
import de.cyverix.app.common.SharedPrefsManager
import de.cyverix.app.common.dom.I18N
import de.cyverix.app.common.dom.modules.NewsModule

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

abstract class NewsBaseFragment : MeetingBaseFragment() {

    private var rssJob: Job? = null

    /**
     * Reads [module]'s RSS feed and shows its items. [firstRefresh] is true only for a job's first
     * call: it keeps the items already shown without reading the feed, unless
     * [forceImmediateStart] is true or none are shown yet. A feed that can't be read or parsed
     * leaves the items as they are and is logged.
     */
    abstract suspend fun updateRssFeed(module: NewsModule, firstRefresh: Boolean, forceImmediateStart: Boolean)

    private fun checkAndRequestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                val numberOfAttempts: Int =
                    SharedPrefsManager.get(requireContext(), SharedPrefsManager.Key.NOTIFICATION_PERMISSION_ATTEMPTS, 0) ?: 0
                // A missing preference reads as 0, so the first two calls (counts 0 and 1) send
                // the system request and the third call (count 2) shows the explanation dialog.
                if (numberOfAttempts > 1) {
                    // Has the system permission dialog already been shown more than once?
                    // --> Don't nag the user anymore by showing the system permission dialog.
                    //     Instead - open a dialog with an explanation and an option to switch on push notifications within the app settings
                    showNotificationPermissionMissingDialog()
                } else {
                    // Show system permission dialog
                    activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 22)
                    // The attempt is counted as soon as the request is sent, whatever the user
                    // answers.
                    SharedPrefsManager.addNotificationPermissionAttempt(requireContext())
                }
            }
        } else {
            // Below Android 13 there is no runtime permission to request, so the only step is the
            // explanation dialog, shown when AppUtils reports notifications as off.
            if (!AppUtils.areAppNotificationsEnabled(requireContext(),
                    "org.example.eventapp.push")) {
                showNotificationPermissionMissingDialog()
            }
        }
    }

    /**
     * Opens the system's details screen for this app; the package: URI selects the app by its
     * package name.
     */
    private fun openAppSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.parse("package:" + activity.packageName)
        }
        startActivity(intent)
    }

    /**
     * The neutral button leads to the app settings, and the positive button has no listener, so it
     * only closes the dialog. Button colors are set after show() because the buttons exist only
     * from then on.
     */
    private fun showNotificationPermissionMissingDialog() {
        val dialog = AlertDialog.Builder(requireContext(), R.style.AlertDialogTheme)
            .setTitle(viewModel.getI18nString(I18N.Key.SCREENSETTINGS_APP_PUSH_NOTIFICATIONS_DISABLED_TITLE))
            .setMessage(viewModel.getI18nString(I18N.Key.SCREENSETTINGS_APP_PUSH_NOTIFICATIONS_DISABLED_CONTENT))
            .setNeutralButton(
                viewModel.getI18nString(I18N.Key.SCREENSETTINGS_APP_PUSH_NOTIFICATIONS_DISABLED_SETTINGS)) { _, _ -> openAppSettings() }
            .setPositiveButton(
                viewModel.getI18nString(I18N.Key.SCREENSETTINGS_APP_PUSH_NOTIFICATIONS_DISABLED_CONTINUE), null)
            .show()

        // Set the button text color explicitly
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK)
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(Color.BLACK)
    }

    /**
     * Returns without starting anything when there is no meeting config, no module under
     * moduleName, or a module that isn't a NewsModule. Any running job is cancelled first, so only
     * one refresh loop runs per fragment.
     */
    fun startRssFeedJob(forceImmediateStart: Boolean = false) {
        val config = activity.meetingConfig ?: return
        val forModule = config.getModuleByName(moduleName) ?: return
        if (forModule !is NewsModule) return
        rssJob?.cancel(null)
        // The first refresh runs in its own child coroutine, so the first wait starts at once
        // instead of after that read. With refreshIntervalInMinutes = 5, the loop waits 5 * 60000
        // = 300000 ms before each later read. The loop ends only through cancellation.
        rssJob = viewLifecycleOwner.lifecycleScope.launch(SupervisorJob() + Dispatchers.IO) {
            launch(Dispatchers.IO) {
                // first immediate refresh
                updateRssFeed(forModule, true, forceImmediateStart)
            }
            while (true) {
                delay(forModule.refreshIntervalInMinutes * 60000L)
                updateRssFeed(forModule, false, false)
            }
        }
    }

    /**
     * Needs both a module name and a meeting id. The permission check only starts a request or a
     * dialog and doesn't wait for the answer, so the subscription is sent right away.
     */
    private fun subscribeNews(moduleName: String?) {
        if (moduleName.isNullOrBlank() || (viewModel.getMeetingId().isNullOrBlank())) {
            Log.w(logTag, "Cannot subscribe because of invalid moduleName or meetingId")
        } else {
            checkAndRequestNotificationPermission()
            viewModel.subscribeNewsPush(moduleName)
        }
    }

    /**
     * Only the module name is checked here.
     */
    private fun unsubscribeNews(moduleName: String?) {
        if (moduleName.isNullOrBlank()) {
            Log.w(logTag, "Cannot unsubscribe because of invalid moduleName or meetingId")
        } else {
            viewModel.unsubscribeNewsPush(moduleName)
        }
    }

    /**
     * Does nothing while the activity is finishing, so no dialog is opened on a closing screen.
     */
    fun askForPushNotificationsIfNeeded() {
        if (activity.isFinishing) {
            Log.w(logTag, "Ignoring askForPushNotificationsIfNeeded() because current activity is in finishing process")
            return
        }

        val supportsPushNotifications = module?.pushEnabled == true
        val hasPushPreference = viewModel.getMeetingPrefs()?.newsPushes?.containsKey(moduleName) == true
        val hasPush = viewModel.getMeetingPrefs()?.newsPushes?.get(moduleName)

        // The dialog appears only when the module has pushes enabled and the meeting prefs hold no
        // answer for it. With newsPushes {"a": true} and moduleName "a", nothing is shown; a
        // missing key or a null value shows the dialog.
        if (supportsPushNotifications && (!hasPushPreference || hasPush == null)) {

            val builder = AppCompatAlertDialog.Builder(activity, R.style.AlertDialogTheme)
            // title and message are set on the builder's alert params
            builder.setTitle(viewModel.getI18nString(
                I18N.Key.GENERAL_MESSAGE_HEADLINE_USE_PUSH_NEWS
            ))
            // The message template gets the module caption, looked up by captionTile, with a copy
            // of the raw caption wrapped in asterisks as the second argument.
            builder.setMessage(AppUtils.formatString(
                viewModel.getI18nString(
                    I18N.Key.GENERAL_MESSAGE_CONTENT_USE_PUSH_NEWS
                ),
                viewModel.getI18nString(
                    module?.captionTile,
                    "*** " + module?.captionTile + " ***"
                )
            ))
            builder.setPositiveButton(
                viewModel.getI18nString(
                    I18N.Key.GENERAL_MESSAGE_CONFIRM_USE_PUSH_NEWS
                )
            ) { _, _ ->
                subscribeNews(moduleName)
            }
            // No unsubscribes. Since the dialog can't be cancelled, it closes only through one of
            // its two buttons.
            builder.setNegativeButton(
                viewModel.getI18nString(
                    I18N.Key.GENERAL_MESSAGE_ABORT_USE_PUSH_NEWS
                )
            ) { _, _ ->
                unsubscribeNews(moduleName)
            }
            // not cancelable
            builder.setCancelable(false)

            // Colors are set after show() because the buttons exist only then.
            val dialog = builder.show()
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK)
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK)
        }
    }

    /**
     * Looks the module up again on every read. The cast yields null when the lookup finds nothing,
     * but throws ClassCastException when the module it finds isn't a NewsModule.
     */
    val module : NewsModule?
        get() {
            return if (moduleName == "_about") {
                activity.globalConfig?.screenAbout
            } else {
                activity.meetingConfig?.getModuleByName( moduleName )
            } as NewsModule?
        }

    /**
     * Clearing rssJob after cancelling means startRssFeedJob has to run again before refreshing
     * resumes.
     */
    override fun onPause() {
        super.onPause()
        rssJob?.cancel(null)
        rssJob = null
    }

    override fun onResume() {
        super.onResume()
        if (rssJob?.isCancelled == true) {
            rssJob?.start()
        }
    }
}
