/*
 * Drives two NearbyModule instances, Alice and Bob, against the in-process Nearby stub and checks
 * the promises they settle and the events they send. Each Phone has a Context of its own, so the
 * stub treats the two as separate devices that can find and connect to each other. Calls go
 * through the module definition as JavaScript would, and anything queued on the main looper runs
 * before the asserts. Most tests first run connect(), which advertises, discovers, requests and
 * accepts on both sides in that order, and then read the events each side recorded.
 */
package expo.modules.nearby

import android.content.ContextWrapper
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.Payload
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.AppContext
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NearbyModuleTest {
  /** One phone: the module as the host loads it, with the events it sends. */
  private class Phone(val name: String) {
    /**
     * Each phone needs a ContextWrapper of its own: Nearby.getConnectionsClient keys devices by
     * Context, so sharing the application Context would make Alice and Bob one device.
     */
    val context = ContextWrapper(RuntimeEnvironment.getApplication())
    val appContext = AppContext(context) { event, body -> events += event to body }
    val definition = NearbyModule().also { it.appContext = appContext }.definition()
    val events = mutableListOf<Pair<String, Map<String, Any?>>>()

    fun call(function: String, vararg args: Any?): Promise =
      definition.callAsync(function, *args).also { shadowOf(Looper.getMainLooper()).idle() }

    fun events(event: String) = events.filter { it.first == event }.map { it.second }
  }

  private val a = Phone("Alice")
  private val b = Phone("Bob")

  @After
  fun tearDown() {
    // destroy runs the module's OnDestroy, which onDestroyStopsAllEndpoints expects to disconnect
    // peers. The stub's medium is one per JVM, so a phone left advertising could be found by a
    // later test's phones.
    a.definition.destroy()
    b.definition.destroy()
  }

  private fun assertResolved(expected: Any?, promise: Promise) {
    // A null code means resolved, because the stub Promise sets code only on reject.
    assertEquals(null, promise.code)
    assertEquals(expected, promise.value)
  }

  private fun assertRejected(code: String, promise: Promise) {
    assertTrue(promise.isSettled)
    assertEquals(code, promise.code)
  }

  /** A advertises, B finds and asks it, both accept: the endpoint ids of A at B and of B at A. */
  private fun connect(): Pair<String, String> {
    a.call("startAdvertising", a.name)
    b.call("startDiscovery")
    // This uses last(), not single(), because stopAllEndpointsDisconnectsAndDropsStashedMetadata
    // calls connect twice, and the latest endpointFound belongs to the current round.
    val toA = b.events("endpointFound").last()["endpointId"] as String
    b.call("requestConnection", toA, b.name)
    val toB = a.events("connectionInitiated").last()["endpointId"] as String
    a.call("acceptConnection", toB)
    // Both sides must accept, because the stub reports a connection only after the second accept.
    b.call("acceptConnection", toA)
    return toA to toB
  }

  /** B sends this payload to A as a phone of its own would, past the module. */
  private fun sendRaw(to: String, payload: Payload) {
    // This bypasses B's module. With the same Context the stub returns B's own client, so A sees
    // these bytes as coming from B, while B's module adds nothing of its own.
    Nearby.getConnectionsClient(b.context).sendPayload(to, payload)
  }

  private fun sendRaw(to: String, bytes: String) = sendRaw(to, Payload.fromBytes(bytes.toByteArray()))

  @Test
  fun advertisingIsFoundAndLostAndDiscoveryStops() {
    assertResolved(true, a.call("startAdvertising", a.name))
    assertResolved(true, b.call("startDiscovery"))
    val found = b.events("endpointFound").single()
    assertEquals(a.name, found["endpointName"])
    // The module advertises and discovers under this service id, and the stub only pairs peers
    // whose service id and strategy are equal.
    assertEquals("bravaro.wifi.app.nearby", found["serviceId"])

    // stopAdvertising is a plain Function, so it goes through call, not callAsync.
    a.definition.call("stopAdvertising")
    assertEquals(listOf(mapOf("endpointId" to found["endpointId"])), b.events("endpointLost"))

    b.definition.call("stopDiscovery")
    // Discovery is stopped, so advertising again must not reach B, and endpointFound stays at one.
    a.call("startAdvertising", a.name)
    assertEquals(1, b.events("endpointFound").size)
  }

  @Test
  fun requestAndAcceptConnect() {
    a.call("startAdvertising", a.name)
    b.call("startDiscovery")
    val toA = b.events("endpointFound").single()["endpointId"]
    assertResolved(true, b.call("requestConnection", toA, b.name))
    val atA = a.events("connectionInitiated").single()
    val atB = b.events("connectionInitiated").single()
    assertEquals(b.name, atA["endpointName"])
    // B's view names A and carries the same auth digits A got, since the stub draws one set of
    // digits per request and hands it to both sides.
    assertEquals(mapOf("endpointId" to toA, "endpointName" to a.name, "authDigits" to atA["authDigits"]), atB)

    assertResolved(true, a.call("acceptConnection", atA["endpointId"]))
    // The stub reports a connection result only once both sides have accepted, so a lone accept
    // emits nothing.
    assertTrue(a.events("connected").isEmpty())
    assertResolved(true, b.call("acceptConnection", toA))
    assertEquals(listOf(mapOf("endpointId" to atA["endpointId"])), a.events("connected"))
    assertEquals(listOf(mapOf("endpointId" to toA)), b.events("connected"))
  }

  @Test
  fun rejectConnectionDisconnectsBothSides() {
    a.call("startAdvertising", a.name)
    b.call("startDiscovery")
    val toA = b.events("endpointFound").single()["endpointId"]
    b.call("requestConnection", toA, b.name)
    assertResolved(true, a.call("rejectConnection", a.events("connectionInitiated").single()["endpointId"]))
    // The stub sends a rejected ConnectionResolution to both sides. The test expects the module to
    // turn it into a disconnected event at B, and at A one with a non-empty reason.
    assertEquals(toA, b.events("disconnected").single()["endpointId"])
    assertTrue((a.events("disconnected").single()["reason"] as String).isNotEmpty())
  }

  @Test
  fun disconnectTellsThePeer() {
    val (toA, toB) = connect()
    assertResolved(true, b.call("disconnect", toA))
    // Only the peer hears of a disconnect, because the stub calls onDisconnected on the other
    // side, not on the side that disconnected.
    assertEquals(listOf(mapOf("endpointId" to toB)), a.events("disconnected"))
  }

  @Test
  fun sendTextArrivesWithItsProgress() {
    val (toA, toB) = connect()
    val id = b.call("sendText", toA, "M: hi").value as String
    assertEquals(listOf(mapOf("endpointId" to toB, "text" to "M: hi")), a.events("payloadText"))
    // The payload on the wire is the text behind a "T:" prefix, so transferred and total are 7
    // bytes, not the 5 of "M: hi". The status 1 is SUCCESS.
    val size = "T:M: hi".length.toLong()
    val progress = mapOf("endpointId" to toB, "payloadId" to id, "transferred" to size, "total" to size, "status" to 1)
    assertEquals(listOf(progress), a.events("transferProgress"))
  }

  @Test
  fun sendFileLandsWithItsBytesNameAndType() {
    val (toA, toB) = connect()
    // The received file keeps the extension of the sent name: photo.jpg lands as recv_<id>.jpg,
    // while README, which has no dot, lands as recv_<id>.
    for ((name, landsAs) in listOf("photo.jpg" to ".jpg", "README" to "")) {
      val file = File(b.context.filesDir, name).apply { writeText("the bytes of $name") }
      // The same type is passed for both names and echoed back in the event, so the module is not
      // expected to guess it from the name.
      val id = b.call("sendFile", toA, Uri.fromFile(file).toString(), "image/jpeg", name).value as String
      val event = a.events("payloadFile").last()
      val landed = File(Uri.parse(event["uri"] as String).path!!)
      assertEquals("recv_$id$landsAs", landed.name)
      assertArrayEquals(file.readBytes(), landed.readBytes())
      val expected = mapOf("endpointId" to toB, "payloadId" to id, "name" to name, "mimeType" to "image/jpeg",
        "size" to file.length(), "uri" to event["uri"])
      assertEquals(expected, event)
    }
  }

  @Test
  fun stopAllEndpointsDisconnectsAndDropsStashedMetadata() {
    val (toA, _) = connect()
    val file = File(b.context.filesDir, "late.txt").apply { writeText("late") }
    val payload = Payload.fromFile(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY))
    // This is metadata for the file payload, written as M:<payload id>, then the name and the type
    // on separate lines. It is sent raw before the file, so A stashes it.
    sendRaw(toA, "M:${payload.id}\nlate.txt\ntext/plain")

    a.definition.call("stopAllEndpoints")
    assertEquals(listOf(mapOf("endpointId" to toA)), b.events("disconnected"))
    assertEquals(listOf(mapOf("endpointId" to toA)), b.events("endpointLost"))

    b.definition.call("stopDiscovery")
    val (toAgain, _) = connect()
    // The file whose metadata was stashed before stopAllEndpoints now arrives on a new connection.
    // No payloadFile event shows the stash was cleared.
    sendRaw(toAgain, payload)
    assertTrue(a.events("payloadFile").isEmpty())
  }

  @Test
  fun onDestroyStopsAllEndpoints() {
    val (toA, _) = connect()
    a.definition.destroy()
    assertEquals(listOf(mapOf("endpointId" to toA)), b.events("disconnected"))
  }

  @Test
  fun contextLostRejects() {
    // With the React context gone, calls must reject instead of running without one.
    a.appContext.reactContext = null
    assertRejected("E_ADVERTISE", a.call("startAdvertising", a.name))
    assertTrue(a.call("requestConnection", "0000", a.name).code != null)
  }

  @Test
  fun advertisingOrDiscoveringTwiceSendsErrorAndRejects() {
    a.call("startAdvertising", a.name)
    assertRejected("E_ADVERTISE", a.call("startAdvertising", a.name))
    a.call("startDiscovery")
    assertRejected("E_DISCOVER", a.call("startDiscovery"))
    // Each failed start also sends an error event with a message, two in all.
    assertEquals(2, a.events("error").count { (it["message"] as String).isNotEmpty() })
  }

  @Test
  fun unknownOrUnconnectedEndpointsReject() {
    assertRejected("E_REQUEST", b.call("requestConnection", "FFFF", b.name))
    a.call("startAdvertising", a.name)
    b.call("startDiscovery")
    val toA = b.events("endpointFound").single()["endpointId"]
    // A was found but never connected, so the stub refuses to send to it.
    assertRejected("E_SEND", b.call("sendText", toA, "hi"))
    assertRejected("E_SEND_FILE", b.call("sendFile", toA, "file:///no/such/file", null, null))
  }

  @Test
  fun unknownBytesArriveAsBase64AndBadMetadataIsDropped() {
    val (toA, toB) = connect()
    sendRaw(toA, "hi")
    // This metadata's payload id is not a number, so it must produce no event at all.
    sendRaw(toA, "M:x\nname\ntype")
    // Bytes with no known prefix reach JavaScript as payloadText in Base64 behind "B64:". For
    // example, "hi" becomes aGk=.
    assertEquals(listOf(mapOf("endpointId" to toB, "text" to "B64:aGk=")), a.events("payloadText"))
  }
}
