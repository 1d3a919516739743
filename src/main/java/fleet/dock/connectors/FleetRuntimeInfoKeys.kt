/*
 * String keys naming the runtime's name, version and vendor entries.
 */
package fleet.dock.connectors

object FleetRuntimeInfoKeys {
  const val NAME = "name"
  const val VERSION = "version"
  const val VENDOR = "vendor"
}
