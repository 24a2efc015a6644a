/*
 * Connects screens to the config and to the stored meeting preferences. It looks up translated
 * texts, reads the meeting id and records news push choices. Push changes do nothing when the
 * config has no meeting id.
 */
package de.cyverix.app.common

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import de.cyverix.app.MikaApplication
import de.cyverix.app.common.dom.I18N

class MeetingViewModel(application: Application) : AndroidViewModel(application) {
    private val meetingConfig get() = getApplication<MikaApplication>().meetingConfig
    val meetingPrefsRepository = MeetingPrefsRepository(application)

    fun getMeetingId() = meetingConfig?.meetingId

    /** The meeting's text under [text], or [fallback] where there is none. */
    fun getI18nString(text: String?, fallback: String) = meetingConfig?.global?.i18n?.get(text) ?: fallback

    /**
     * The key string is also the fallback, so a text missing from the config shows as its key, for
     * example tutorial.button.next.
     */
    fun getI18nString(key: I18N.Key) = getI18nString(key.key, key.key)

    fun getMeetingPrefs() = getMeetingId()?.let { meetingPrefsRepository.get(it) }

    private fun setNewsPushes(on: Boolean, names: List<String>) {
        // All listed modules get the same value in a single read-modify-write of the meeting's
        // record.
        getMeetingId()?.let { id -> meetingPrefsRepository.update(id) { prefs -> names.forEach { prefs.newsPushes[it] = on } } }
    }

    /**
     * Only modules with pushEnabled count. For example, with modules news (on) and x (off),
     * subscribeAllNewsPushes stores {news=true} only.
     */
    private fun pushModuleNames() = meetingConfig?.modules.orEmpty().filter { it.pushEnabled }.map { it.name }

    fun subscribeNewsPush(name: String) = setNewsPushes(true, listOf(name))

    fun unsubscribeNewsPush(name: String) = setNewsPushes(false, listOf(name))

    fun subscribeAllNewsPushes() = setNewsPushes(true, pushModuleNames())

    fun disableAllNewsPushes() = setNewsPushes(false, pushModuleNames())

    fun disableFirstLaunchTutorial() =
        SharedPrefsManager.set(getApplication(), SharedPrefsManager.Key.FIRST_LAUNCH_TUTORIAL_ENABLED, false)
}
