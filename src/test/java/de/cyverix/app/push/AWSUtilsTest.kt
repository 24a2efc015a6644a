/*
 * Exercises AWSUtils against the stub server. It covers topic creation, device endpoint
 * registration, and subscribing and unsubscribing. It also checks the null or false results when
 * the stub reports something as not found, and how topic names follow the stored app environment.
 */
package de.cyverix.app.push

import android.os.Build
import de.cyverix.app.common.SharedPrefsManager
import de.cyverix.app.waitUntil
import org.junit.Assert.*
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class AWSUtilsTest {
    companion object {
        @BeforeClass @JvmStatic
        fun startStub() = StubServer.start()
    }

    /** Waits for the Cognito provider that AWSUtils.init creates at the app's start. */
    @Before
    fun waitForInit() = waitUntil { AWSUtils.credentialsProvider != null }

    /**
     * A fixed token, padded with x to 64 characters.
     */
    private val token = "device-token-".padEnd(64, 'x')

    @Test
    fun topicsEndpointsAndSubscriptionsReachTheStub() {
        // The ARN must match what the stub recorded under the expected name, so the name format is
        // checked too: with no environment stored the name says production, and a news topic puts
        // the module name before the meeting id.
        val topicArn = AWSUtils.createTopic(AWSUtils.getTopicNameForNews("M1", "news"))
        assertEquals(StubServer.topics["acme-eventapp-demo-production-news-news-M1"], topicArn)
        val endpointArn = AWSUtils.registerDeviceEndpoint(token, "userData")!!
        // The endpoint's CustomUserData is the manufacturer, the model and the user data, joined
        // by colons.
        assertEquals("${Build.MANUFACTURER}:${Build.MODEL}:userData", StubServer.endpoints[endpointArn]!!["CustomUserData"])
        val subscriptionArn = AWSUtils.subscribeTopic(topicArn, endpointArn)!!
        // Removing a known subscription returns true.
        assertTrue(AWSUtils.unSubscribeTopic(subscriptionArn))
        AWSUtils.unRegisterDeviceEndpoint(endpointArn)
        // Once the endpoint is removed, subscribing it gives null.
        assertNull(AWSUtils.subscribeTopic(topicArn, endpointArn))
    }

    @Test
    fun callsTheStubAnswersWithNotFoundReturnNullOrFalse() {
        // With null user data, CustomUserData is only the manufacturer and model.
        val endpointArn = AWSUtils.registerDeviceEndpoint(token, null)!!
        assertEquals("${Build.MANUFACTURER}:${Build.MODEL}", StubServer.endpoints[endpointArn]!!["CustomUserData"])
        // The stub answers not found for unknown topic and subscription ARNs, and the calls turn
        // that into null and false.
        assertNull(AWSUtils.subscribeTopic("arn:aws:sns:eu-central-1:000000000000:missing", endpointArn))
        assertFalse(AWSUtils.unSubscribeTopic("arn:aws:sns:eu-central-1:000000000000:missing:1"))
    }

    @Test
    fun topicNamesFollowTheAppEnvironment() {
        val context = RuntimeEnvironment.getApplication()
        SharedPrefsManager.set(context, SharedPrefsManager.Key.APP_ENVIRONMENT, "STAGE")
        // init runs again after each change, so the new environment is picked up: STAGE puts
        // staging in the name and TEST puts testing.
        AWSUtils.init(context)
        // A favourite topic ends with the meeting id followed by the item id.
        assertEquals("acme-eventapp-demo-staging-favorite-M1-42", AWSUtils.getTopicNameForFavorite("M1", "42"))
        SharedPrefsManager.set(context, SharedPrefsManager.Key.APP_ENVIRONMENT, "TEST")
        AWSUtils.init(context)
        assertEquals("acme-eventapp-demo-testing-participantnews-results-M1", AWSUtils.getTopicNameForParticipantNews("M1", "results"))
    }
}
