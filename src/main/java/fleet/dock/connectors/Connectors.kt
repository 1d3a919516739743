/*
 * Reads typed views of ship state, transient launch parameters and ship descriptors, and starts or
 * recovers ships inside a ShipScope. Ship state keeps everything as strings in its data map, so
 * most getters parse JSON or numbers and turn bad input into empty or null values instead of
 * throwing. Launching goes through the supervisor ship, which has the fixed SupervisorShipId:
 * recoverShip picks a supervised launch, the supervisor itself, the welcome screen or a plain
 * launchShip. LocalStorage.withState mirrors a MutableStateFlow into storage while a body runs,
 * and the update helper edits that flow as JSON.
 */
package fleet.dock.connectors

import fleet.dock.api.DockContextElement
import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.api.LocalStorageKey
import fleet.dock.api.LocalStorageState
import fleet.dock.api.OpenSupervisorShip
import fleet.dock.api.RecentShipInfo
import fleet.dock.api.RunningShipInfo
import fleet.dock.api.Ship
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipHandle
import fleet.dock.api.ShipId
import fleet.dock.api.ShipParams
import fleet.dock.api.ShipScope
import fleet.dock.api.ShipState
import fleet.dock.api.ShipType
import fleet.dock.api.SupervisorHostInfo
import fleet.dock.api.SupervisorShip
import fleet.dock.api.TransientShipParameters
import fleet.dock.connectors.localStorage.getString
import fleet.dock.connectors.localStorage.putString
import fleet.modules.api.FleetModuleInfo
import fleet.modules.api.FleetModuleLayer
import fleet.reporting.shared.tracing.span
import fleet.reporting.shared.tracing.spannedScope
import fleet.tracing.runtime.Span
import fleet.util.Os
import fleet.util.UID
import fleet.util.async.use
import fleet.util.logging.KLoggers
import fleet.util.openmap.SerializedValue
import fleet.util.serialization.defaultJson
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.io.path.readText
import kotlin.time.TimeMark
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer

/**
 * Key in the transient parameter map under which the PostInstall value is stored as a JSON string.
 */
private const val PostInstallKey = "post-install-type"

/**
 * Yields null when the entry is missing or is not a String, and also when the stored JSON is the
 * literal null.
 */
val TransientShipParameters.postInstall: PostInstall?
  get() = (map[PostInstallKey] as? String)?.let { defaultJson.decodeFromString(PostInstall.serializer().nullable, it) }

/**
 * A null value is still encoded and stored as the string "null" rather than removing the key, and
 * the getter reads it back as null.
 */
fun TransientShipParameters.withPostInstall(value: PostInstall?): TransientShipParameters =
  TransientShipParameters(map + (PostInstallKey to defaultJson.encodeToString(PostInstall.serializer().nullable, value)))

/**
 * Typed keys for values placed in the dock context; each pairs a value type with a string name and
 * is read as coroutineContext[key]?.value, as the getters below do.
 */
val RuntimeInfo = DockContextElement.Key<Map<String, String>>("runtime.info")
val SurveyNotificationShownTimestamp = DockContextElement.Key<MutableStateFlow<Long>>("survey.notification.shown.timestamp")
val ProxySettings = DockContextElement.Key<Deferred<Map<String, String>>>("proxy.settings")
val MachineId = DockContextElement.Key<Deferred<String>>("machine.id")
val AnonymizedMachineIdGenerator = DockContextElement.Key<(String, String) -> String>("anonymized.machine.id.generator")
val isUnderRosetta = DockContextElement.Key<Lazy<Boolean>>("rosetta.emulation.lazy")
val UserName = DockContextElement.Key<String>("user.name")
val DockApiVersion = DockContextElement.Key<String>("dock.apiVersion")
val ShipStartTime = DockContextElement.Key<TimeMark>("fleet.dock.start.nanos")
val IsNewUser = DockContextElement.Key<Boolean>("fleet.is-new-user")
val DockModuleLayerLoaderKey = DockContextElement.Key<(Any?, Set<FleetModuleInfo>) -> FleetModuleLayer>("fleet.dock.module.layer.loader")
val LatencyReporterKey = DockContextElement.Key<(List<Span>) -> Unit>("fleet.dock.latency.reporter")
val LatencyStatsKey = DockContextElement.Key<Flow<Pair<String, Double>>>("fleet.dock.latency.stats")
val FrameCollectorKey = DockContextElement.Key<FlowCollector<Long>>("fleet.dock.frame.collector")
val CheckForUpdates = DockContextElement.Key<() -> Unit>("fleet.dock.check-for-updates")
val ShellExtensionEnableDisable = DockContextElement.Key<() -> Unit>("fleet.dock.desktop.os.shell-extension.enable-disable")

