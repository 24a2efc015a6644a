/*
 * Builds the views of one tutorial screen in code. Text items become TextViews, and each choice
 * item becomes a column of option buttons. The page index and the choices live in the
 * TutorialViewModel shared with the activity, so choices made earlier are shown again when a
 * screen is revisited. Every click stores the choice, recolours that item's buttons and may enable
 * the activity's Next button. forcePushDisabledSelection lets the host set the push choice to no
 * as if it were clicked.
 */
package de.cyverix.app.tutorial

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.google.android.material.button.MaterialButton
import de.cyverix.app.common.dom.I18N

/**
 * Shows the content items of the tutorial screen at the view model's currentPageIndex. Choice
 * items offer their options as buttons; a choice is stored in TutorialViewModel.buttonSelection
 * under the item's type, and Next is enabled once every choice on the screen is made.
 */
class TutorialScreenFragment : Fragment() {
    private val tutorialActivity get() = requireActivity() as TutorialActivity
    /**
     * activityViewModels shares one TutorialViewModel with the activity and across screens, so the
     * page index and choices outlive this fragment.
     */
    private val tutorialViewModel: TutorialViewModel by activityViewModels()
    /** The option buttons of each choice item on this screen, by the item's type and the option's value. */
    private val options = mutableMapOf<String, Map<String, MaterialButton>>()
    /**
     * Replaced by the tutorial's colour 3 in onCreateView; stays dark grey only when the tutorial
     * has no such colour.
     */
    private var chosenColor = Color.DKGRAY
    private val optionColor = Color.LTGRAY

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Throws when the config has no tutorial for the activity's key.
        val tutorial = tutorialViewModel.getTutorial(tutorialActivity.tutorialKey)!!
        val viewModel = tutorialActivity.viewModel
        val textColor = tutorial.getColor(2, Color.BLACK)
        chosenColor = tutorial.getColor(3, chosenColor)
        // A new view starts without the buttons of an earlier one, so only this screen's choices
        // decide whether Next is enabled.
        options.clear()
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
            setBackgroundColor(tutorial.getColor(1, Color.WHITE))
        }
        // An index past the tutorial's screens throws; items of an unknown type are skipped.
        tutorial.screens[tutorialViewModel.currentPageIndex].content.forEach { item ->
            val values = when (item.type) {
                "text" -> {
                    layout.addView(TextView(context).apply {
                        text = viewModel.getI18nString(item.text, item.text.orEmpty())
                        setTextColor(textColor)
                        textSize = 18f
                    })
                    // A text item adds no choice, so a screen of text alone leaves options empty
                    // and Next is enabled as soon as the view exists.
                    return@forEach
                }
                "actionPushSettings" -> listOf(I18N.Key.TUTORIAL_BUTTON_PUSH_YES, I18N.Key.TUTORIAL_BUTTON_PUSH_NO).map { it.key }
                "actionAnalyticsSelection" -> listOf(I18N.Key.TUTORIAL_BUTTON_ENABLE_ANALYTICS, I18N.Key.TUTORIAL_BUTTON_DISABLE_ANALYTICS).map { it.key }
                "actionProfileSelection" -> item.profiles
                else -> return@forEach
            }
            // Buttons are added to the layout as they are built, in list order. A label is the
            // value's text from the config, or the value itself, so untranslated profile names
            // show as written (TutorialTest clicks Exhibitor).
            options[item.type] = values.associateWith { value ->
                MaterialButton(requireContext()).apply {
                    text = viewModel.getI18nString(value, value)
                    // The stored value is the option's key or profile name, not its shown label.
                    setOnClickListener { choose(item.type, value) }
                    layout.addView(this)
                }
            }
            // Colours a choice made on an earlier visit; Next isn't enabled from here, because
            // view is still null during onCreateView.
            showChoice(item.type)
        }
        return ScrollView(context).apply {
            isFillViewport = true
            addView(layout)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Runs the all-chosen check once the view exists, which enables Next for screens with no
        // choices or with every choice already made; null matches no options entry, so no button
        // is recoloured.
        showChoice(null)
    }

    private fun choose(type: String, value: String) {
        // A new choice replaces any earlier one for the same item type, so only the last click
        // counts.
        tutorialViewModel.buttonSelection += type to value
        showChoice(type)
    }

    /** Marks the chosen option of [type]'s item, and enables Next once every choice is made. */
    private fun showChoice(type: String?) {
        options[type]?.forEach { (value, button) ->
            val chosen = tutorialViewModel.buttonSelection[type] == value
            // With buttonSelection {actionPushSettings=tutorial.button.push.yes}, the yes button
            // gets chosenColor and white text, and the no button light grey and black text.
            button.setBackgroundColor(if (chosen) chosenColor else optionColor)
            button.setTextColor(if (chosen) Color.WHITE else Color.BLACK)
        }
        // Keys are item types, so two choice items of the same type share one entry; this method
        // only ever enables Next, never disables it.
        if (view != null && options.keys.all { it in tutorialViewModel.buttonSelection }) {
            tutorialActivity.enableNextButton()
        }
    }

    /**
     * Stores the no answer and recolours exactly as a click on no would, enabling Next too if it
     * was the last open choice.
     */
    fun forcePushDisabledSelection() = choose("actionPushSettings", I18N.Key.TUTORIAL_BUTTON_PUSH_NO.key)
}
