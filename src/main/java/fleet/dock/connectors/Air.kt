/*
 * Ship type identifiers for AIR ships and their supervisor ships.
 */
package fleet.dock.connectors

import fleet.dock.api.ShipType

object Air {
  val shipType: ShipType = ShipType("AIR")
  val SupervisorShipType: ShipType = ShipType("AIR_SUPERVISOR")
}
