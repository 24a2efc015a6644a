package de.cyverix.app.tutorial

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import de.cyverix.app.R
import de.cyverix.app.common.AppUtils
import de.cyverix.app.common.MeetingActivity
import de.cyverix.app.common.MeetingBaseActivity
import de.cyverix.app.common.SharedPrefsManager
import de.cyverix.app.common.dom.I18N
import de.cyverix.app.databinding.ActivityTutorialBinding

/**
 * TutorialActivity shows a tutorial as a sequence of screens, each handled by a
 * TutorialScreenFragment, and applies the user's selections when the tutorial is finished.
 */
class TutorialActivity : MeetingBaseActivity() {
    private var _binding: ActivityTutorialBinding? = null
    /**
     * Throws if read before onCreate sets the binding or after onDestroy clears it.
     */
    private val binding get() = _binding!!
    private val tutorialViewModel: TutorialViewModel by viewModels()

    val tutorialKey by lazy { intent.getStringExtra(TUTORIAL_KEY) }

    private val _tutorial by lazy {
        tutorialViewModel.getTutorial(tutorialKey)
    }

    private val pageCount by lazy {
        // Evaluates to 0 when the tutorial or its screens are missing; then the first Next
        // finishes the tutorial at once.
        _tutorial?.screens?.size ?: 0
    }

    companion object {
        const val TUTORIAL_KEY = "tutorialKey"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        _binding = ActivityTutorialBinding.inflate(layoutInflater)
            .also { setContentView(it.root) }

        initTheme()
    }

    private fun initTheme() {
        // With no tutorial for the key, no screen is shown, the buttons keep their layout styling
        // and no back callback is registered.
        _tutorial?.let { tutorial ->
            setAppBarColors(
                tutorial.getColor(0, Color.WHITE),
                tutorial.lightStatusBar
            )
            // A recreated activity gets its screens back from the fragment manager.
            if (supportFragmentManager.findFragmentById(R.id.tutorialScreenContainer) == null) setFragment()
            binding.footerLayout.setBackgroundColor(tutorial.getColor(4, Color.WHITE))
            binding.buttonBack.apply {
                setBackgroundColor(tutorial.buttonOptions.getColor(3, Color.DKGRAY))
                strokeWidth = tutorial.buttonOptions.borderWidth
                cornerRadius = tutorial.buttonOptions.cornerRadius
                strokeColor = ColorStateList.valueOf(tutorial.buttonOptions.getColor(4, Color.DKGRAY))
                setTextColor(tutorial.buttonOptions.getColor(5, Color.WHITE))
                text = viewModel.getI18nString(I18N.Key.TUTORIAL_BUTTON_BACK)
                if (tutorialViewModel.currentPageIndex > 0) visibility = View.VISIBLE
                setOnClickListener {
                    // Routed through the dispatcher so the button and the system back gesture
                    // share the callback below.
                    onBackPressedDispatcher.onBackPressed()
                }
            }
            binding.buttonNext.apply {
                setBackgroundColor(tutorial.buttonOptions.getColor(0, Color.BLACK))
                strokeWidth = tutorial.buttonOptions.borderWidth
                cornerRadius = tutorial.buttonOptions.cornerRadius
                strokeColor = ColorStateList.valueOf(tutorial.buttonOptions.getColor(1, Color.BLACK))
                setTextColor(tutorial.buttonOptions.getColor(2, Color.WHITE))
                text = viewModel.getI18nString(I18N.Key.TUTORIAL_BUTTON_NEXT)
                setOnClickListener {
                    // Requests the permission check only when the current screen contains a push
                    // settings item and the user chose yes.
                    nextScreen(
                        _tutorial?.screens?.get(tutorialViewModel.currentPageIndex)?.content?.any { it.type == "actionPushSettings" } == true &&
                        tutorialViewModel.buttonSelection["actionPushSettings"] == I18N.Key.TUTORIAL_BUTTON_PUSH_YES.key
                    )
                }
            }
            onBackPressedDispatcher.addCallback(
                this@TutorialActivity,
                object : OnBackPressedCallback(true) {
                    override fun handleOnBackPressed() {
                        if (tutorialViewModel.currentPageIndex > 0) {
                            // Decrement the current page and show the previous fragment
                            tutorialViewModel.currentPageIndex--

                            // Hide back button if index is back to 0
                            if (tutorialViewModel.currentPageIndex == 0) {
                                binding.buttonBack.visibility = View.INVISIBLE
                                binding.buttonNext.isEnabled = false
                            }

                            // Manually pop the fragment back stack
                            supportFragmentManager.popBackStack()
                        }
                    }
                }
            )
        }
    }


