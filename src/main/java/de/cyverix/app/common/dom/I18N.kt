/*
 * Lists the text keys the code looks up itself. Each constant carries the dotted key under which
 * the config's global.i18n map holds the translated text.
 */
package de.cyverix.app.common.dom

object I18N {
    enum class Key(val key: String) {
        /**
         * The Back and Next keys label the tutorial's footer buttons.
         */
        TUTORIAL_BUTTON_BACK("tutorial.button.back"),
        TUTORIAL_BUTTON_NEXT("tutorial.button.next"),
        /**
         * The push pair and the analytics pair below serve two roles: they are the option values
         * that a tutorial choice stores in buttonSelection, and the keys of those buttons' labels.
         */
        TUTORIAL_BUTTON_PUSH_YES("tutorial.button.push.yes"),
        TUTORIAL_BUTTON_PUSH_NO("tutorial.button.push.no"),
        TUTORIAL_BUTTON_ENABLE_ANALYTICS("tutorial.button.analytics.enable"),
        TUTORIAL_BUTTON_DISABLE_ANALYTICS("tutorial.button.analytics.disable"),
        /**
         * MeetingBaseActivity's notifications-off dialog uses the title, content and continue
         * keys.
         */
        SCREENSETTINGS_APP_PUSH_NOTIFICATIONS_DISABLED_TITLE("screensettings.app.push.notifications.disabled.title"),
        SCREENSETTINGS_APP_PUSH_NOTIFICATIONS_DISABLED_CONTENT("screensettings.app.push.notifications.disabled.content"),
        SCREENSETTINGS_APP_PUSH_NOTIFICATIONS_DISABLED_SETTINGS("screensettings.app.push.notifications.disabled.settings"),
        SCREENSETTINGS_APP_PUSH_NOTIFICATIONS_DISABLED_CONTINUE("screensettings.app.push.notifications.disabled.continue"),
        GENERAL_MESSAGE_HEADLINE_USE_PUSH_NEWS("general.message.headline.use.push.news"),
        GENERAL_MESSAGE_CONTENT_USE_PUSH_NEWS("general.message.content.use.push.news"),
        GENERAL_MESSAGE_CONFIRM_USE_PUSH_NEWS("general.message.confirm.use.push.news"),
        GENERAL_MESSAGE_ABORT_USE_PUSH_NEWS("general.message.abort.use.push.news")
    }
}
