/*
 * Models a request to open a local workspace as command-line style arguments plus an optional
 * working directory, and turns those arguments into resolved paths. The path chain is rawPaths,
 * then allPaths, then directoriesAndFiles: `--goto=file[:line[:column]]` values and bare non-flag
 * arguments are collected and deduplicated, then resolved against the home directory and pwd, then
 * sorted into directories and files using filesystem metadata. Other extensions store a window id,
 * start reason and ephemeral flag in the untyped map of TransientShipParameters and read them
 * back, and pick the most recently focused running local ship.
 */
package fleet.dock.connectors

import fleet.dock.api.DockContextElement
import fleet.dock.api.DockPaths
import fleet.dock.api.RecentShips
import fleet.dock.api.RunningShipInfo
import fleet.dock.api.Ship
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipHandle
import fleet.dock.api.ShipId
import fleet.dock.api.ShipScope
import fleet.dock.api.ShipType
import fleet.dock.api.TransientShipParameters
import fleet.reporting.shared.tracing.spannedScope
import fleet.util.async.catching
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import fleet.util.serialization.defaultJson
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.nullable

/**
 * args defaults to the deprecated paths, so a request that only sets paths still exposes them
 * through args, which every helper below reads.
 */
@Serializable
data class LocalWorkspaceParams(@Deprecated("pass paths using args instead")
                                val paths: List<String> = emptyList(),
                                val args: List<String> = paths,
                                val pwd: String? = null,
                                val skeleton: Skeleton? = null,
                                val openInWorkspaceId: String? = null) {
    companion object {
        internal val logger: KLogger = KLoggers.logger<LocalWorkspaceParams>()
        val type: ShipType = ShipType("LOCAL")
        const val WORKSPACE_ID_PROPERTY_NAME: String = "fleet.workspace.id"
    }

    /**
     * fullyAutomatic has three states; Protocol, OpenUrl, OpenFiles and OpenProject carry null
     * rather than true or false.
     */
    @Serializable
    enum class ShipStartReason(val fullyAutomatic: Boolean?) {
        Console(true),
        DND(true),
        Restore(true),
        Protocol(null),
        OpenUrl(null),
        OpenFiles(null),
        OpenProject(null),
        New(true),
        UserAction(false),
        NewWindowAction(false),
        LastWindowClosed(false),
        NewAiTemplate(true),
        VcsClone(false);
    }
}

/**
 * Window id and ephemeral flag are stored in the map as raw Long and Boolean values, while the
 * start reason is stored as a JSON string.
 */
private const val WindowIdToReuseKey = "window-id-to-reuse"
private const val StartReasonKey = "start-reason"
private const val IsEphemeralKey = "is-ephemeral"

internal suspend fun processOpenLocalWorkspaceRequest(
  shipScope: ShipScope,
  recentShips: RecentShips,
  dockPaths: DockPaths,
  openRequest: LocalWorkspaceParams,
  transientShipParams: TransientShipParameters,
  defaultShipDescriptor: ShipDescriptor,
  focusTimestamps: Map<ShipId, Long>,
  shipType: ShipType,
  supervisorShipType: ShipType,
): OpenLocalWorkspaceResult = spannedScope("processOpenLocalWorkspaceRequest") {
  processOpenLocalWorkspaceRequestBody(
    openRequest,
    transientShipParams = transientShipParams,
    recentShips = recentShips,
    shipScope = shipScope,
    supervisorShipType = supervisorShipType,
    defaultShipDescriptor = defaultShipDescriptor,
    focusTimestamps = focusTimestamps,
    shipType = shipType,
    dockPaths = dockPaths
  )
}

/**
 * Keeps only local ship types and picks the highest focus timestamp, counting a missing timestamp
 * as 0. For example, with A at 5 and B unrecorded, A wins. On a tie, the first entry in map order
 * is kept, and null is returned when no local ship is running.
 */
internal fun lastFocusedLocalShipHandle(runningShips: Map<ShipId, RunningShipInfo>, focusTimestamps: Map<ShipId, Long>): ShipHandle? =
  runningShips.filter { (_, shipInfo) -> shipInfo.shipType.isLocalShipType() }
    .map { (id, shipInfo) -> id to shipInfo.handle }
    .maxByOrNull { (id, _) -> focusTimestamps[id] ?: 0 }
    ?.second

/**
 * Matches only the exact element, so "--ephemeral=true" does not count. Because the flag starts
 * with "-", pathArgs never treats it as a path.
 */