    /**
     * Advances to the next screen or finishes the tutorial.
     *
     * If considerPushSettings is true, the notification permission is checked first; while it is
     * being requested nothing happens, and if it is missing a dialog is shown that continues
     * with push disabled.
     */
    private fun nextScreen(considerPushSettings: Boolean) {
        if (considerPushSettings) {
            val notificationPermissionStatus = checkAndRequestNotificationPermission()
            if (notificationPermissionStatus != 0) {
                when (notificationPermissionStatus) {
                    // The flow resumes in onRequestPermissionsResult once the user answers.
                    1 -> return // Waiting for permission result
                    else -> { // Permission was already asked for or notifications are disabled
                        showNotificationPermissionMissingDialog { _, _ ->
                            forcePushDisabledSelection()
                            // Then proceed with the next screen
                            nextScreen(false)
                        }
                    }
                }

                return
            }
        }
        // Otherwise, proceed to the next screen
        if (tutorialViewModel.currentPageIndex + 1 >= pageCount) {
            finishTutorial()
        } else {
            tutorialViewModel.currentPageIndex++
            setFragment()
            binding.buttonBack.visibility = View.VISIBLE
            // Each new screen starts with Next disabled until enableNextButton is called.
            binding.buttonNext.isEnabled = false
        }
    }

    /**
     * Sets the current running fragment of the default container
     */
    private fun setFragment() {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.tutorialScreenContainer, TutorialScreenFragment())
        // One back stack entry per screen, including the first, which back never pops.
        transaction.addToBackStack(null)
        transaction.commit()
    }

    /**
     * Returns 0 if notifications are allowed, 1 if the permission has just been requested,
     * -1 if it was already requested before and 2 if notifications are disabled.
     */
    override fun checkAndRequestNotificationPermission(): Int {
        var result = 0
        // The POST_NOTIFICATIONS runtime permission exists only from API 33; older versions just
        // check whether notifications are enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // The attempt count is persisted, so the system prompt is shown at most once
                // across launches.
                if (SharedPrefsManager.getNotificationPermissionAttempts(this) > 0) {
                    result = -1
                } else {
                    // Request code 22 must match the check in onRequestPermissionsResult.
                    requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 22)
                    // Counted when requested, so a dismissed prompt also counts as an attempt.
                    SharedPrefsManager.addNotificationPermissionAttempt(this)
                    result = 1
                }
            }
        } else if (!AppUtils.areAppNotificationsEnabled(this, "de.cyverix.berlinmarathon.push")) {
            result = 2
        }
        return result
    }

    /**
     * Enables the "Next" button in the UI.
     */
    fun enableNextButton() {
        binding.buttonNext.isEnabled = true
    }

    private fun forcePushDisabledSelection() {
        binding.tutorialScreenContainer.getFragment<TutorialScreenFragment>()
            .forcePushDisabledSelection()
    }

    /**
     * Finishes the tutorial: applies the user's selections, disables the first launch tutorial
     * and opens the MeetingActivity with the same extras.
     */
    fun finishTutorial() {
        //Take actions depending on user selections on button interactions
        tutorialViewModel.buttonSelection.forEach { (actionIdentifier, actionSelection) ->
            when (actionIdentifier) {
                "actionPushSettings" -> {
                    if (actionSelection == I18N.Key.TUTORIAL_BUTTON_PUSH_YES.key) {
                        // User opted in
                        if (checkAndRequestNotificationPermission() == 0) {
                            // Permission granted → enable news push
                            meetingPrefsRepository.setTimingPush(meetingId!!, true)
                            viewModel.subscribeAllNewsPushes()
                        } else {
                            meetingPrefsRepository.setTimingPush(meetingId!!, false)
                            viewModel.disableAllNewsPushes()
                        }
                    } else { // User opted out
                        meetingPrefsRepository.setTimingPush(meetingId!!, false)
                        viewModel.disableAllNewsPushes()
                    }
                }
                "actionAnalyticsSelection" -> {
                    // Opting out changes nothing here; analytics and crash reporting are only ever
                    // switched on.
                    if (actionSelection == I18N.Key.TUTORIAL_BUTTON_ENABLE_ANALYTICS.key) {
                        SharedPrefsManager.setAnalyticsEnabled(this)
                        SharedPrefsManager.setCrashlyticsEnabled(this)
                    }
                }
                "actionProfileSelection" -> {
                    setRoleProfile(actionSelection)
                }
            }
        }
        //Mark for disabling tutorial
        viewModel.disableFirstLaunchTutorial()

        val intent = Intent(this, MeetingActivity::class.java)

        // Forwards all extras, including the tutorial key, to MeetingActivity.
        val extra = getIntent().extras
        if(extra != null) {
            intent.putExtras(extra)
        }

        startActivity(intent)
        // Removes the tutorial so back from MeetingActivity does not return to it.
        finish()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // grantResults is empty when the request was interrupted, and then nothing happens.
        if (requestCode == 22 && grantResults.isNotEmpty()) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted — go to next screen now
                nextScreen(false)
            } else {
                // Permission denied — forced push disabled selection
                forcePushDisabledSelection()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        _binding = null // Clear binding to prevent memory leaks
    }
}
