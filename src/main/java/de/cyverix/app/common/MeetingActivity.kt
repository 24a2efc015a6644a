/*
 * Chooses at launch between the tutorial and the news. The tutorial opens only when the stored
 * FIRST_LAUNCH_TUTORIAL_ENABLED flag holds and the config's tutorials contain a firstLaunch entry.
 * Otherwise the first configured module is shown in a NewsFragment that fills the content view.
 */
package de.cyverix.app.common

import android.content.Intent
import android.os.Bundle
import androidx.core.os.bundleOf
import de.cyverix.app.news.NewsFragment
import de.cyverix.app.tutorial.TutorialActivity

/**
 * The launcher: opens the first-launch tutorial while it is enabled, else shows the meeting's
 * first news module.
 */
class MeetingActivity : MeetingBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The default of true means a fresh install sees the tutorial until something stores
        // false, as MeetingViewModel.disableFirstLaunchTutorial does.
        val firstLaunch = SharedPrefsManager.get(this, SharedPrefsManager.Key.FIRST_LAUNCH_TUTORIAL_ENABLED, true)
        if (firstLaunch == true && globalConfig?.tutorials?.containsKey(FIRST_LAUNCH) == true) {
            // putExtras(intent) carries the launch extras into the tutorial; TutorialTest checks
            // that they come back when the tutorial starts this activity again.
            startActivity(
                Intent(this, TutorialActivity::class.java).putExtras(intent)
                    .putExtra(TutorialActivity.TUTORIAL_KEY, FIRST_LAUNCH)
            )
            // The launcher closes, so back from the tutorial doesn't return to an empty launcher.
            finish()
            return
        }
        // With no config or no module, the activity stays empty.
        val module = meetingConfig?.modules?.firstOrNull() ?: return
        title = viewModel.getI18nString(module.captionTile, module.name)
        // After a recreation, the fragment manager restores the NewsFragment itself, and replacing
        // it here would load a new one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, NewsFragment().apply { arguments = bundleOf(MeetingBaseFragment.MODULE_NAME to module.name) })
                .commit()
        }
    }

    companion object {
        const val FIRST_LAUNCH = "firstLaunch"
    }
}
