/*
 * Shows one news module's RSS feed as a plain list. The view holds an ArrayAdapter over items.
 * updateRssFeed downloads and parses the feed, then switches to the main thread to replace the
 * list's contents. NewsBaseFragment drives the refreshes through startRssFeedJob, which is started
 * on every resume.
 */
package de.cyverix.app.news

import android.os.Bundle
import android.util.Log
import android.util.Xml
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import de.cyverix.app.common.dom.modules.NewsModule
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser
import java.io.InputStream
import java.net.URL

/** Lists the items of the RSS feed of the news module named in its arguments. */
class NewsFragment : NewsBaseFragment() {
    /**
     * The adapter reads this list directly, so it changes only on the main thread, each time
     * followed by notifyDataSetChanged.
     */
    private val items = mutableListOf<String>()
    private var adapter: ArrayAdapter<String>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ListView(requireContext()).apply {
            // The adapter is also kept in a field so that updateRssFeed can notify it; until the
            // view exists it is null and the notify is skipped.
            adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, items).also { this@NewsFragment.adapter = it }
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The push prompt is asked for as soon as the view exists; NewsPushTest finds the dialog
        // right after the activity's setup.
        askForPushNotificationsIfNeeded()
    }

    override fun onResume() {
        super.onResume()
        // Each resume starts the feed job again; see updateRssFeed for when a first refresh skips
        // the download.
        startRssFeedJob()
    }

    override suspend fun updateRssFeed(module: NewsModule, firstRefresh: Boolean, forceImmediateStart: Boolean) {
        // On a first refresh with items already shown, nothing is fetched unless
        // forceImmediateStart is set.
        if (firstRefresh && !forceImmediateStart && items.isNotEmpty()) return
        // Any failure, such as an unreachable URL or unreadable XML, is logged and leaves the
        // shown items as they were; NewsTest deletes the feed and checks that the old two items
        // stay.
        val loaded = try {
            URL(module.feedUrl).openStream().use { parse(it) }
        } catch (e: Exception) {
            Log.w(logTag, "Cannot read the feed of ${module.name}", e)
            return
        }
        // The list is swapped in one main-thread step, so the adapter never sees it half filled.
        withContext(Dispatchers.Main) {
            items.clear()
            items.addAll(loaded)
            adapter?.notifyDataSetChanged()
        }
    }

    /** Each RSS item as its title, with its date on a second line where it has one. */
    private fun parse(input: InputStream): List<String> {
        // A null encoding lets the parser take it from the XML declaration.
        val parser = Xml.newPullParser().apply { setInput(input, null) }
        val parsed = mutableListOf<String>()
        // Non-null only between an item's start and end tags, so tags outside items, such as the
        // channel's own title, are ignored.
        var fields: MutableMap<String, String>? = null
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when {
                parser.eventType == XmlPullParser.START_TAG && parser.name == "item" -> fields = mutableMapOf()
                // Each child of an item is stored under its tag name; a repeated tag keeps its
                // last text.
                parser.eventType == XmlPullParser.START_TAG && fields != null -> fields[parser.name] = parser.nextText()
                parser.eventType == XmlPullParser.END_TAG && parser.name == "item" -> {
                    // An item with title A and pubDate B gives "A\nB"; one without a pubDate gives
                    // "A"; one with neither gives an empty string.
                    parsed += listOfNotNull(fields?.get("title"), fields?.get("pubDate")).joinToString("\n")
                    fields = null
                }
            }
        }
        return parsed
    }
}
