// Stand-in for the dock's API (fleet.dock.api): the ships that the dock runs. It starts no process.
// Ships are kept in memory; a ship reports what it opened as a real window does, records the actions
// performed on it, and a supervisor records the welcome screens it shows and the launch problems
// it is handed.
package fleet.dock.api

import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/** Every ship ever launched, with its type, params, descriptor and current state. */
class RecentShips {
  internal val mutableState = MutableStateFlow<Map<ShipId, RecentShipInfo>>(emptyMap())
  val state: StateFlow<Map<ShipId, RecentShipInfo>> = mutableState.asStateFlow()
}

class ShipScope(val supervisorShipType: ShipType, val recentShips: RecentShips = RecentShips()) {
  private val running = MutableStateFlow<Map<ShipId, RunningShipInfo>>(emptyMap())
  val ships: StateFlow<Map<ShipId, RunningShipInfo>> = running.asStateFlow()

  /** The time of each ship's last "focus", for the host to pass on. */
  val focusTimes: MutableMap<ShipId, Long> = ConcurrentHashMap()

  /** Launching an id that is already running hands back that ship. */
  fun launchShip(descriptor: ShipDescriptor, type: ShipType, params: ShipParams, transient: TransientShipParameters, shipId: ShipId): ShipHandle {
    ships.value[shipId]?.let { return it.handle }
    val ship = if (type == supervisorShipType) SupervisorShip(this, shipId, descriptor, params, transient)
    else Ship(this, shipId, descriptor, params, transient)
    val handle = ShipHandle(this, ship)
    running.update { it + (shipId to RunningShipInfo(type, handle)) }
    recentShips.mutableState.update { it + (shipId to RecentShipInfo(type, params, ship.state.value, descriptor)) }
    return handle
  }

  internal fun shutdown(handle: ShipHandle, shipId: ShipId) {
    running.update { ships -> if (ships[shipId]?.handle == handle) ships - shipId else ships }
  }

  internal fun reported(shipId: ShipId, state: ShipState) {
    recentShips.mutableState.update { recent -> recent[shipId]?.let { recent + (shipId to it.copy(shipState = state)) } ?: recent }
  }
}

class ShipHandle internal constructor(private val scope: ShipScope, private val ship: Ship) {
  suspend fun await(): Ship = ship

  fun shipIfCompleted(): Ship? = ship

  fun shutdown() {
    scope.shutdown(this, ship.shipId)
  }
}

open class Ship internal constructor(
  internal val scope: ShipScope,
  val shipId: ShipId,
  internal val descriptor: ShipDescriptor,
  params: ShipParams,
  val transient: TransientShipParameters,
) {
  private val mutableState = MutableStateFlow(ShipState(emptyMap()))
  val state: StateFlow<ShipState> = mutableState.asStateFlow()
  val actions: MutableList<Pair<String, Map<String, String>>> = CopyOnWriteArrayList()
  private val locations = LinkedHashSet<String>()
  private val openFiles = LinkedHashSet<String>()
  private val workspaceId: String?

  init {
    // Like a window, a ship opens the paths of its launch args: directories as locations, the rest as
    // files; a ship launched for a workspace reports its id.
    val request = parse(params.json)
    workspaceId = (request?.get("workspaceId") as? JsonPrimitive)?.contentOrNull
    requestedPaths(request).forEach { if (it.isDirectory) locations += it.path else openFiles += it.path }
    report()
  }

  fun perform(action: String, args: Map<String, String> = emptyMap()): Deferred<Any?> {
    actions += action to args
    when (action) {
      "focus" -> scope.focusTimes[shipId] = System.nanoTime()
      "openFiles" -> {
        requestedPaths(parse(args["request"] ?: "")).forEach { if (!it.isDirectory) openFiles += it.path }
        report()
      }
    }
    return CompletableDeferred(Unit)
  }

  private fun report() {
    mutableState.value = ShipState(buildMap {
      put("locations", Json.encodeToString(locations.toList()))
      put("openFiles", Json.encodeToString(openFiles.toList()))
      workspaceId?.let { put("workspaceId", it) }
    })
    scope.reported(shipId, state.value)
  }

  private fun parse(json: String): JsonObject? = runCatching { Json.parseToJsonElement(json).jsonObject }.getOrNull()

  /** The non-flag `args` of a request, `~` being the user's home, resolved against its `pwd`. */
  private fun requestedPaths(request: JsonObject?): List<File> {
    val args = request?.get("args") as? JsonArray ?: return emptyList()
    val pwd = (request["pwd"] as? JsonPrimitive)?.contentOrNull
    return args.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
      .filter { !it.startsWith("-") }
      .map { if (it.startsWith("~")) System.getProperty("user.home") + it.drop(1) else it }
      .map { File(it).let { file -> if (file.isAbsolute || pwd == null) file else File(pwd, it) } }
  }
}

class SupervisorShip internal constructor(
  scope: ShipScope,
  shipId: ShipId,
  descriptor: ShipDescriptor,
  params: ShipParams,
  transient: TransientShipParameters,
) : Ship(scope, shipId, descriptor, params, transient) {
  val welcomeScreens: MutableList<Map<String, String>> = CopyOnWriteArrayList()
  val launchProblems: MutableList<String> = CopyOnWriteArrayList()

  fun showWelcomeScreen(params: Map<String, String>) {
    welcomeScreens += params
  }

  fun handleLaunchShipProblem(problem: String, shipId: ShipId, descriptor: ShipDescriptor): Deferred<Unit> {
    launchProblems += problem
    return CompletableDeferred(Unit)
  }

  /** The supervised ship runs in the same scope, typed by the host's key, under the "ship-id" it is given. */
  fun launchSupervisedShip(host: SupervisorHostInfo, open: OpenSupervisorShip, transient: TransientShipParameters): Deferred<ShipHandle> {
    val params = when (open) {
      is OpenSupervisorShip.Dir -> ShipParams(Json.encodeToString(mapOf("args" to listOf(open.directory))))
      is OpenSupervisorShip.Params -> ShipParams(open.json)
    }
    val id = transient.map["ship-id"] as? ShipId ?: ShipId(UUID.randomUUID().toString())
    return CompletableDeferred(scope.launchShip(descriptor, ShipType(host.key), params, transient, id))
  }
}
