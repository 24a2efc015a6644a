/*
 * Parses the bundled meeting_config.json into meetingConfig once, when the process starts and
 * before any activity runs, then calls AWSUtils.init; activities and view models read the config
 * from here.
 */
package de.cyverix.app

import android.app.Application
import com.google.gson.Gson
import de.cyverix.app.common.dom.MeetingConfig
import de.cyverix.app.push.AWSUtils

/**
 * Loads the meeting config bundled as an asset and initialises the push helpers at start.
 */
class MikaApplication : Application() {
    var meetingConfig: MeetingConfig? = null

    override fun onCreate() {
        super.onCreate()
        meetingConfig = assets.open("meeting_config.json").reader().use {
            Gson().fromJson(it, MeetingConfig::class.java)
        }
        AWSUtils.init(this)
    }
}
