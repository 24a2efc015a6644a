/*
 * Checks the push prompt that NewsFragment shows for meeting M1's news module. It covers the
 * stored answer for the module, that a stored answer stops the prompt, and how permission requests
 * are counted until the notifications-off dialog takes over. Each test turns the first-launch
 * tutorial off, so the launcher goes straight to the news.
 */
package de.cyverix.app.news

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Dialog
import de.cyverix.app.click
import de.cyverix.app.common.MeetingActivity
import de.cyverix.app.common.MeetingPrefsRepository
import de.cyverix.app.common.SharedPrefsManager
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
class NewsPushTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Read again on each access, so it sees what the app has written since.
     */
    private val newsPushes get() = MeetingPrefsRepository(app).get("M1").newsPushes
    private val attempts get() = SharedPrefsManager.getNotificationPermissionAttempts(app)

    @Before
    fun setUp() {
        // Runs before any activity is built, so view models are created against this test's
        // Application.
        resetViewModelFactory()
        SharedPrefsManager.set(app, SharedPrefsManager.Key.FIRST_LAUNCH_TUTORIAL_ENABLED, false)
    }

    /** Opens the news as the launcher shows them, and answers the push prompt with [answer]. */
    private fun openNewsAndAnswer(answer: String): MeetingActivity {
        // Clearing the dialog record makes getLatestDialog return this launch's prompt, not one
        // left from earlier.
        ShadowDialog.reset()
        val activity = Robolectric.buildActivity(MeetingActivity::class.java).setup().get()
        val prompt: Dialog = ShadowDialog.getLatestDialog()
        // The prompt must be answered; back and outside taps don't close it.
        assertFalse(shadowOf(prompt).isCancelable)
        assertNotNull(prompt.window!!.decorView.withText("Do you want a push for each new item of Meeting News?"))
        prompt.window!!.decorView.click(answer)
        return activity
    }

    @Test
    fun yesWithThePermissionStoresOnAndIsNotAskedAgain() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        openNewsAndAnswer("Yes")
        // Yes with the permission granted stores on for the module and makes no permission
        // attempt.
        assertEquals(mapOf("news" to true), newsPushes)
        assertEquals(0, attempts)
        ShadowDialog.reset()
        Robolectric.buildActivity(MeetingActivity::class.java).setup()
        // With an answer stored, the next launch shows no dialog at all.
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun noStoresOff() {
        openNewsAndAnswer("No")
        assertEquals(mapOf("news" to false), newsPushes)
    }

    @Test
    fun yesWithoutThePermissionRequestsItUntilTwoWereMadeThenExplains() {
        // Starting from one attempt, yes makes the second request, so the count goes from 1 to 2.
        SharedPrefsManager.set(app, SharedPrefsManager.Key.NOTIFICATION_PERMISSION_ATTEMPTS, 1)
        val first = openNewsAndAnswer("Yes")
        assertEquals(listOf(POST_NOTIFICATIONS), shadowOf(first).lastRequestedPermission.requestedPermissions.toList())
        assertEquals(2, attempts)
        // The answer is stored as on while the permission result is still open.
        assertEquals(mapOf("news" to true), newsPushes)

        // Clearing the stored answer brings the prompt back on the next launch.
        MeetingPrefsRepository(app).update("M1") { it.newsPushes.clear() }
        val second = openNewsAndAnswer("Yes")
        // With two attempts used, no request is made: the notifications-off dialog explains
        // instead, and the count stays at 2.
        assertNull(shadowOf(second).lastRequestedPermission)
        assertNotNull(ShadowDialog.getLatestDialog().window!!.decorView.withText("Notifications are off"))
        assertEquals(2, attempts)
    }
}
