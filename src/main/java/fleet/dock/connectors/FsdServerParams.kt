/*
 * Serializable FSD server address, defaulting to localhost port 0, plus its ship type and route
 * UID.
 */
package fleet.dock.connectors

import fleet.dock.api.ShipType
import fleet.util.UID

import kotlinx.serialization.Serializable

@Serializable
data class FsdServerParams(val host: String = "localhost", val port: Int = 0) {
  companion object {
    val Type: ShipType = ShipType("FSD_SERVER")
    val FSD_SERVER_ROUTE: UID = UID.fromString("FSD_SERVER_ROUTE")
  }
}
