// Stand-in for the launcher's network access (fleet.net): hands out the JDK's HTTP client.
package fleet.net

import java.net.http.HttpClient

class HttpClientApi {
  fun httpClient(): HttpClient = HttpClient.newHttpClient()
}
