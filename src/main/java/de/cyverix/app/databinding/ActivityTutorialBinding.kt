/*
 * Inflates the tutorial layout and looks up its footer, its Back and Next buttons and the screen
 * container once, so the activity reaches them as properties.
 */
package de.cyverix.app.databinding

import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.fragment.app.FragmentContainerView
import com.google.android.material.button.MaterialButton
import de.cyverix.app.R

/** The view binding of res/layout/activity_tutorial.xml, written as view binding would generate it. */
class ActivityTutorialBinding private constructor(
    val root: LinearLayout,
    val footerLayout: LinearLayout,
    val buttonBack: MaterialButton,
    val buttonNext: MaterialButton,
    val tutorialScreenContainer: FragmentContainerView
) {
    /**
     * The constructor is private, so inflate is the only way to build a binding.
     */
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityTutorialBinding {
            // No parent is given, so the root stays detached until the caller sets it as the
            // content view.
            val root = inflater.inflate(R.layout.activity_tutorial, null, false) as LinearLayout
            return ActivityTutorialBinding(
                root,
                root.findViewById(R.id.footerLayout),
                root.findViewById(R.id.buttonBack),
                root.findViewById(R.id.buttonNext),
                root.findViewById(R.id.tutorialScreenContainer)
            )
        }
    }
}
