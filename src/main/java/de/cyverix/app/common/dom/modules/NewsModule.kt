package de.cyverix.app.common.dom.modules

/** [captionTile] is an I18N key. */
class NewsModule(
    val name: String = "",
    val captionTile: String? = null,
    val feedUrl: String = "",
    val pushEnabled: Boolean = false,
    val refreshIntervalInMinutes: Int = 5
)
