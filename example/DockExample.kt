// The start: plays the dock's part with the stand-in dock of stubs/ and hands launcher requests,
// read from standard input one a line, to the library.
package fleet.dock.connectors.example

import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.api.ShipId
import fleet.dock.api.ShipScope
import fleet.dock.api.SupervisorShip
import fleet.dock.api.TransientShipParameters
import fleet.dock.connectors.CommonDockPathKeys
import fleet.dock.connectors.DefaultShipType
import fleet.dock.connectors.DockPathKeys
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.dock.connectors.SupervisorShipType
import fleet.dock.connectors.empty
import fleet.dock.connectors.getDefaultShipDescriptor
import fleet.dock.connectors.processOpenLocalWorkspaceRequest
import java.nio.file.Path
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/** The one argument is the bundled ship descriptor; pwd is the current directory. */
fun main(args: Array<String>) = runBlocking {
  // The home directory feeds two entries: userHomePath itself, and the config path, which becomes
  // <home>/.config/dock-example.
  val home = System.getProperty("user.home")
  // args[0] is read here, so running without the descriptor argument throws before any ship work
  // starts.
  val dockPaths = DockPaths(mapOf(
    CommonDockPathKeys.userHomePath to home,
    CommonDockPathKeys.configPath to Path.of(home, ".config", "dock-example").toString(),
    DockPathKeys.defaultShipDescriptorPath to Path.of(args[0]),
  ))
  // The descriptor lookup and the ship-type properties below read the paths and storage from the
  // coroutine context, so they must run inside this block.
  withContext(dockPaths + LocalStorage()) {
    val descriptor = getDefaultShipDescriptor(coroutineContext)
    val shipType = coroutineContext.DefaultShipType
    val supervisorShipType = coroutineContext.SupervisorShipType
    val scope = ShipScope(supervisorShipType)
    // Counts how many actions and welcome screens of each ship were already printed; with 3
    // actions and 2 seen, drop(2) prints only the third.
    val seenActions = mutableMapOf<ShipId, Int>()
    val seenWelcomeScreens = mutableMapOf<ShipId, Int>()
    val pwd = System.getProperty("user.dir")
    println("Ship descriptor ${descriptor.name} ${descriptor.version.version}; one request a line, pwd $pwd")
    generateSequence(::readLine).forEach { line ->
      val request = LocalWorkspaceParams(args = line.split(' ', '\t').filter { it.isNotBlank() }, pwd = pwd)
      val result = processOpenLocalWorkspaceRequest(scope, scope.recentShips, dockPaths, request, TransientShipParameters.empty(),
                                                    descriptor, scope.focusTimes, shipType, supervisorShipType)
      val ship = result.handle.await()
      println("> ${request.args}: ${result.type} ship ${ship.shipId.id} (${scope.recentShips.state.value[ship.shipId]?.shipType?.id}), state ${ship.state.value.data}")
      // What this request did to each running ship.
      for ((id, info) in scope.ships.value) {
        val running = info.handle.await()
        // Only supervisor ships carry welcome screens; any other ship counts as having none.
        val welcomeScreens = (running as? SupervisorShip)?.welcomeScreens.orEmpty()
        val done = running.actions.drop(seenActions[id] ?: 0).map { (action, args) -> action + (args["request"]?.let { " $it" } ?: "") } +
                   welcomeScreens.drop(seenWelcomeScreens[id] ?: 0).map { "showWelcomeScreen" }
        // The sizes are saved after printing so that the next request lists only what it added.
        seenActions[id] = running.actions.size
        seenWelcomeScreens[id] = welcomeScreens.size
        if (done.isNotEmpty()) println("  ship ${id.id} (${info.shipType.id}): ${done.joinToString()}")
      }
    }
  }
}
