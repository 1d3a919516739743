/*
 * Metadata keys for build date, expiration date and dock API version.
 */
package fleet.dock.connectors

class KnownShipMeta {
  companion object {
    const val BuildDate = "buildDate"
    const val ExpirationDate = "expirationDate"
    const val DockApiVersion = "dockApiVersion"
  }
}
