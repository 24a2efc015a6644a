/*
 * Walks through the firstLaunch tutorial screen by screen, using its rendered views. It checks how
 * Back and Next follow the page and the open choices, what the finished tutorial stores per
 * meeting and app-wide, and how it hands back to the launcher. The launcher is built first and its
 * recorded intent replayed into TutorialActivity, as on a real first start.
 */
package de.cyverix.app.tutorial

import android.Manifest.permission.POST_NOTIFICATIONS
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import de.cyverix.app.R
import de.cyverix.app.click
import de.cyverix.app.common.MeetingActivity
import de.cyverix.app.common.MeetingPrefsRepository
import de.cyverix.app.common.SharedPrefsManager
import de.cyverix.app.news.NewsFragment
import de.cyverix.app.resetViewModelFactory
import de.cyverix.app.withText
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TutorialTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Read again on each access, so each assert sees what the tutorial has written.
     */
    private val prefs get() = MeetingPrefsRepository(app).get("M1")

    @Before
    fun setUp() = resetViewModelFactory()

    /** Starts the app as the launcher does, and the tutorial it opens. */
    private fun startTutorial(): TutorialActivity {
        // The extra from=test lets the walk-through check that launch extras survive the round
        // trip through the tutorial.
        val launcher = Robolectric.buildActivity(MeetingActivity::class.java, Intent().putExtra("from", "test")).setup().get()
        // The launcher finishes straight away, because the flag defaults to enabled and the config
        // has a firstLaunch tutorial.
        assertTrue(launcher.isFinishing)
        return Robolectric.buildActivity(TutorialActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().get()
    }

    @Test
    fun walkThroughStoresTheChoicesAndOpensTheNews() {
        // Granted up front, so the push answer yes stays on without a permission request.
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        val tutorial = startTutorial()
        val root = tutorial.window.decorView
        val back = tutorial.findViewById<View>(R.id.buttonBack)
        val next = tutorial.findViewById<View>(R.id.buttonNext)
        assertNotNull(root.withText("Welcome to the meeting app. This tutorial shows you around."))
        // Back is hidden on the first page; Next is on because the welcome screen offers no
        // choices.
        assertEquals(View.INVISIBLE, back.visibility)
        assertTrue(next.isEnabled)
        root.click("Next")
        assertNotNull(root.withText("Would you like push notifications?"))
        assertEquals(View.VISIBLE, back.visibility)
        // Next stays off until both the push and the analytics choice are made.
        assertFalse(next.isEnabled)
        root.click("Back")
        // Back returns to the welcome page, where Next is on again.
        assertNull(root.withText("Would you like push notifications?"))
        assertTrue(next.isEnabled)
        root.click("Next")
        root.click("Yes, send pushes")
        // With one of the two choices made, Next is still off.
        assertFalse(next.isEnabled)
        root.click("Allow analytics")
        assertTrue(next.isEnabled)
        root.click("Next")
        root.click("Exhibitor")
        // Next on the last page ends the tutorial and stores every choice.
        root.click("Next")

        // Push yes turns on both the timing push and every push-enabled news module.
        assertEquals(true, prefs.timingPush)
        assertEquals(mapOf("news" to true), prefs.newsPushes)
        assertEquals("Exhibitor", prefs.roleProfile)
        // Allowing analytics sets both the analytics and the crash reporting flag.
        assertEquals(true, SharedPrefsManager.get(app, SharedPrefsManager.Key.ANALYTICS_ENABLED, false))
        assertEquals(true, SharedPrefsManager.get(app, SharedPrefsManager.Key.CRASHLYTICS_ENABLED, false))
        val started = shadowOf(tutorial).nextStartedActivity
        assertEquals(MeetingActivity::class.java.name, started.component?.className)
        // The launch extras and the tutorial key come back to the launcher.
        assertEquals("test", started.getStringExtra("from"))
        assertEquals("firstLaunch", started.getStringExtra(TutorialActivity.TUTORIAL_KEY))
        val main = Robolectric.buildActivity(MeetingActivity::class.java, started).setup().get()
        // The first-launch flag is now off, so the launcher shows the news.
        assertTrue(main.supportFragmentManager.fragments.single() is NewsFragment)
    }

    @Test
    fun pushYesEndsOffWhenThePermissionIsDeniedOrWasAskedBefore() {
        val tutorial = startTutorial()
        val root = tutorial.window.decorView
        root.click("Next")
        root.click("Yes, send pushes")
        root.click("No analytics")
        root.click("Next")
        // Without the permission, Next on the push page requests it and counts the first attempt.
        assertEquals(listOf(POST_NOTIFICATIONS), shadowOf(tutorial).lastRequestedPermission.requestedPermissions.toList())
        assertEquals(1, SharedPrefsManager.getNotificationPermissionAttempts(app))
        // The denied result is passed in by hand, because Robolectric doesn't answer permission
        // requests.
        tutorial.onRequestPermissionsResult(22, arrayOf(POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_DENIED))
        // After the denial, Next moves on to the profile page.
        root.click("Next")
        assertNotNull(root.withText("Who are you at the meeting?"))

        root.click("Back")
        // This time Next brings the notifications-off dialog instead of a second request.
        root.click("Yes, send pushes")
        root.click("Next")
        ShadowDialog.getLatestDialog().window!!.decorView.click("Continue")
        root.click("Visitor")
        root.click("Next")
        // Push yes without the permission ends as off for both the timing push and every news
        // module.
        assertEquals(false, prefs.timingPush)
        assertEquals(mapOf("news" to false), prefs.newsPushes)
        // No analytics leaves the flag unset, so the default of false comes back.
        assertEquals(false, SharedPrefsManager.get(app, SharedPrefsManager.Key.ANALYTICS_ENABLED, false))
    }

    @Test
    fun anUnknownTutorialKeyShowsNoScreen() {
        // A tutorial key that the config doesn't contain.
        val intent = Intent(app, TutorialActivity::class.java).putExtra(TutorialActivity.TUTORIAL_KEY, "unknown")
        val tutorial = Robolectric.buildActivity(TutorialActivity::class.java, intent).setup().get()
        // No screen fragment is added for an unknown key.
        assertTrue(tutorial.supportFragmentManager.fragments.isEmpty())
    }
}
