// Stand-in for the lobby, a server that can't be had here: a loopback HTTP server that serves the
// session info published to it at /sessions/<thumbprint>.
package fleet.rpc.relay

import com.sun.net.httpserver.HttpServer
import fleet.rpc.relay.jwt.JWKThumbprint
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

class LobbyServer : AutoCloseable {
  private val sessions = ConcurrentHashMap<String, SessionInfo>()
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

  val address: String
    get() = "http://${server.address.hostString}:${server.address.port}"

  init {
    server.createContext("/sessions/") { exchange ->
      val session = sessions[exchange.requestURI.path.removePrefix("/sessions/")]
      val body = session?.let { Json.encodeToString(SessionInfo.serializer(), it).encodeToByteArray() }
      exchange.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1)
      exchange.responseBody.use { out -> body?.let { out.write(it) } }
    }
    server.start()
  }

  fun publish(thumbprint: JWKThumbprint, info: JsonObject) {
    sessions[thumbprint.value] = SessionInfo(info)
  }

  override fun close() = server.stop(0)
}
