/*
 * Wraps Amazon SNS calls for push topics and device endpoints around a shared Cognito credentials
 * provider and an environment name, both held by the implementing object. init must run first: it
 * sets environmentName from the stored app environment, then creates and warms the provider on a
 * background coroutine. Every SNS method builds a fresh client through createSNSClient and catches
 * RuntimeException. That covers both a missing provider and the AWS SDK's client errors, so
 * failures are logged and become null or false. The topic-name helpers join a fixed prefix, the
 * environment name and ids, so they depend on init too.
 */
package de.cyverix.app.push

import android.content.Context
import android.os.Build
import android.util.Log

import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amazonaws.auth.CognitoCredentialsProvider
import com.amazonaws.regions.RegionUtils
import com.amazonaws.services.sns.AmazonSNSClient
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest
import com.amazonaws.services.sns.model.DeleteEndpointRequest

import de.cyverix.app.common.SharedPrefsManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

interface AWSUtilsBase {
    var environmentName: String?
    var credentialsProvider: CognitoCredentialsProvider?

    companion object {
        const val TAG = "ACME-EVENT-2062-AWSUtils"
        const val AWS_TOPIC_PREFIX = "acme-eventapp-demo-"
    }

    fun init(context: Context) {
        Log.d(TAG, "Initializing AWSUtils...")

        // STAGE maps to staging and TEST to testing; any other value, including none, gives
        // production. The name is set at once, before the coroutine below runs.
        val appEnvironment = SharedPrefsManager.getAppEnvironment(context)
        // AWS topics need to be prefixed by environment name
        environmentName = when (appEnvironment) {
            "STAGE" -> "staging"
            "TEST" -> "testing"
            else -> "production"
        }

        // Initialize the Amazon Cognito credentials provider
        CoroutineScope(Dispatchers.IO).launch {
            // The launch isn't awaited, so SNS calls made right after init may find no provider
            // yet and fail with the IllegalStateException from createSNSClient. The null check
            // keeps the first provider when init runs again.
            if (credentialsProvider == null) {
                credentialsProvider = CognitoCachingCredentialsProvider(
                    context,
                    AWSUtils.COGNITO_IDENTITY_POOL_ID, // Identity pool ID
                    AWSUtils.REGION // Region
                )
            }

            // A failed fetch is only logged; each later SNS call reads the credentials again
            // through createSNSClient.
            try {
                // Force credentials to be fetched on this background thread
                credentialsProvider?.credentials
            } catch (e: Exception) {
                Log.v(TAG, "Cannot retrieve credentials")
            }
        }
    }

    /**
     * Builds a new client on every call. It throws when there is no provider or the provider
     * yields no credentials, and it reads the credentials once for the check and again for the
     * client.
     */
    private fun createSNSClient(): AmazonSNSClient {
        if (credentialsProvider?.credentials == null)
            throw IllegalStateException("Call AWSUtils.init() first")
        val snsClient = AmazonSNSClient(credentialsProvider!!.credentials)
        snsClient.setRegion(RegionUtils.getRegion(AWSUtils.REGION.getName()))
        return snsClient
    }

    /// Create topic by name
    fun createTopic(topicName: String): String? {
        Log.v(TAG, "CreateTopic('$topicName')")
        // Returns the topic ARN, or null when the call fails.
        return try {
            val createTopicResult = createSNSClient().createTopic(topicName)
            createTopicResult?.topicArn
        } catch (ex: RuntimeException) {
            Log.e(TAG, "FAILED: CreateTopic('$topicName')\n'${ex.message}'", ex)
            null
        }
    }

    /// Register a device to SNS
    fun registerDeviceEndpoint(fcmToken: String, userData: String?): String? {
        Log.v(TAG, "RegisterDeviceEndpoint('${fcmToken.substring(0,50)}', '$userData')")
        // Returns the new endpoint ARN for the FCM token under the platform application, or null
        // when the call fails.
        return try {
            val snsClient = createSNSClient()
            val platformEndpointRequest = CreatePlatformEndpointRequest()
            platformEndpointRequest.token = fcmToken
            platformEndpointRequest.platformApplicationArn = AWSUtils.PLATFORM_APPLICATION_ARN
            if (!userData.isNullOrBlank()) {
                // Custom user data reads "MANUFACTURER:MODEL:userData", or "MANUFACTURER:MODEL"
                // when userData is null or blank.
                platformEndpointRequest.customUserData = "${Build.MANUFACTURER}:${Build.MODEL}:$userData"
            } else {
                platformEndpointRequest.customUserData = "${Build.MANUFACTURER}:${Build.MODEL}"
            }
            val createPlatformEndpointResult = snsClient.createPlatformEndpoint(platformEndpointRequest)
            createPlatformEndpointResult?.endpointArn
        } catch (ex: RuntimeException) {
            Log.e(TAG,"FAILED: RegisterDeviceEndpoint('${fcmToken.substring(0,50)}', '$userData')\n'${ex.message}'", ex)
            null
        }
    }

