// Stand-in for Google Play services' Nearby Connections, which no registry serves. Each client is
// one device of an in-process medium shared by every client in this JVM, with an endpoint id of
// its own: it advertises and discovers by service id and strategy, goes through the connection
// handshake with auth digits that both sides share, accepts, rejects and disconnects, and delivers
// BYTES and FILE payloads (a FILE's bytes copied to a new file for the receiver) with a SUCCESS
// transfer update to both sides. Callbacks run at once on the caller's thread; failures are
// ApiExceptions with a Status.
package com.google.android.gms.nearby.connection

import android.os.ParcelFileDescriptor
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger

class ConnectionsClient internal constructor() {
  private class Advertising(val name: String, val serviceId: String, val strategy: Strategy, val lifecycle: ConnectionLifecycleCallback)
  private class Discovering(val serviceId: String, val strategy: Strategy, val callback: EndpointDiscoveryCallback)
  private class Connection(val peer: ConnectionsClient, val lifecycle: ConnectionLifecycleCallback) {
    /** Set once this side accepted. */
    var payloads: PayloadCallback? = null
  }

  private val id = "%04X".format(lastId.incrementAndGet())
  private var advertising: Advertising? = null
  private var discovering: Discovering? = null
  private val connections = mutableMapOf<String, Connection>()

  fun startAdvertising(name: String, serviceId: String, lifecycle: ConnectionLifecycleCallback, options: AdvertisingOptions): Task<Void> {
    if (advertising != null) return failed(ALREADY_ADVERTISING, "already advertising")
    val ad = Advertising(name, serviceId, options.strategy, lifecycle).also { advertising = it }
    for (peer in others()) peer.discovering?.takeIf { ad.heardBy(it) }?.callback?.onEndpointFound(id, DiscoveredEndpointInfo(serviceId, name))
    return done()
  }

  fun startDiscovery(serviceId: String, callback: EndpointDiscoveryCallback, options: DiscoveryOptions): Task<Void> {
    if (discovering != null) return failed(ALREADY_DISCOVERING, "already discovering")
    val listener = Discovering(serviceId, options.strategy, callback).also { discovering = it }
    for (peer in others()) peer.advertising?.takeIf { it.heardBy(listener) }?.let {
      callback.onEndpointFound(peer.id, DiscoveredEndpointInfo(it.serviceId, it.name))
    }
    return done()
  }

  fun stopAdvertising() {
    val ad = advertising ?: return
    advertising = null
    for (peer in others()) peer.discovering?.takeIf { ad.heardBy(it) }?.callback?.onEndpointLost(id)
  }

  fun stopDiscovery() {
    discovering = null
  }

  fun requestConnection(name: String, endpointId: String, lifecycle: ConnectionLifecycleCallback): Task<Void> {
    val peer = others().find { it.id == endpointId }
    val ad = peer?.advertising ?: return failed(ENDPOINT_UNKNOWN, "unknown endpoint $endpointId")
    val digits = "%04d".format(ThreadLocalRandom.current().nextInt(10000))
    connections[endpointId] = Connection(peer, lifecycle)
    peer.connections[id] = Connection(this, ad.lifecycle)
    lifecycle.onConnectionInitiated(endpointId, ConnectionInfo(ad.name, digits))
    ad.lifecycle.onConnectionInitiated(id, ConnectionInfo(name, digits))
    return done()
  }

  fun acceptConnection(endpointId: String, payloads: PayloadCallback): Task<Void> {
    val connection = connections[endpointId] ?: return failed(ENDPOINT_UNKNOWN, "no connection with $endpointId")
    connection.payloads = payloads
    if (connected(endpointId) != null) {
      connection.lifecycle.onConnectionResult(endpointId, ConnectionResolution(Status(SUCCESS)))
      connection.peer.connections.getValue(id).lifecycle.onConnectionResult(id, ConnectionResolution(Status(SUCCESS)))
    }
    return done()
  }

  fun rejectConnection(endpointId: String): Task<Void> {
    val connection = connections.remove(endpointId) ?: return failed(ENDPOINT_UNKNOWN, "no connection with $endpointId")
    val rejected = ConnectionResolution(Status(CONNECTION_REJECTED, "connection rejected"))
    connection.lifecycle.onConnectionResult(endpointId, rejected)
    connection.peer.connections.remove(id)?.lifecycle?.onConnectionResult(id, rejected)
    return done()
  }

  fun disconnectFromEndpoint(endpointId: String) {
    val connection = connections.remove(endpointId) ?: return
    connection.peer.connections.remove(id)?.lifecycle?.onDisconnected(id)
  }

  fun stopAllEndpoints() {
    stopAdvertising()
    stopDiscovery()
    connections.keys.toList().forEach(::disconnectFromEndpoint)
  }

  fun sendPayload(endpointId: String, payload: Payload): Task<Void> {
    val connection = connected(endpointId) ?: return failed(NOT_CONNECTED, "not connected to $endpointId")
    // This stub puts no size limit on BYTES payloads, unlike the library, which refuses byte
    // arrays larger than ConnectionsClient.MAX_BYTES_DATA_SIZE.
    val bytes = payload.asBytes()
    val copy: Payload
    val size: Long
    if (bytes != null) {
      copy = Payload.received(payload.id, bytes.copyOf())
      size = bytes.size.toLong()
    } else {
      val file = File.createTempFile("payload", null).apply { deleteOnExit() }
      ParcelFileDescriptor.AutoCloseInputStream(payload.asFile()!!.asParcelFileDescriptor()).use { input ->
        file.outputStream().use { input.copyTo(it) }
      }
      copy = Payload.received(payload.id, file)
      size = file.length()
    }
    val update = PayloadTransferUpdate(payload.id, PayloadTransferUpdate.Status.SUCCESS, size, size)
    val receiver = connection.peer.connections.getValue(id).payloads!!
    // Here a FILE payload reaches the receiver only after all its bytes are copied. The library
    // calls onPayloadReceived for a file when the transfer begins and fills the file afterwards.
    receiver.onPayloadReceived(id, copy)
    // This stub sends one SUCCESS update per side and nothing else, whereas the library may first
    // report IN_PROGRESS updates.
    receiver.onPayloadTransferUpdate(id, update)
    connection.payloads!!.onPayloadTransferUpdate(endpointId, update)
    return done()
  }

  private fun others() = Nearby.devices.values.filter { it !== this }

  /** The connection with endpointId once both sides accepted it, else null. */
  private fun connected(endpointId: String) =
    connections[endpointId]?.takeIf { it.payloads != null && it.peer.connections[id]?.payloads != null }

  private fun Advertising.heardBy(listener: Discovering) = serviceId == listener.serviceId && strategy == listener.strategy

  private fun done(): Task<Void> = Tasks.forResult(null)

  private fun failed(code: Int, message: String): Task<Void> = Tasks.forException(ApiException(Status(code, message)))

  private companion object {
    const val SUCCESS = 0
    const val ALREADY_ADVERTISING = 8001
    const val ALREADY_DISCOVERING = 8002
    const val CONNECTION_REJECTED = 8004
    const val ENDPOINT_UNKNOWN = 8011
    const val NOT_CONNECTED = 8013
    val lastId = AtomicInteger()
  }
}
