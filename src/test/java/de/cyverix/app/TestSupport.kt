/*
 * Helpers shared by the Robolectric tests: run the paused main looper, poll until a condition
 * holds, and find visible TextViews by their text and click them.
 */
package de.cyverix.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/**
 * Runs every task due on the paused main looper, such as UI updates that background work posted.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper and waits, for up to ten seconds, until [condition] holds. */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition() && System.currentTimeMillis() < end) {
        idle()
        Thread.sleep(20)
    }
    // Checks once more after the loop, so a timeout fails the test instead of returning quietly.
    assertTrue("timed out", condition())
}

/** The visible text views below this view. */
fun View.texts(): Sequence<TextView> = when {
    // An invisible or gone view hides its whole subtree, so none of its texts are returned.
    visibility != View.VISIBLE -> emptySequence()
    this is TextView -> sequenceOf(this)
    // MaterialButton is a TextView, so buttons are found by their labels too.
    this is ViewGroup -> children.flatMap { it.texts() }
    else -> emptySequence()
}

fun View.withText(text: String) = texts().find { it.text.toString() == text }

fun View.click(text: String) {
    // Throws when no visible view shows exactly this text; the idle afterwards lets work posted by
    // the click run.
    withText(text)!!.performClick()
    idle()
}

/** AndroidViewModelFactory keeps the Application of the first test that used it; each test has its own. */
fun resetViewModelFactory() = ViewModelProvider.AndroidViewModelFactory::class.java
    .getDeclaredField("sInstance").run { isAccessible = true; set(null, null) }