    /// Remove a device from SNS
    fun unRegisterDeviceEndpoint(endpointARN: String) {
        Log.v(TAG, "UnRegisterDeviceEndpoint('$endpointARN')")
        // Failures are only logged, so the caller can't tell whether the endpoint was deleted.
        try {
            val snsClient = createSNSClient()
            val deleteEndpointRequest = DeleteEndpointRequest()
            deleteEndpointRequest.endpointArn = endpointARN
            snsClient.deleteEndpoint(deleteEndpointRequest)
        } catch (ex: RuntimeException) {
            Log.e(TAG,"FAILED: UnRegisterDeviceEndpoint('$endpointARN')\n'${ex.message}'", ex)
        }
    }

    /// Subscribe a device to a topic
    fun subscribeTopic(topicArn: String?, endpointARN: String): String? {
        Log.v(TAG,"SubscribeTopic '$topicArn', '$endpointARN'")
        return try {
            val snsClient = createSNSClient()
            // The "application" protocol delivers to a platform endpoint ARN. The result is the
            // subscription ARN, or null when the call fails.
            val subscribeTopicResult = snsClient.subscribe(topicArn, "application", endpointARN)
            subscribeTopicResult?.subscriptionArn
        } catch (ex: RuntimeException) {
            Log.e(TAG, "FAILED: SubscribeTopic '$topicArn', '$endpointARN'\n'${ex.message}'", ex)
            null
        }
    }

    /// Unsubscribe a device from a topic
    fun unSubscribeTopic(subscriptionArn: String): Boolean {
        Log.v(TAG,"UnSubscribeTopic('$subscriptionArn')")
        // True only means the call returned without an exception.
        return try {
            val snsClient = createSNSClient()
            snsClient.unsubscribe(subscriptionArn)
            true
        } catch (ex: RuntimeException) {
            Log.e(TAG,"FAILED: UnSubscribeTopic('$subscriptionArn')\n'${ex.message}'", ex)
            false
        }
    }

    /// Return the TopicName used for subscriptions of User Favorites
    fun getTopicNameForFavorite(meetingId: String, participantId: String): String {
        // For environment production, meeting 42 and participant 7, this gives
        // acme-eventapp-demo-production-favorite-42-7. While environmentName is null, the text
        // null appears in its place.
        return AWS_TOPIC_PREFIX + environmentName + "-favorite-" + meetingId + "-" + participantId
    }

    /// Return the TopicName used for subscriptions of User Favorites-premium
    fun getTopicNameForPaidFavorite(meetingId: String, participantId: String): String {
        return AWS_TOPIC_PREFIX + environmentName + "-paidfavorite-" + meetingId + "-" + participantId

    }

    /// Return the TopicName used for the subscriptions to News Updates
    fun getTopicNameForNews(meetingId: String, moduleName: String) : String {
        // Unlike the favorite and participant names, news names put moduleName before meetingId:
        // module news1 and meeting 42 give acme-eventapp-demo-production-news-news1-42.
        return AWS_TOPIC_PREFIX + environmentName + "-news-" + moduleName + "-" + meetingId
    }

    /// Return the TopicName used for the subscriptions to Participant News Updates
    fun getTopicNameForParticipantNews(meetingId: String, moduleName: String) : String {
        // Uses the same moduleName-then-meetingId order as news names, with -participantnews- as
        // the marker.
        return AWS_TOPIC_PREFIX + environmentName + "-participantnews-" + moduleName + "-" + meetingId
    }

    /// Return the TopicName used for the subscriptions to Participant Updates
    fun getTopicNameForParticipant(meetingId: String, participantId: String): String {
        return AWS_TOPIC_PREFIX + environmentName + "-participant-" + meetingId + "-" + participantId
    }

}
