/*
 * Base for module fragments: reads the module's name from the arguments and reaches the host's
 * view model through the activity.
 */
package de.cyverix.app.common

import androidx.fragment.app.Fragment

/** A fragment showing the module named in its arguments under [MODULE_NAME]. */
abstract class MeetingBaseFragment : Fragment() {
    companion object {
        const val MODULE_NAME = "moduleName"
    }

    /**
     * requireActivity throws once the fragment is detached, and the cast throws under any other
     * host.
     */
    @get:JvmName("getMeetingBaseActivity")
    val activity get() = requireActivity() as MeetingBaseActivity
    val viewModel get() = activity.viewModel
    val moduleName: String get() = arguments?.getString(MODULE_NAME).orEmpty()
    val logTag: String get() = javaClass.simpleName
}
