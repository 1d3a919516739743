/*
 * Decides where a local open-workspace request lands: a recent workspace, a running ship of the
 * same type, the most recently focused window, or a newly launched ship. The request's paths are
 * first split into directories and files. A recent ship whose roots or open files exactly match is
 * recovered and focused. Otherwise files go to a running ship whose root contains one of them, and
 * a request with no paths focuses a window or opens the welcome screen. Ephemeral or waiting
 * requests never reuse recent ships, and the result tags the handle as Running, Recent or New.
 */
package fleet.dock.connectors

import fleet.dock.api.DockPaths
import fleet.dock.api.RecentShipInfo
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipHandle
import fleet.dock.api.ShipId
import fleet.dock.api.ShipScope
import fleet.dock.api.ShipType
import fleet.dock.api.TransientShipParameters
import fleet.util.serialization.defaultJson
import kotlinx.io.files.Path

internal suspend fun processOpenLocalWorkspaceRequestBody(
  openRequest: LocalWorkspaceParams,
  transientShipParams: TransientShipParameters,
  recentShips: RecentShips,
  shipScope: ShipScope,
  supervisorShipType: ShipType,
  defaultShipDescriptor: ShipDescriptor,
  focusTimestamps: Map<ShipId, Long>,
  shipType: ShipType,
  dockPaths: DockPaths,
): OpenLocalWorkspaceResult {

  // If resolving the paths throws, both lists become empty, so the request falls through to the
  // focus-or-welcome-screen branch instead of failing.
  val (directories, files) = runCatching { openRequest.directoriesAndFiles(dockPaths) }.getOrDefault(emptyList<OpenLocalWorkspacePath<Path>>() to emptyList())

  val explicitlyRequestedWorkspaceId = openRequest.openInWorkspaceId
  val windowIdToReuse = transientShipParams.windowIdToReuse

  // Try to find a recent frontend to reuse.
  val recentFrontend: Map.Entry<ShipId, RecentShipInfo>? = if (
    openRequest.isEphemeral || openRequest.wantsToWait
  ) null
  else when {
    /* when directories are the same */
    directories.isNotEmpty() -> {
      // Both sides are compared as sets, so order and duplicates are ignored: a ship with roots b
      // and a matches a request for a and b.
      recentShips.state.value.entries.find { (_, shipInfo) ->
        shipInfo.shipType == shipType &&
        shipInfo.shipState.roots.map { it.path }.toSet() == directories.map { it.path.toString() }.toSet()
      }
    }
    /* OR when we're opening files without an explicitly requested workspace */
    files.isNotEmpty() && explicitlyRequestedWorkspaceId == null -> {
      // find a recent ship of the same type that has exactly these files open
      // and, when a window is to be reused, is not currently running
      recentShips.state.value.entries.find { (shipId, shipInfo) ->

        shipInfo.shipType == shipType &&
        shipInfo.shipState.openFiles == files.map { it.path.toString() }.toSet() &&
        // don't select currently running ships
        (windowIdToReuse == null || !shipScope.ships.value.containsKey(shipId))
      }
    }
    else -> null
  }

  if (recentFrontend != null) {
    // reuse existing frontend
    LocalWorkspaceParams.logger.debug { "Re-using existing frontend $recentFrontend" }
    val (shipId, shipInfo) = recentFrontend
    // This is read before recovery so the result can tell a ship that was already running from one
    // brought back from the recent list.
    val wasRunning = shipScope.ships.value.containsKey(shipId)
    // The first await yields the handle from recovery, and the second await yields the ship behind
    // it.
    val shipHandle = shipScope.recoverShip(shipId, shipInfo, transientShipParams, supervisorShipType, defaultShipDescriptor).await()
    val ship = shipHandle.await()
    ship.perform("focus")
    if (files.isNotEmpty()) {
      // open the files using their original arguments
      val rawFiles = files.map { it.originalArgument }
      LocalWorkspaceParams.logger.info { "Discarding original request processed files $files from arguments ${openRequest.args}, opening files using original arguments $rawFiles instead" }
      // The request's arguments are replaced by the files' original arguments, so the directories
      // are not handed to the ship again.
      val openFilesRequest = openRequest.copy(args = rawFiles)
      ship.perform("openFiles", mapOf("request" to defaultJson.encodeToString(LocalWorkspaceParams.serializer(), openFilesRequest)))
    }
    return OpenLocalWorkspaceResult(shipHandle, if (wasRunning) OpenLocalWorkspaceResult.Type.Running else OpenLocalWorkspaceResult.Type.Recent)
  }

  // can only specify one explicitly requested id
  val explicitlyRequestedShip = explicitlyRequestedWorkspaceId?.let { desiredId ->
    shipScope.ships.value.values.filter { it.shipType == shipType }.firstOrNull { ship ->
      ship.handle.await().state.value.workspaceId == desiredId
    }
  }

  // try to reuse an open frontend to open the request
  val existingShip: ShipHandle? = if (directories.isNotEmpty() || files.isNotEmpty()) {
    // open files in reusable frontend window
    if (files.isEmpty() || windowIdToReuse != null) null else {

      // An explicitly requested ship wins. Otherwise running ships of this type are tried most
      // recently focused first, and ships with no focus timestamp sort last.
      val shipHandle: ShipHandle? = explicitlyRequestedShip?.handle ?: shipScope.ships.value
        .filter { it.value.shipType == shipType }
        .map { it.key to it.value.handle }
        .sortedByDescending { (shipId, shipHandle) -> focusTimestamps[shipId] }
        .find { (shipId, shipHandle) ->
          val ship = shipHandle.await()
          val roots = ship.state.value.roots
          val matchingRoots = roots.filter { dir ->
            val dirPath = generateSequence(Path(dir.path)) { p -> p.parent }.toList().asReversed()
            files.any { file ->
              val filePath = generateSequence(Path(file.path)) { it.parent }.toList().asReversed()
              // Ancestor chains are compared as path prefixes. Root /a/b matches /a/b/c.txt, whose
              // chain starts /, /a, /a/b, but it does not match /a/bc.txt.
              filePath.size >= dirPath.size && filePath.subList(0, dirPath.size) == dirPath
            }
          }
          matchingRoots.isNotEmpty()
        }?.second
      // if no shipHandle to open files in was selected, open in the most recently focused one
      (shipHandle ?: lastFocusedLocalShipHandle(shipScope.ships.value, focusTimestamps))?.let { shipHandle ->
        val ship = shipHandle.await()
        ship.perform("focus")
        // A waiting request suspends until the ship reports the files handled, while the other
        // path only dispatches the serialized request.
        if (openRequest.wantsToWait) {
          ship.openFilesAndWait(openRequest)
        }
        else {
          ship.perform("openFiles", mapOf("request" to defaultJson.encodeToString(LocalWorkspaceParams.serializer(), openRequest)))
        }
        // This handle becomes existingShip and is returned as Running.
        shipHandle
      }
    }
  }
  // focus the most recently focused window or launch the welcome screen
  else (explicitlyRequestedShip?.handle ?: lastFocusedLocalShipHandle(shipScope.ships.value, focusTimestamps))
    ?.also {
      // This branch is reached only when the request resolved no paths.
      it.await().perform("focus")
    } ?: shipScope.launchWelcomeScreen(defaultShipDescriptor)

  existingShip?.let {
    return OpenLocalWorkspaceResult(it, OpenLocalWorkspaceResult.Type.Running)
  }

  // Waiting and ephemeral requests launch with args rebuilt from every resolved path's original
  // argument and with ephemeral transient parameters.
  val shipHandle = if (openRequest.wantsToWait || openRequest.isEphemeral) {
    val specifiedPaths = openRequest.allPaths(dockPaths)
    shipScope.launchShip(
        defaultShipDescriptor,
        shipType,
        LocalWorkspaceParams.serializer(),
        openRequest.copy(args = specifiedPaths.map { it.originalArgument }),
        transientShipParams.withEphemeral())
  }
  else {
    shipScope.launchShip(
        defaultShipDescriptor,
        shipType,
        LocalWorkspaceParams.serializer(),
        openRequest,
        transientShipParams)
  }

  // A waiting request opens its files in the new ship and suspends here until that finishes,
  // before the New result is returned.
  if (openRequest.wantsToWait) {
    val ship = shipHandle.await()

    ship.openFilesAndWait(openRequest)
  }

  return OpenLocalWorkspaceResult(shipHandle, OpenLocalWorkspaceResult.Type.New)
}
