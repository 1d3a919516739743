/*
 * Holds serializable launch parameters for the workspace-server ship type, given either as a raw
 * argument list or as a single JSON options string.
 */
package fleet.dock.connectors

import fleet.dock.api.ShipType
import fleet.util.UID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public sealed class WorkspaceServerParams {
  public companion object {
    public val type: ShipType = ShipType("WORKSPACE_SERVER")
  }

  /**
   * Both deprecated IDs are errors to use in code, but they default to null, so input without them
   * still decodes.
   */
  @Serializable
  @SerialName("WorkspaceArgs")
  public data class WorkspaceArgs(
    @Deprecated("use --workspaceUid in `args` instead", level = DeprecationLevel.ERROR) val workspaceId: UID? = null,
    @Deprecated("use --hostUid in `args` instead", level = DeprecationLevel.ERROR) val hostId: UID? = null,
    val args: List<String>,
  ) : WorkspaceServerParams()

  @Serializable
  @SerialName("WorkspaceOptions")
  public data class WorkspaceOptions(public val workspaceOptionsJson: String) : WorkspaceServerParams()
}