val SupervisorShipTypeKey = DockContextElement.Key<String>("supervisor.ship.type")

/**
 * Uses the context override when present, otherwise SupervisorShipParams.type.
 */
val CoroutineContext.SupervisorShipType: ShipType
  get() = this[SupervisorShipTypeKey]?.value?.let { ShipType(it) }
          ?: SupervisorShipParams.type

val DefaultShipTypeKey = DockContextElement.Key<String>("default.ship.type")

/**
 * Uses the context override when present, otherwise the local workspace ship type.
 */
val CoroutineContext.DefaultShipType: ShipType
  get() = this[DefaultShipTypeKey]?.value?.let { ShipType(it) }
          ?: LocalWorkspaceParams.type

val ShipState.roots: Set<ShipNamedRoot>
  get() {
    // Named roots take priority; if that JSON fails to decode, the getter falls through to the
    // plain locations entry instead of returning empty.
    data["namedRoots"]?.let { namedRoots ->
      runCatching { defaultJson.decodeFromString(ListSerializer(ShipNamedRoot.serializer()), namedRoots).toSet() }
              .getOrNull()?.let { return it }
    }

    // Plain location paths: each root is named after the last segment of its path.
    data["locations"]?.let { locations ->
      val platform = os?.let { name -> Os.Type.entries.firstOrNull { type -> type.name.equals(name, true) } } ?: Os.INSTANCE.type
      // The OS name stored in the state is matched case-insensitively against Os.Type, and a
      // missing or unknown name falls back to the running OS. For example, os "windows" with path
      // "C:\src\app" gives the name "app", and "/home/u/proj/" gives an empty name.
      val separatorChar = when (platform) {
        Os.Type.Windows -> '\\'
        else -> '/'
      }
      // Malformed locations JSON gives an empty set rather than an exception.
      return runCatching { defaultJson.decodeFromString(ListSerializer(String.serializer()), locations) }
              .getOrNull()?.map { path -> ShipNamedRoot(path.substringAfterLast(separatorChar), path) }?.toSet() ?: setOf()
    }

    // Neither namedRoots nor locations is present.
    return setOf()
  }

val ShipState.openFiles: Set<String>
  get() {
    // A missing entry or malformed JSON yields an empty set.
    data["openFiles"]?.let { openFiles ->
      runCatching { defaultJson.decodeFromString(SetSerializer(String.serializer()), openFiles) }
              .getOrNull()?.let { return it }
    }
    return emptySet()
  }

val ShipState.scratchNames: Set<String>
  get() {
    // Same rule as openFiles: a missing entry or undecodable JSON gives an empty set.
    data["scratchNames"]?.let { scratchNames ->
      runCatching { defaultJson.decodeFromString(SetSerializer(String.serializer()), scratchNames) }
              .getOrNull()?.let { return it }
    }
    return emptySet()
  }

const val NotPersistentKey = "NotPersistentKey"

/**
 * A ship counts as persistent unless the key holds exactly "true", so an absent key means
 * persistent.
 */
val ShipState.isPersistent: Boolean
  get() = data[NotPersistentKey] != "true"

val ShipState.workspaceId: String?
  get() = data["workspaceId"]

val ShipState.workspaceHost: String?
  get() = data["workspaceHost"]

/**
 * A non-numeric port, such as "abc", gives null.
 */
val ShipState.workspacePort: Int?
  get() = data["workspacePort"]?.toIntOrNull()

val ShipState.workspaceSecret: String?
  get() = data["workspaceSecret"]

val ShipState.name: String?
  get() = data["name"]

val ShipState.os: String?
  get() = data["os"]

/**
 * Malformed JSON gives null, which recoverShip treats as not supervised.
 */
val ShipState.supervisedShipParams: SupervisedShipParams?
  get() = data["supervisedShipParams"]?.let { str ->
    runCatching {
      defaultJson.decodeFromString(SupervisedShipParams.serializer(), str)
    }.getOrNull()
  }

/**
 * The default is hosted; only the exact value "false" turns it off.
 */
val ShipState.isHosted: Boolean
  get() = data["isHosted"] != "false"

val ShipState.supervisorName: String?
  get() = data["supervisorName"]

val ShipState.hostName: String?
  get() = data["hostName"]

val ShipState.creationTime: Long?
  get() = data["creationTime"]?.toLongOrNull()

val ShipState.lastLoadedTime: Long?
  get() = data["lastLoadedTime"]?.toLongOrNull()

/**
 * Only the key's presence matters; its value is ignored.
 */