internal val LocalWorkspaceParams.isEphemeral: Boolean
  get() = args.contains("--ephemeral")

internal val LocalWorkspaceParams.wantsToWait: Boolean
  get() = args.contains("--wait")

internal suspend fun Ship.openFilesAndWait(openRequest: LocalWorkspaceParams): Any? =
  try {
    // Sends the whole request JSON-encoded under the "request" key and suspends until the ship
    // answers.
    perform("openFiles", mapOf("request" to defaultJson.encodeToString(LocalWorkspaceParams.serializer(), openRequest))).await()
  }
  catch (e: CancellationException) {
    // Rethrows if the caller's own coroutine was cancelled. Otherwise the cancellation came from
    // the awaited call, so it is only logged and does not propagate.
    coroutineContext.ensureActive()
    LocalWorkspaceParams.logger.debug { "Cancelled openFiles request $openRequest" }
  }

/**
 * Expands `~` to the user home directory and resolves relative paths against [LocalWorkspaceParams.pwd].
 */
private fun LocalWorkspaceParams.toLocalWorkspaceAbsolutePathOrNull(dockPaths: DockPaths, path: String): Path? {
  // The tilde is expanded only when a home path is known: "~/src" with home "/home/u" becomes
  // "/home/u/src".
  val p = Path(dockPaths.getPath(CommonDockPathKeys.userHomePath)?.let { replaceTilda(path, it) } ?: path)
  return if (pwd != null) {
    // A relative path is joined to pwd using the raw argument string: pwd "/w" and "src/a.kt" give
    // "/w/src/a.kt". Without pwd, a relative path is returned unresolved.
    if (p.isAbsolute) p else Path(pwd, path)
  }
  else {
    p
  }
}

/**
 * Retrieves a list of raw paths from this [LocalWorkspaceParams].
 * The method collects paths from two sources: the value(s) of the `--goto` flag and standalone path arguments.
 *
 * @return A list of [OpenLocalWorkspacePath] instances representing the raw paths.
 */
internal fun LocalWorkspaceParams.rawPaths(): List<OpenLocalWorkspacePath<String>> {
  // --goto values that fail to parse are dropped here rather than failing the request.
  val gotoPaths = args.flagValues(GOTO_FLAG).mapNotNull { parseGotoPath(it) }
  val argumentPaths = args.pathArgs()
    .map { OpenLocalWorkspacePath(it, originalArgument = it, line = null, column = null) }
  // Goto entries come first, so if the same string appears both as --goto and as a bare argument,
  // distinctBy keeps the entry that has line and column.
  return (gotoPaths + argumentPaths).distinctBy { it.path }
}

private const val GOTO_FLAG = "--goto"

/**
 * Resolves the [rawPaths] of this [LocalWorkspaceParams] to absolute paths, keeping the original argument,
 * line and column of each path.
 *
 * Paths that fail to resolve are skipped, and the resulting list contains unique paths.
 *
 * @return A distinct list of [OpenLocalWorkspacePath] objects containing resolved absolute paths along with their metadata.
 */
internal suspend fun LocalWorkspaceParams.allPaths(
  dockPaths: DockPaths,
): List<OpenLocalWorkspacePath<Path>> =
  rawPaths().mapNotNull { path ->
    catching {
      // Any error thrown while resolving is captured by catching, so one bad argument is logged
      // and skipped without dropping the others.
      OpenLocalWorkspacePath(
        path = toLocalWorkspaceAbsolutePathOrNull(dockPaths, path.path)
               ?: error("Failed to resolve ${path.path} (pwd=${pwd})"),
        originalArgument = path.originalArgument,
        line = path.line,
        column = path.column,
      )
    }.getOrElse {
      // The second distinctBy merges different strings that resolve to the same Path, such as
      // "~/a" and "/home/u/a", and keeps the first.
      LocalWorkspaceParams.logger.warn(it) { "Cannot parse argument ${path.originalArgument}, ignoring it" }
      null
    }
  }.distinctBy { it.path }

/**
 * Splits all resolved paths of this [LocalWorkspaceParams] into
 * directories and files based on metadata checks.
 *
 * @return A pair of two lists where the first list contains directory paths
 *         and the second list contains file paths.
 */
