/*
 * Selects a direct connection for every non-null URI and ignores connection failures; a null URI
 * goes to DebugLog.fail and the result is null.
 */
package app.net

import util.DebugLog
import java.io.IOException
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI

internal object NoProxySelector : ProxySelector() {
  override fun select(uri: URI?) = uri?.let {
    listOf(Proxy.NO_PROXY)
  } ?: let {
    DebugLog.fail("uri must not be null")
    null
  }

  override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) = Unit
}