val ShipState.hiddenFromSystemDock: Boolean
  get() = data.containsKey("hiddenFromSystemDock")

/**
 * Branches are tried in order: supervised params, then the supervisor type, then an empty local
 * workspace, then a plain launch. Every branch except the supervised one wraps an already created
 * handle in a completed Deferred, so callers get the same type.
 */
suspend fun ShipScope.recoverShip(shipId: ShipId, shipInfo: RecentShipInfo, additionalParams: TransientShipParameters, supervisorShipType: ShipType, defaultShipDescriptor: ShipDescriptor): Deferred<ShipHandle> {
  val windowId = additionalParams.windowIdToReuse
  return if (shipInfo.shipState.supervisedShipParams != null) {
    // The getter decodes the JSON again on each access, so the compiler cannot smart-cast it and
    // requireNotNull is needed.
    val sspParams = requireNotNull(shipInfo.shipState.supervisedShipParams)
    launchSupervisedShip(sspParams.supervisorBundle, sspParams.supervisorKey, defaultShipDescriptor, sspParams.hostId, shipArgs = SupervisorShipArgs.Params(sspParams.shipParams), shipId = shipId, windowId = windowId)
  }
  else if (shipInfo.shipType == supervisorShipType) {
    CompletableDeferred(launchSupervisor(supervisorShipType, defaultShipDescriptor, true))
  }
  else if (shipInfo.shipType.isLocalShipType() && shipInfo.shipState.roots.isEmpty() && shipInfo.shipState.openFiles.isEmpty() && shipInfo.shipState.scratchNames.isEmpty() && ships.value.containsKey(SupervisorShipId).not()) {
    Connectors.logger.info {
      "Launching welcome screen instead of empty workspace $shipId"
    }
    CompletableDeferred(launchWelcomeScreen(defaultShipDescriptor))
  }
  else {
    CompletableDeferred(launchShip(
            when (shipInfo.shipType) {
              // Built-in ship types use the current default descriptor and ignore the recorded
              // bundle; other types reuse the recorded descriptor when there is one.
              LocalWorkspaceParams.type, WorkspaceServerParams.type, Air.shipType -> defaultShipDescriptor
              else -> shipInfo.shipBundleDescriptor ?: defaultShipDescriptor
            },
            shipInfo.shipType,
            shipInfo.shipParams,
            additionalParams,
            shipId))
  }
}

val LOCAL_SHIP_DESCRIPTOR_KEY = LocalStorageKey("local-ship-descriptor", "0")
val LOCAL_SHIP_DESCRIPTOR_BACKUP_KEY = LocalStorageKey("local-ship-descriptor-backup", "0")
val ShipAutoUpdateEnabledKey = DockContextElement.Key<Boolean>("fleet.ship.autoUpdate")

/**
 * The stored descriptor is used only when auto-update is on and its required dock API version
 * equals dockApiVersion; two nulls count as equal. Otherwise the descriptor file at the default
 * path is read, and the !! throws if that path is not configured.
 */
fun getDefaultShipDescriptor(localStorage: LocalStorage, dockApiVersion: String?, dockPaths: DockPaths, shipAutoUpdateEnabled: Boolean): ShipDescriptor {
  return (if (shipAutoUpdateEnabled) {
    localStorage.global.getString(LOCAL_SHIP_DESCRIPTOR_KEY)?.let {
      val descriptor = defaultJson.decodeFromString(ShipPluginDescriptorSerializer(), it)
      if (descriptor.requiredDockApiVersion == dockApiVersion) descriptor else null
    }
  }
  else null) ?: dockPaths.getPath(DockPathKeys.defaultShipDescriptorPath)!!.readText().let { defaultJson.decodeFromString(ShipPluginDescriptorSerializer(), it) }
}

/**
 * Auto-update counts as off when the key is missing from the context, so only the descriptor file
 * is used.
 */
fun getDefaultShipDescriptor(coroutineContext: CoroutineContext): ShipDescriptor = getDefaultShipDescriptor(LocalStorage.fromContext(coroutineContext),
                                                                                                           coroutineContext[DockApiVersion]?.value,
                                                                                                           DockPaths.fromContext(coroutineContext),
                                                                                                           coroutineContext[ShipAutoUpdateEnabledKey]?.value ?: false)

val ShipDescriptor.requiredDockApiVersion: String?
  get() = meta[KnownShipMeta.DockApiVersion]

/**
 * The expiration is in epoch seconds; a value of 1000 is in the past and so expired, while a
 * missing or non-numeric value means never expired.
 */
