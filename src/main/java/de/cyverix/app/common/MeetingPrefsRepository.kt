/*
 * Stores each meeting's choices as one Gson JSON string under the meeting id in the meetingPrefs
 * file. Every change reads the whole record, alters it and writes it back.
 */
package de.cyverix.app.common

import android.content.Context
import com.google.gson.Gson

/**
 * A meeting's stored choices. [newsPushes] maps a news module's name to on or off; a module with
 * no decision yet is missing.
 */
class MeetingPrefs(
    var timingPush: Boolean? = null,
    var roleProfile: String? = null,
    val newsPushes: MutableMap<String, Boolean?> = mutableMapOf()
)

/** Keeps each meeting's [MeetingPrefs] in SharedPreferences, as JSON under the meeting's id. */
class MeetingPrefsRepository(context: Context) {
    private val prefs = context.getSharedPreferences("meetingPrefs", Context.MODE_PRIVATE)

    /**
     * An unknown id gives fresh defaults, so callers never get null.
     */
    fun get(meetingId: String): MeetingPrefs =
        prefs.getString(meetingId, null)?.let { Gson().fromJson(it, MeetingPrefs::class.java) } ?: MeetingPrefs()

    /**
     * apply writes to disk in the background but updates the in-memory preferences at once, so a
     * get right after sees the change.
     */
    fun update(meetingId: String, change: (MeetingPrefs) -> Unit) =
        prefs.edit().putString(meetingId, Gson().toJson(get(meetingId).also(change))).apply()

    fun setTimingPush(meetingId: String, on: Boolean) = update(meetingId) { it.timingPush = on }
}