internal suspend fun LocalWorkspaceParams.directoriesAndFiles(dockPaths: DockPaths): Pair<List<OpenLocalWorkspacePath<Path>>, List<OpenLocalWorkspacePath<Path>>> {
  val dirs = mutableListOf<OpenLocalWorkspacePath<Path>>()
  val files = mutableListOf<OpenLocalWorkspacePath<Path>>()

  for (path in allPaths(dockPaths)) {
    // metadataOrNull returns null for a path that does not exist, so such a path lands in files,
    // not dirs.
    val md = SystemFileSystem.metadataOrNull(path.path)
    if (md != null && md.isDirectory) {
      dirs.add(path)
    }
    else {
      files.add(path)
    }
  }
  return dirs to files
}

private val gotoRegex = Regex("^(?<filepath>.*?)(:(?<line>\\d+)(:(?<column>\\d+))?)?$")

private fun parseGotoPath(path: String): OpenLocalWorkspacePath<String>? {
  return try {
    val match = gotoRegex.matchEntire(path) ?: error("Failed to match `file[:line[:character]]` pattern")
    val filepath = match.groups["filepath"]?.value ?: error("Failed to get `file` group")
    // originalArgument is rebuilt with the flag prefix. toLongOrNull turns a number too large for
    // Long into null, which keeps the path but drops that position.
    OpenLocalWorkspacePath(filepath,
                           originalArgument="$GOTO_FLAG=$path",
                           line = match.groups["line"]?.value?.toLongOrNull(),
                           column = match.groups["column"]?.value?.toLongOrNull())
  }
  catch (e: IllegalStateException) {
    // Only IllegalStateException, which is what error() throws, is caught here.
    LocalWorkspaceParams.logger.warn(e) { "Cannot parse --goto local path $path, ignoring it" }
    // ignore the argument
    null
  }
}

/**
 * Bare paths are any non-blank arguments not starting with "-", so all flags are excluded and a
 * file named "-x" cannot be passed this way.
 */
private fun Iterable<String>.pathArgs(): List<String> = filter { !it.startsWith("-") && !it.isBlank() }

/**
 * Extracts the value(s) of a given flag from a list of arguments.
 * If a flag appears multiple times, returns all of its values.
 */
private fun Iterable<String>.flagValues(flag: String): List<String> =
  filter { it.startsWith("$flag=") }.map { it.removePrefix("$flag=") }

/**
 * The safe cast yields null when the key is absent or holds a non-Long value, such as an Int.
 */
val TransientShipParameters.windowIdToReuse: Long?
  get() = map[WindowIdToReuseKey] as? Long

/**
 * The stored JSON is decoded with a nullable serializer, so a stored "null" and a missing key both
 * give null.
 */
val TransientShipParameters.startReason: LocalWorkspaceParams.ShipStartReason?
  get() = (map[StartReasonKey] as? String)
    ?.let { defaultJson.decodeFromString(LocalWorkspaceParams.ShipStartReason.serializer().nullable, it) }

/**
 * Map.plus builds a new map, so the receiver is unchanged. Passing null stores null under the key
 * instead of removing it.
 */
fun TransientShipParameters.withWindowIdToReuse(value: Long?): TransientShipParameters {
  return TransientShipParameters(
    map + (WindowIdToReuseKey to value)
  )
}

/**
 * A null reason is encoded as the JSON text "null", which the startReason getter decodes back to
 * null.
 */
fun TransientShipParameters.withStartReason(value: LocalWorkspaceParams.ShipStartReason?): TransientShipParameters {
  return TransientShipParameters(
    map + (StartReasonKey to defaultJson.encodeToString(LocalWorkspaceParams.ShipStartReason.serializer().nullable,
                                                        value))
  )
}

/**
 * A missing key or a non-Boolean value reads as false.
 */
fun TransientShipParameters.isEphemeral(): Boolean = map[IsEphemeralKey] as? Boolean ?: false

/**
 * Stores true, overwriting any earlier value under the key.
 */
internal fun TransientShipParameters.withEphemeral(): TransientShipParameters {
  return TransientShipParameters(
    map + (IsEphemeralKey to true)
  )
}

/**
 * Both the LOCAL type and Air.shipType count as local, which lastFocusedLocalShipHandle depends
 * on.
 */
fun ShipType.isLocalShipType(): Boolean {
  return this == LocalWorkspaceParams.type || this == Air.shipType
}

val StartReason: DockContextElement.Key<LocalWorkspaceParams.ShipStartReason> = DockContextElement.Key("ship/startReason")
