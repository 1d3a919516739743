// Stand-in for the launcher's relay client (fleet.rpc.relay): asks a lobby over HTTP for the info
// that a workspace session published.
package fleet.rpc.relay

import fleet.rpc.relay.jwt.JWKThumbprint
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlinx.coroutines.future.await
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

@Serializable
@JvmInline
value class LobbyAddress(val url: String)

@Serializable
data class SessionInfo(val info: JsonObject)

/** The lobby's info on the session with [thumbprint]; null when the lobby has no such session. */
suspend fun sessionInfo(client: HttpClient, lobbyAddress: String, thumbprint: JWKThumbprint): SessionInfo? {
  val request = HttpRequest.newBuilder(URI.create("${lobbyAddress.trimEnd('/')}/sessions/${thumbprint.value}")).GET().build()
  val response = client.sendAsync(request, HttpResponse.BodyHandlers.ofString()).await()
  return when (response.statusCode()) {
    200 -> Json.decodeFromString(SessionInfo.serializer(), response.body())
    404 -> null
    else -> error("Lobby answered ${response.statusCode()} for session ${thumbprint.value}")
  }
}
