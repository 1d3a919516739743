/*
 * Describes how to reach a remote workspace, as one of two serializable variants: a direct host,
 * port and secret, or a lobby route identified by a session thumbprint. Both variants carry the
 * workspace id, an ad hoc flag and extra string pairs.
 */
package fleet.dock.connectors

import fleet.dock.api.ShipType
import fleet.rpc.relay.LobbyAddress
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization writes each subclass with its SerialName as the type tag, so renaming
 * "Direct" or "Lobby" stops earlier encoded values from decoding.
 */
@Serializable
sealed class ConnectToRemoteWorkspace {
  abstract val workspaceId: String

  abstract val isAdHoc: Boolean
  /**
   * Both variants default this to an empty map, so input without the field still decodes.
   */
  abstract val extra: Map<String, String>

  companion object {
    // One shared value for the companion, not a per-variant value.
    val type = ShipType("REMOTE")
  }

  /**
   * Connection to a workspace reached directly by host and port
   */
  @Serializable
  @SerialName("Direct")
  data class Direct(
    val host: String,
    val port: Int,
    val secret: String,
    @Deprecated("no longer used, kept for compatibility with 1.34 and older. Must always be null.") val authorization: Unit? = null,
    override val workspaceId: String,
    override val isAdHoc: Boolean,
    override val extra: Map<String, String> = emptyMap(),
  ) : ConnectToRemoteWorkspace()

  /**
   * Connection facilitated by the lobby service
   */
  @Serializable
  @SerialName("Lobby")
  data class Lobby(
    val lobbyAddress: LobbyAddress? = null,
    val sessionThumbprint: String,
    @Deprecated("no longer used, kept for compatibility with 1.34 and older. Must always be null.") val authorization: Unit? = null,
    override val workspaceId: String,
    override val isAdHoc: Boolean,
    override val extra: Map<String, String> = emptyMap(),
  ) : ConnectToRemoteWorkspace()
}
