/*
 * Binds AWSUtilsBase to one SNS platform application, a Cognito identity pool and the EU Central 1
 * region, and holds the shared environment name and credentials provider as singleton state.
 */
package de.cyverix.app.push

import com.amazonaws.auth.CognitoCredentialsProvider
import com.amazonaws.regions.Regions

object AWSUtils : AWSUtilsBase {
    const val PLATFORM_APPLICATION_ARN = "YOUR_PLATFORM_APPLICATION_ARN"
    const val COGNITO_IDENTITY_POOL_ID = "YOUR_COGNITO_IDENTITY_POOL_ID"
    override var environmentName: String? = null
    override var credentialsProvider: CognitoCredentialsProvider? = null
    val REGION: Regions = Regions.EU_CENTRAL_1
}