val ShipDescriptor.isExpired: Boolean
  get() = meta[KnownShipMeta.ExpirationDate]?.toLongOrNull()?.let { expirationDateEpochSeconds -> expirationDateEpochSeconds < Clock.System.now().epochSeconds } ?: false

fun Ship.focus() {
  perform("focus")
}

suspend fun ShipScope.awaitFrontend(workspaceId: UID): Ship? {
  // Returns the first matching ship that is not a workspace server and awaits its handle; it
  // returns null when the workspace has no such ship.
  return findShips(workspaceId).values.firstOrNull { it.shipType != WorkspaceServerParams.type }?.handle?.await()
}

/**
 * Only ships whose handle has already completed are checked, and their state's workspaceId string
 * is compared with the UID's id.
 */
fun ShipScope.findShips(workspaceId: UID): Map<ShipId, RunningShipInfo> = ships.value.filterValues {
  it.handle.shipIfCompleted()?.state?.value?.workspaceId == workspaceId.id
}

/**
 * A fixed id, so every supervisor launch in this file targets the same ShipId.
 */
val SupervisorShipId = ShipId("SUPERVISOR")

private fun ShipScope.launchSupervisor(supervisorShipType: ShipType, defaultShipDescriptor: ShipDescriptor, recoverLayout: Boolean = false): ShipHandle {
  return launchShip(defaultShipDescriptor, supervisorShipType, SupervisorShipParams.serializer(), SupervisorShipParams(recoverLayout), TransientShipParameters.empty(), SupervisorShipId)
}

suspend fun ShipScope.supervisorShip(defaultShipDescriptor: ShipDescriptor, recoverLayout: Boolean = false): SupervisorShip {
  // The cast throws if the launched ship is not a SupervisorShip.
  return launchSupervisor(coroutineContext.SupervisorShipType, defaultShipDescriptor, recoverLayout).await() as SupervisorShip
}

suspend fun ShipScope.launchWelcomeScreen(defaultShipDescriptor: ShipDescriptor, params: WelcomeScreenParams? = null): ShipHandle {
  // The layout is recovered only when no existing window is being reused.
  val supervisorHandle = launchSupervisor(coroutineContext.SupervisorShipType, defaultShipDescriptor, params?.windowIdToReuse == null)
  val supervisorShip = supervisorHandle.await() as SupervisorShip
  // For an expired descriptor the problem is reported and awaited instead of showing the welcome
  // screen. The finally block shuts down the supervisor even if handling throws, but only when it
  // is the scope's sole ship.
  if (defaultShipDescriptor.isExpired) {
    try {
      supervisorShip.handleLaunchShipProblem(LaunchShipProblems.expired, SupervisorShipId, defaultShipDescriptor).await()
    }
    finally {
      if (ships.value.size == 1) {
        supervisorHandle.shutdown()
      }
    }
    return supervisorHandle
  }
  // The config entry is added only when params are given; otherwise the welcome screen gets an
  // empty map.
  supervisorShip.showWelcomeScreen(buildMap {
    if (params != null) {
      put("config", defaultJson.encodeToString(WelcomeScreenParams.serializer(), params))
    }
  })
  return supervisorHandle
}

/**
 * A single shared instance returned by empty().
 */
private val EmptyTransientShipParams: TransientShipParameters = TransientShipParameters(emptyMap())

fun TransientShipParameters.Companion.empty(): TransientShipParameters = EmptyTransientShipParams

private const val CommandLineArgsKey = "args"

/**
 * Any List passes the cast whatever its element type; a missing or non-list value gives an empty
 * list.
 */
val TransientShipParameters.args: List<String>
  get() = map[CommandLineArgsKey] as? List<String> ?: emptyList()

/**
 * Passing null stores a null entry, which the getter reads as an empty list.
 */
fun TransientShipParameters.withArgs(value: List<String>?): TransientShipParameters = TransientShipParameters(map + (CommandLineArgsKey to value))

private const val ShipIdKey = "ship-id"

val TransientShipParameters.shipId: ShipId?
  get() = map[ShipIdKey] as? ShipId

private fun TransientShipParameters.withShipId(value: ShipId?): TransientShipParameters = TransientShipParameters(map + (ShipIdKey to value))

