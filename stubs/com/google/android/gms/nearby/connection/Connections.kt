// Stand-in for Google Play services' Nearby Connections, which no registry serves: the options,
// infos and callbacks that ConnectionsClient takes and hands on.
package com.google.android.gms.nearby.connection

import com.google.android.gms.common.api.Status

class Strategy private constructor(private val name: String) {
  override fun toString() = name

  companion object {
    /**
     * This stub offers only P2P_STAR, while the library's Strategy also has P2P_CLUSTER and
     * P2P_POINT_TO_POINT.
     */
    val P2P_STAR = Strategy("P2P_STAR")
  }
}

class AdvertisingOptions private constructor(val strategy: Strategy) {
  class Builder {
    private lateinit var strategy: Strategy
    fun setStrategy(strategy: Strategy) = apply { this.strategy = strategy }
    fun build() = AdvertisingOptions(strategy)
  }
}

class DiscoveryOptions private constructor(val strategy: Strategy) {
  class Builder {
    private lateinit var strategy: Strategy
    fun setStrategy(strategy: Strategy) = apply { this.strategy = strategy }
    fun build() = DiscoveryOptions(strategy)
  }
}

class DiscoveredEndpointInfo(val serviceId: String, val endpointName: String)

class ConnectionInfo(val endpointName: String, val authenticationDigits: String)

class ConnectionResolution(val status: Status)

class PayloadTransferUpdate(val payloadId: Long, val status: Int, val totalBytes: Long, val bytesTransferred: Long) {
  object Status {
    const val SUCCESS = 1
  }
}

abstract class EndpointDiscoveryCallback {
  abstract fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo)
  abstract fun onEndpointLost(endpointId: String)
}

abstract class ConnectionLifecycleCallback {
  abstract fun onConnectionInitiated(endpointId: String, info: ConnectionInfo)
  abstract fun onConnectionResult(endpointId: String, resolution: ConnectionResolution)
  abstract fun onDisconnected(endpointId: String)
}

abstract class PayloadCallback {
  abstract fun onPayloadReceived(endpointId: String, payload: Payload)
  abstract fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate)
}
