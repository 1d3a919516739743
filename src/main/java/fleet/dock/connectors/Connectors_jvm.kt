/*
 * Helpers that reach the dock through the lobby or a coroutine context: one fetches the ship
 * descriptor a workspace session has published, one looks up the launcher path from the context's
 * dock paths, and a context key names a deferred TrustManager.
 */
package fleet.dock.connectors

import fleet.dock.api.DockContextElement
import fleet.dock.api.DockPaths
import fleet.dock.api.ShipDescriptor
import fleet.net.HttpClientApi
import fleet.rpc.relay.jwt.JWKThumbprint
import fleet.rpc.relay.sessionInfo
import fleet.util.serialization.defaultJson

import java.nio.file.Path

import javax.net.ssl.TrustManager

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.Deferred

/**
 * Returns null when sessionInfo yields nothing, but throws IllegalArgumentException when the
 * session exists and its info has no shipBundleDescriptor entry.
 */
suspend fun HttpClientApi.shipDescriptorFromLobby(sessionThumbprint: JWKThumbprint, lobbyAddress: String): ShipDescriptor? {
  val httpClient = httpClient()
  return sessionInfo(httpClient,
                     lobbyAddress,
                     sessionThumbprint)?.run {
    info["shipBundleDescriptor"]
      ?.let {
        defaultJson.decodeFromJsonElement(ShipPluginDescriptorSerializer(), it)
      }
    ?: throw IllegalArgumentException("shipBundleDescriptor not published for workspace ${sessionThumbprint.value}")
  }
}

fun getLauncherPath(coroutineContext: CoroutineContext): Path? = DockPaths.fromContext(coroutineContext).getPath(DockPathKeys.LauncherPath)

val TrustManager: DockContextElement.Key<Deferred<TrustManager>> = DockContextElement.Key("fleet.dock.http.trust.manager")
