package de.cyverix.app.tutorial

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import de.cyverix.app.MikaApplication

/**
 * Outlives configuration changes, so the page index and selections survive a recreation of the
 * activity.
 */
class TutorialViewModel(application: Application) : AndroidViewModel(application) {
    private val mikaApplication: MikaApplication by lazy {
        // Throws if the application is not a MikaApplication.
        application as MikaApplication
    }

    /**
     * Represents the current index of the tutorial pages.
     * Used for navigating between different screens in the tutorial.
     */
    var currentPageIndex = 0

    /**
     * A map holding the user's selections for different interactive buttons
     * within a tutorial screen. The key is a unique identifier for the button action,
     * and the value is the selected option.
     */
    var buttonSelection: Map<String, String> = mutableMapOf()

    // Retrieves a specific tutorial by its key from the application's global configuration.
    fun getTutorial(key: String?) = mikaApplication.meetingConfig?.global?.tutorials?.get(key)
}
