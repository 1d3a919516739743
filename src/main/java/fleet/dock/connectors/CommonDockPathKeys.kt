package fleet.dock.connectors

import fleet.dock.api.DockPath

/**
 * These keys hold String paths, unlike DockPathKeys, whose keys hold Path values.
 */
object CommonDockPathKeys {
  val UserHomePath: DockPath<String> = DockPath("userHomePath")
  val FontPaths: DockPath<List<String>> = DockPath("fontPaths")
  val CachesPath: DockPath<String> = DockPath("cachesPath")
  val LogsPath: DockPath<String> = DockPath("logsPath")
  val ConfigPath: DockPath<String> = DockPath("configPath")
}
