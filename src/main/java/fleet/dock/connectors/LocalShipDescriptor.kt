/*
 * Declares a contract whose implementations suspend while producing a default ShipDescriptor.
 */
package fleet.dock.connectors

import fleet.dock.api.ShipDescriptor

public interface LocalShipDescriptor {
  public suspend fun getDefaultShipDescriptor(): ShipDescriptor
}
