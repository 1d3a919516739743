package fleet.dock.connectors

import fleet.dock.api.ShipHandle

/**
 * A path asked for in a launcher request, with the argument it came from and, for `--goto`, its line and column.
 */
data class OpenLocalWorkspacePath<T>(val path: T, val originalArgument: String, val line: Long?, val column: Long?)

data class OpenLocalWorkspaceResult(val handle: ShipHandle, val type: Type) {
  enum class Type { Running, Recent, New }
}
