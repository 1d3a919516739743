/*
 * Regions a user may prefer; notSet means no choice is stored.
 */
package fleet.dock.connectors.region

enum class Regions(val externalId: String) {
  notSet("")
}
