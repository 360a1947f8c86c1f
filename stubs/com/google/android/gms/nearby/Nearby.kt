// Stand-in for Google Play services' Nearby Connections, which no registry serves: every Context
// is one device of an in-process medium (see connection/ConnectionsClient.kt).
package com.google.android.gms.nearby

import android.content.Context
import com.google.android.gms.nearby.connection.ConnectionsClient
import java.util.WeakHashMap

object Nearby {
  /** The medium: every device there is, by the Context it belongs to. */
  internal val devices = WeakHashMap<Context, ConnectionsClient>()

  @JvmStatic
  fun getConnectionsClient(context: Context): ConnectionsClient =
    synchronized(this) { devices.getOrPut(context) { ConnectionsClient() } }
}