suspend fun ShipScope.launchSupervisedShip(
  supervisorBundle: String,
  supervisorKey: String,
  defaultShipDescriptor: ShipDescriptor,
  hostId: SerializedValue,
  hostParams: SerializedValue? = null,
  shipArgs: SupervisorShipArgs,
  shipId: ShipId? = null,
  windowId: Long? = null): Deferred<ShipHandle> {
  // Obtains the supervisor first, then asks it to launch the ship, passing the ship and window ids
  // through transient parameters.
  val supervisorShip = supervisorShip(defaultShipDescriptor)
  return supervisorShip.launchSupervisedShip(SupervisorHostInfo(
    supervisorKey,
    supervisorBundle,
    hostId.json.toString(),
    hostParams?.json?.toString(),
  ), when (shipArgs) {
    is SupervisorShipArgs.Dir -> OpenSupervisorShip.Dir(shipArgs.directory)
    is SupervisorShipArgs.Params -> OpenSupervisorShip.Params(shipArgs.params.json.toString())
  }, TransientShipParameters.empty().withWindowIdToReuse(windowId).withShipId(shipId))
}

/**
 * Encodes params with the given serializer; when no id is passed, a random UID becomes the ship
 * id.
 */
fun <T> ShipScope.launchShip(
  shipBundleDescriptor: ShipDescriptor,
  shipType: ShipType,
  kSerializer: KSerializer<T>,
  params: T,
  transientShipParameters: TransientShipParameters,
  shipId: ShipId = ShipId(UID.random().id)): ShipHandle {
  return launchShip(shipBundleDescriptor, shipType, ShipParams(defaultJson.encodeToString(kSerializer, params)), transientShipParameters, shipId)
}

/**
 * Launches the ship, runs body in a child coroutine and shuts the ship down in the finally block
 * once the job is joined, whether body finishes, fails or is cancelled.
 */
suspend fun <T> ShipScope.withShip(
  shipBundleDescriptor: ShipDescriptor,
  shipType: ShipType,
  kSerializer: KSerializer<T>,
  params: T,
  transientShipParameters: TransientShipParameters,
  shipId: ShipId,
  body: suspend CoroutineScope.(shipId: ShipId, shipParams: ShipParams, shipHandle: ShipHandle) -> Unit) {
  val shipParams = ShipParams(defaultJson.encodeToString(kSerializer, params))
  val shipHandle = launchShip(shipBundleDescriptor, shipType, kSerializer, params, transientShipParameters, shipId)
  coroutineScope {
    launch { body(shipId, shipParams, shipHandle) }.use { job ->
      try {
        job.join()
      }
      finally {
        shipHandle.shutdown()
      }
    }
  }
}

val TrustedPluginsStateKey = LocalStorageState.Key(LocalStorageKey("trusted_bundles", "3"))

suspend fun <T> LocalStorage.withState(
  key: LocalStorageState.Key,
  body: suspend CoroutineScope.(state: LocalStorageState) -> T): T = spannedScope("LocalStorage.withState") {
  // The initial value is read once from storage, inside its own tracing span.
  val data = MutableStateFlow(span("read key") { getString(key.key) })
  try {
    // Each value the collector sees is written, and null deletes the key. Because a StateFlow
    // conflates, the collector may skip intermediate values.
    launch {
      data.collect { v ->
        if (v == null) {
          remove(key.key)
        }
        else {
          putString(key.key, v)
        }
      }
    }.use {
      body(LocalStorageState(key, data))
    }
  }
  finally {
    // The final write is needed because the collector can be cancelled before it sees the last
    // value; it stores that value or removes the key.
    data.value?.also { str ->
      putString(key.key, str)
    } ?: remove(key.key)
  }
}

/**
 * Stored text that cannot be decoded is treated as null, so f receives null and its result
 * replaces the bad value.
 */
fun <T> MutableStateFlow<String?>.update(serializer: KSerializer<T>, f: (T?) -> T) {
  update { startV ->
    val oldV = startV?.let {
      runCatching { defaultJson.decodeFromString(serializer, it) }.getOrNull()
    }
    defaultJson.encodeToString(serializer, f(oldV))
  }
}

/**
 * Returns null when the path key is not configured in DockPaths.
 */
fun getAppConfigPath(coroutineContext: CoroutineContext): String? = DockPaths.fromContext(coroutineContext).getPath(CommonDockPathKeys.configPath)

fun getAppLogsPath(coroutineContext: CoroutineContext): String? = DockPaths.fromContext(coroutineContext).getPath(CommonDockPathKeys.logsPath)

fun getAppCachesPath(coroutineContext: CoroutineContext): String? = DockPaths.fromContext(coroutineContext).getPath(CommonDockPathKeys.cachesPath)

fun getUserHomePath(coroutineContext: CoroutineContext): String? = DockPaths.fromContext(coroutineContext).getPath(CommonDockPathKeys.userHomePath)

object Connectors {
  // Used by recoverShip to log when the welcome screen replaces an empty workspace.
  internal val logger = KLoggers.logger<Connectors>()
}
