/*
 * Gson model of meeting_config.json: the meeting id, global texts and tutorials, and the list of
 * news modules. Colour lists are read by position, with a caller-supplied default for each missing
 * entry.
 */
package de.cyverix.app.common.dom

import android.graphics.Color
import de.cyverix.app.common.dom.modules.NewsModule

class MeetingConfig(
    val meetingId: String? = null,
    val global: GlobalConfig? = null,
    val modules: List<NewsModule> = emptyList()
) {
    /**
     * Returns the first module with that name, or null for a null or unknown name.
     */
    fun getModuleByName(name: String?) = modules.find { it.name == name }
}

/** [i18n] holds the meeting's texts by their I18N key. */
class GlobalConfig(
    val i18n: Map<String, String> = emptyMap(),
    val tutorials: Map<String, Tutorial> = emptyMap(),
    val screenAbout: NewsModule? = null
)

/** Colours as "#RRGGBB" strings, read by index. */
open class ColorList(private val colors: List<String> = emptyList()) {
    /**
     * An index past the end of the list gives default; with colors ["#FFFFFF"], getColor(2, BLACK)
     * is BLACK. A string that Color.parseColor rejects throws IllegalArgumentException.
     */
    fun getColor(index: Int, default: Int) = colors.getOrNull(index)?.let { Color.parseColor(it) } ?: default
}

/**
 * Colours: 0 app and status bar, 1 screen background, 2 text, 3 chosen option, 4 footer.
 */
class Tutorial(
    val screens: List<TutorialScreen> = emptyList(),
    val lightStatusBar: Boolean = true,
    val buttonOptions: ButtonOptions = ButtonOptions()
) : ColorList()

/**
 * Colours: 0-2 Next background, border and text; 3-5 Back background, border and text.
 */
class ButtonOptions(val borderWidth: Int = 0, val cornerRadius: Int = 0) : ColorList()

/**
 * A screen's items are shown top to bottom in list order.
 */
class TutorialScreen(val content: List<TutorialContent> = emptyList())

/** [text] is an I18N key; [profiles] are the names an actionProfileSelection item offers. */
class TutorialContent(val type: String = "", val text: String? = null, val profiles: List<String> = emptyList())
