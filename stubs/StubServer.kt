/*
 * Stand-ins for the servers the app reaches, on one HTTPS server at 127.0.0.1:18443 (the AWS SDK
 * finds it through stubs/regions.xml; its certificate is stubs/stub.p12, trusted in this JVM):
 * - Amazon Cognito identity, a sign-in service: a plain stand-in whose GetId and
 *   GetCredentialsForIdentity hand out made-up credentials.
 * - Amazon SNS: a small working replacement keeping topics, platform endpoints and subscriptions in
 *   memory, with SNS's XML answers and its NotFound error.
 * - The news feed server: GET /feeds/NAME serves the file NAME from [StubServer.feedDir].
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.conscrypt.Conscrypt
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

object StubServer {
    private const val ARN = "arn:aws:sns:eu-central-1:000000000000:"
    var feedDir = File("stubs/feeds")
    /** Topic ARNs by name. */
    val topics = ConcurrentHashMap<String, String>()
    /** Each endpoint's Token, PlatformApplicationArn and CustomUserData, by its ARN. */
    val endpoints = ConcurrentHashMap<String, Map<String, String>>()
    /** Each subscription's topic and endpoint ARNs, by its ARN. */
    val subscriptions = ConcurrentHashMap<String, Pair<String, String>>()

    private class NotFound(message: String) : Exception(message)

    private val server by lazy {
        val tls = Conscrypt.newProvider()
        val password = "changeit".toCharArray()
        val store = KeyStore.getInstance("PKCS12").apply { File("stubs/stub.p12").inputStream().use { load(it, password) } }
        val keys = KeyManagerFactory.getInstance("PKIX", tls).apply { init(store, password) }
        val trust = TrustManagerFactory.getInstance("PKIX", tls).apply { init(store) }
        val ssl = SSLContext.getInstance("TLS", tls).apply { init(keys.keyManagers, trust.trustManagers, null) }
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
        HttpsServer.create(InetSocketAddress("127.0.0.1", 18443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { handle(it) }
            start()
        }
    }

    fun start() {
        server
    }

    private fun handle(exchange: HttpExchange) {
        val target = exchange.requestHeaders.getFirst("X-Amz-Target")
        val (status, type, body) = try {
            when {
                exchange.requestMethod == "GET" -> {
                    val file = File(feedDir, File(exchange.requestURI.path).name)
                    if (!file.isFile) throw NotFound("No feed ${file.name}")
                    Triple(200, "application/rss+xml", file.readText())
                }
                target != null -> Triple(200, "application/x-amz-json-1.1", cognito(target.substringAfter('.')))
                else -> Triple(200, "text/xml", sns(form(exchange.requestBody.reader().readText())))
            }
        } catch (e: NotFound) {
            Triple(404, "text/xml", "<ErrorResponse><Error><Type>Sender</Type><Code>NotFound</Code><Message>${e.message}" +
                "</Message></Error><RequestId>${UUID.randomUUID()}</RequestId></ErrorResponse>")
        }
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun form(body: String) = body.split('&').filter { it.contains('=') }.associate {
        val (key, value) = it.split('=', limit = 2)
        URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
    }

    private fun cognito(operation: String): String {
        val id = "\"IdentityId\":\"eu-central-1:stub-identity\""
        // Every caller gets the same identity and fixed keys, and the request body is ignored,
        // unlike Cognito, which gives each user their own identity.
        return when (operation) {
            "GetId" -> "{$id}"
            else -> "{$id,\"Credentials\":{\"AccessKeyId\":\"STUBKEY\",\"SecretKey\":\"stub-secret\"," +
                "\"SessionToken\":\"stub-session\",\"Expiration\":${System.currentTimeMillis() / 1000 + 3600}}}"
        }
    }

    private fun sns(request: Map<String, String>): String {
        val action = request["Action"]
        val result = when (action) {
            "CreateTopic" -> "<TopicArn>${topics.getOrPut(request["Name"]!!) { ARN + request["Name"] }}</TopicArn>"
            "CreatePlatformEndpoint" -> {
                // Each call makes a new endpoint, unlike SNS, which returns the existing
                // endpoint's ARN when the same token and attributes are sent again.
                val arn = ARN + "endpoint/" + UUID.randomUUID()
                endpoints[arn] = request.filterKeys { it in setOf("Token", "PlatformApplicationArn", "CustomUserData") }
                "<EndpointArn>$arn</EndpointArn>"
            }
            "Subscribe" -> {
                val topic = request["TopicArn"]
                val endpoint = request["Endpoint"]
                if (topic !in topics.values) throw NotFound("Topic does not exist")
                if (!endpoints.containsKey(endpoint) || request["Protocol"] != "application") throw NotFound("Endpoint does not exist")
                val arn = "$topic:${UUID.randomUUID()}"
                subscriptions[arn] = topic!! to endpoint!!
                "<SubscriptionArn>$arn</SubscriptionArn>"
            }
            "Unsubscribe" -> subscriptions.remove(request["SubscriptionArn"])?.let { "" } ?: throw NotFound("Subscription does not exist")
            "DeleteEndpoint" -> endpoints.remove(request["EndpointArn"]).let { "" }
            else -> throw NotFound("Unknown action $action")
        }
        val resultElement = if (result.isEmpty()) "" else "<${action}Result>$result</${action}Result>"
        return "<${action}Response>$resultElement<ResponseMetadata><RequestId>${UUID.randomUUID()}</RequestId>" +
            "</ResponseMetadata></${action}Response>"
    }
}
