/*
 * Serializable post-install setting whose type defaults to Required, with a shared ShipType
 * constant "POST_INSTALL".
 */
package fleet.dock.connectors

import fleet.dock.api.ShipType
import kotlinx.serialization.Serializable

@Serializable
class PostInstall(val type : PostInstallationType = PostInstallationType.Required) {
  companion object {
    val Type = ShipType("POST_INSTALL")
  }
}
