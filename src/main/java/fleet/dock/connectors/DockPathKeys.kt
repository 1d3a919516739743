/*
 * Typed dock path keys whose values are filesystem Paths, covering launcher and tool locations,
 * descriptors, code caches and configuration files.
 */
package fleet.dock.connectors

import fleet.dock.api.DockPath

import java.nio.file.Path

object DockPathKeys {
  val LauncherPath: DockPath<Path> = DockPath("launcher")
  val PrintEnvPath: DockPath<Path> = DockPath("printenv")
  val BundledIntelliJPath: DockPath<Path> = DockPath("bundledIntellij")

  /**
   * The deprecated user home, config, logs and caches keys use the short names userHome, config,
   * logs and caches, whereas CommonDockPathKeys keeps similar entries as Strings under names
   * ending in Path.
   */
  @Deprecated(replaceWith = ReplaceWith("UserHomePath"), message = "use `UserHomePath` instead")
  val UserHomePathDeprecated : DockPath<Path> = DockPath("userHome")

  @Deprecated(replaceWith = ReplaceWith("ConfigPath"), message = "use `ConfigPath` instead")
  val ConfigPathDeprecated : DockPath<Path> = DockPath("config")

  @Deprecated(replaceWith = ReplaceWith("LogsPath"), message = "use `LogsPath` instead")
  val LogsPathDeprecated : DockPath<Path> = DockPath("logs")

  @Deprecated(replaceWith = ReplaceWith("CachesPath"), message = "use `CachesPath` instead")
  val CachesPathDeprecated : DockPath<Path> = DockPath("caches")

  val HeapDumpPath : DockPath<Path> = DockPath("heapDump")

  val KeymapPath : DockPath<Path> = DockPath("keymap")

  /**
   * Unlike its neighbours, this key starts with a lowercase letter, so callers must write
   * defaultShipDescriptorPath.
   */
  val defaultShipDescriptorPath : DockPath<Path> = DockPath("defaultShipDescriptor")

  val DefaultBundlesDescriptorsPath: DockPath<Path> = DockPath("defaultBundlesDescriptors")

  val CodeCachePath: DockPath<Path> = DockPath("codeCache")

  val BundledCodeCachePath: DockPath<Path> = DockPath("bundledCodeCache")

  val FleetCfgPath: DockPath<Path> = DockPath("fleetCfg")
}
