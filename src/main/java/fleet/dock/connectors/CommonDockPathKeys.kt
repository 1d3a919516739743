/*
 * Shared dock path keys whose values are plain strings, except font paths, which hold a list of
 * strings.
 */
package fleet.dock.connectors

import fleet.dock.api.DockPath

object CommonDockPathKeys {
  val userHomePath: DockPath<String> = DockPath("userHomePath")
  val FontPaths: DockPath<List<String>> = DockPath("fontPaths")
  val cachesPath: DockPath<String> = DockPath("cachesPath")
  val logsPath: DockPath<String> = DockPath("logsPath")
  val configPath: DockPath<String> = DockPath("configPath")
}
