/*
 * Drives one headless launch. The stub server starts before the class, and then the launcher
 * activity is built. When the launcher hands off to another activity, such as the tutorial on a
 * first start, that activity is built from the recorded intent. Whichever activity ends up on
 * screen has its texts printed and is drawn to a PNG.
 */
package de.cyverix.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import de.cyverix.app.common.MeetingActivity
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.StubServer
import java.io.File

/**
 * The host's part, not a test (the plain test run skips it): starts the stubs, launches the app
 * as its launcher would, prints the texts of the visible views and writes target/start.png.
 * Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    companion object {
        @BeforeClass @JvmStatic
        fun startStub() = StubServer.start()
    }

    @Test
    fun start() {
        // setup runs create, start and resume and makes the window visible, so a launcher that
        // finishes at once has still recorded its next started activity.
        var activity: Activity = Robolectric.buildActivity(MeetingActivity::class.java).setup().get()
        // Robolectric doesn't start activities by itself; replaying the recorded intent passes its
        // extras on to the next activity.
        shadowOf(activity).nextStartedActivity?.let {
            activity = Robolectric.buildActivity(Class.forName(it.component!!.className).asSubclass(Activity::class.java), it).setup().get()
        }
        // Gives background work, such as the feed download, time to finish before the main looper
        // runs the results it posted.
        Thread.sleep(1000)
        idle()
        val root = activity.window.decorView
        root.texts().forEach { println("SCREEN: ${it.text}") }
        // The bitmap takes the laid-out size of the decor view; NATIVE graphics mode makes the
        // draw produce real pixels.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
