/*
 * Runs the whole news path against the stub server. The feed is served from a temporary folder, so
 * the test can edit and delete it between refreshes. It checks that the list follows an edit and
 * keeps its items when the feed is gone.
 */
package de.cyverix.app.news

import android.widget.ListView
import de.cyverix.app.common.MeetingActivity
import de.cyverix.app.common.SharedPrefsManager
import de.cyverix.app.resetViewModelFactory
import de.cyverix.app.waitUntil
import org.junit.Assert.*
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StubServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NewsTest {
    companion object {
        @BeforeClass @JvmStatic
        fun startStub() = StubServer.start()
    }

    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun theFeedShowsAndARefreshShowsItsChanges() {
        resetViewModelFactory()
        SharedPrefsManager.set(RuntimeEnvironment.getApplication(), SharedPrefsManager.Key.FIRST_LAUNCH_TUTORIAL_ENABLED, false)
        // Points the stub at the temporary folder, so edits made here are what the app downloads.
        StubServer.feedDir = folder.root
        val feed = File("stubs/feeds/news.xml").copyTo(File(folder.root, "news.xml"))
        val activity = Robolectric.buildActivity(MeetingActivity::class.java).setup().get()
        // single throws unless the launcher added exactly one fragment.
        val fragment = activity.supportFragmentManager.fragments.single() as NewsFragment
        val list = (fragment.view as ListView).adapter
        // The download runs off the looper; waitUntil keeps idling it so the posted list update
        // lands.
        waitUntil { list.count == 2 }
        // The first item has a pubDate, so its date follows on a second line; the second item has
        // none.
        assertEquals("Doors open at 9:00\nMon, 14 Dec 2026 08:00:00 GMT", list.getItem(0))
        assertEquals("Keynote moved to hall B", list.getItem(1))

        feed.writeText(feed.readText().replace("Keynote moved to hall B", "Lunch at noon"))
        // Asks the base job for an immediate refresh, after which the list shows the edited title.
        fragment.startRssFeedJob(true)
        waitUntil { list.getItem(1) == "Lunch at noon" }

        feed.delete()
        fragment.startRssFeedJob(true)
        // Gives the failing download time to end before checking that the old two items are still
        // shown.
        Thread.sleep(500)
        waitUntil { list.count == 2 && list.getItem(1) == "Lunch at noon" }
    }
}
