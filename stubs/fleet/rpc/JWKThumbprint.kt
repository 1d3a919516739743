// Stand-in for the launcher's relay client (fleet.rpc.relay.jwt): the thumbprint that names a session.
package fleet.rpc.relay.jwt

data class JWKThumbprint(val value: String)
