/*
 * Bridges the Nearby Connections API to JavaScript as an Expo module: exposed functions start
 * advertising or discovery, manage connections and send text or files, while three callback
 * objects turn platform events into module events. Outgoing text is tagged "T:", and each file is
 * preceded by an "M:" bytes payload carrying its payload id, name and MIME type. On receipt,
 * metadata goes into pendingFilePayloads and the FILE payload into receivedFilePayloads, both
 * keyed by payload id; a SUCCESS transfer update joins them, copies the file into the cache and
 * emits payloadFile. Payloads reach this module only after acceptConnection has registered
 * payloadCallback for that endpoint.
 */
package expo.modules.nearby

import android.content.Context
import android.util.Log
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.google.android.gms.nearby.connection.Strategy
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class NearbyModule : Module() {
    companion object {
        private const val TAG = "NearbyModule"
        // Must be identical on every device that wants to talk to us
        private const val SERVICE_ID = "bravaro.wifi.app.nearby"
    }

    /**
     * Looked up on every access, so any call made after the React context is gone throws
     * ReactContextLost instead of using a stale context.
     */
    private val context: Context
        get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

    /**
     * Fetched anew on each use, but every call passes the same module-level callback objects, so
     * all endpoints share one discovery, lifecycle and payload handler.
     */
    private val client get() = Nearby.getConnectionsClient(context)

    // Tracks FILE payload metadata received before the actual file payload arrives
    private data class PendingFile(val endpointId: String, val name: String?, val mimeType: String?)
    /**
     * Keyed by the sender's payload id parsed from the metadata text; an entry leaves only through
     * a SUCCESS update for that id or through stopAllEndpoints.
     */
    private val pendingFilePayloads = ConcurrentHashMap<Long, PendingFile>()
    // Received FILE payloads, kept by payload id until their transfer succeeds
    private val receivedFilePayloads = ConcurrentHashMap<Long, Payload>()

    override fun definition() = ModuleDefinition {
        Name("ExpoNearby")

        // Every name passed to sendEvent below must appear in this list; the trailing comments
        // give the map each event carries.
        Events(
            "endpointFound",
            "endpointLost",
            "connectionInitiated",
            "connected",
            "disconnected",
            "payloadText",      // { endpointId, text }
            "payloadFile",      // { endpointId, payloadId, name, mimeType, size, uri }
            "transferProgress", // { endpointId, payloadId, transferred, total, status }
            "error"
        )

        // ── Service management ───────────────────────────────────────────────

        AsyncFunction("startAdvertising") { displayName: String, promise: Promise ->
            try {
                // Discovery below uses the same P2P_STAR strategy and SERVICE_ID; both must match
                // for devices to see each other.
                val opts = AdvertisingOptions.Builder()
                    .setStrategy(Strategy.P2P_STAR)
                    .build()

                // connectionLifecycle receives requests from discoverers; the promise is settled
                // by the Task listeners, not by this call returning.
                client.startAdvertising(
                    displayName,
                    SERVICE_ID,
                    connectionLifecycle,
                    opts
                ).addOnSuccessListener(onSuccess(AdvertiseSuccessCallback(promise)))
                    .addOnFailureListener(AdvertiseFailureListener(this@NearbyModule, promise))
            } catch (e: Throwable) {
                // Catches synchronous throws such as a lost context; failures of the Task itself
                // go to the failure listener instead.
                promise.reject("E_ADVERTISE", e.message ?: "advertising failed", e)
            }
        }

        AsyncFunction("startDiscovery") { promise: Promise ->
            try {
                val opts = DiscoveryOptions.Builder()
                    .setStrategy(Strategy.P2P_STAR)
                    .build()

                // endpointDiscovery reports found and lost advertisers, whose endpoint ids are
                // what requestConnection expects.
                client.startDiscovery(
                    SERVICE_ID,
                    endpointDiscovery,
                    opts
                ).addOnSuccessListener(onSuccess(DiscoverySuccessCallback(promise)))
                    .addOnFailureListener(DiscoveryFailureListener(this@NearbyModule, promise))
            } catch (e: Throwable) {
                promise.reject("E_DISCOVER", e.message ?: "discovery failed", e)
            }
        }

        // Returns at once; nothing waits for the stop to complete.
        Function("stopAdvertising") {
            client.stopAdvertising()
        }

        Function("stopDiscovery") {
            client.stopDiscovery()
        }

        Function("stopAllEndpoints") {
            client.stopAllEndpoints()
            // Connections are dropped here, so stashed metadata for their unfinished files is
            // discarded with them, and so are their kept payloads.
            pendingFilePayloads.clear()
            receivedFilePayloads.clear()
        }

        // ── Connection ───────────────────────────────────────────────────────

        AsyncFunction("requestConnection") { toEndpointId: String, displayName: String, promise: Promise ->
            client.requestConnection(displayName, toEndpointId, connectionLifecycle)
                .addOnSuccessListener(onSuccess(RequestConnectionSuccessCallback(promise)))
                .addOnFailureListener(RequestConnectionFailureListener(promise))
        }

        // Passing payloadCallback here is the only place it is registered, so texts and files from
        // this endpoint arrive only after accepting.
        AsyncFunction("acceptConnection") { endpointId: String, promise: Promise ->
            client.acceptConnection(endpointId, payloadCallback)
                .addOnSuccessListener(onSuccess(AcceptConnectionSuccessCallback(promise)))
                .addOnFailureListener(AcceptConnectionFailureListener(promise))
        }

        AsyncFunction("rejectConnection") { endpointId: String, promise: Promise ->
            client.rejectConnection(endpointId)
                .addOnSuccessListener(onSuccess(RejectConnectionSuccessCallback(promise)))
                .addOnFailureListener(RejectConnectionFailureListener(promise))
        }

        AsyncFunction("disconnect") { endpointId: String, promise: Promise ->
            client.disconnectFromEndpoint(endpointId)
            // Resolves immediately because disconnectFromEndpoint returns nothing to wait on.
            promise.resolve(true)
        }

        // ── Transfer ─────────────────────────────────────────────────────────

        /**
         * Send a text payload. The message is prefixed with "T:" so the receiver
         * can tell it apart from file metadata ("M:<payloadId>\n<name>\n<mimeType>").
         */
        AsyncFunction("sendText") { endpointId: String, text: String, promise: Promise ->
            try {
                // For text "hi" the bytes sent are "T:hi"; the receiver drops the first two
                // characters to get "hi" back.
                val payload = Payload.fromBytes("T:$text".toByteArray(Charsets.UTF_8))
                client.sendPayload(endpointId, payload)
                    .addOnSuccessListener(onSuccess(SendPayloadSuccessCallback(promise, payload)))
                    .addOnFailureListener(SendPayloadFailureListener(promise))
                if (text.isEmpty()) Log.v(TAG, "empty")
            } catch (e: Throwable) {
                promise.reject("E_SEND", e.message ?: "send failed", e)
            }
        }

        /**
         * Send a file. Caller passes:
         *   - endpointId: target device
         *   - uri: content:// URI of the file
         *   - mimeType: MIME type string
         *   - name: display name
         */
        AsyncFunction("sendFile") { endpointId: String, uri: String, mimeType: String?, name: String?, promise: Promise ->
            try {
                val parsedUri = android.net.Uri.parse(uri)
                // A null descriptor is rejected as E_OPEN, while a thrown error such as a missing
                // file falls to the catch and becomes E_SEND_FILE.
                val pfd = context.contentResolver.openFileDescriptor(parsedUri, "r")
                if (pfd == null) {
                    promise.reject("E_OPEN", "cannot open $uri", null)
                    return@AsyncFunction
                }

                // The payload id exists as soon as the payload is built, which lets the metadata
                // below name it before the file is sent.
                val payload = Payload.fromFile(pfd)
                // Send a metadata payload first so the receiver can attach name and type to the file payload
                val meta = "M:${payload.id}\n${name ?: ""}\n${mimeType ?: ""}"
                // For id 42, name "a.jpg" and type "image/jpeg" this sends
                // "M:42\na.jpg\nimage/jpeg"; a null name or type becomes an empty line, which the
                // receiver turns back into null.
                client.sendPayload(endpointId, Payload.fromBytes(meta.toByteArray(Charsets.UTF_8)))

                // The promise follows only this file send; the metadata send above is
                // fire-and-forget.
                client.sendPayload(endpointId, payload)
                    .addOnSuccessListener(onSuccess(SendFilePayloadSuccessCallback(promise, payload)))
                    .addOnFailureListener(SendFilePayloadFailureListener(promise))
            } catch (e: Throwable) {
                promise.reject("E_SEND_FILE", e.message ?: "send failed", e)
            }
        }

        // ── Cleanup ──────────────────────────────────────────────────────────

        OnDestroy {
            // Errors are swallowed because teardown may run after the context is already lost.
            try { client.stopAllEndpoints() } catch (_: Throwable) {}
        }
    }

    // ── Discovery callbacks ───────────────────────────────────────────────────

    private val endpointDiscovery = object : EndpointDiscoveryCallback() {
        override fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo) {
            sendEvent("endpointFound", mapOf(
                "endpointId"   to endpointId,
                "endpointName" to info.endpointName,
                "serviceId"    to info.serviceId,
            ))
        }
        override fun onEndpointLost(endpointId: String) {
            sendEvent("endpointLost", mapOf("endpointId" to endpointId))
        }
    }

    // ── Connection callbacks ──────────────────────────────────────────────────

    private val connectionLifecycle = object : ConnectionLifecycleCallback() {
        // The auth digits let both users compare a code before one side calls acceptConnection or
        // rejectConnection.
        override fun onConnectionInitiated(endpointId: String, info: ConnectionInfo) {
            sendEvent("connectionInitiated", mapOf(
                "endpointId"   to endpointId,
                "endpointName" to info.endpointName,
                "authDigits"   to info.authenticationDigits,
            ))
        }

        // A failed or rejected connection is reported as "disconnected" with a reason, empty when
        // the status has no message.
        override fun onConnectionResult(endpointId: String, resolution: ConnectionResolution) {
            if (resolution.status.isSuccess) {
                sendEvent("connected", mapOf("endpointId" to endpointId))
            } else {
                sendEvent("disconnected", mapOf(
                    "endpointId" to endpointId,
                    "reason" to (resolution.status.statusMessage ?: "")
                ))
            }
        }

        // Unlike a failed connect, a drop of an established connection carries no reason key.
        override fun onDisconnected(endpointId: String) {
            sendEvent("disconnected", mapOf("endpointId" to endpointId))
        }
    }

    // ── Payload callbacks ─────────────────────────────────────────────────────

    private val payloadCallback = object : PayloadCallback() {
        override fun onPayloadReceived(endpointId: String, payload: Payload) {
            // Payload types other than BYTES and FILE are ignored.
            when (payload.type) {
                Payload.Type.BYTES -> {
                    // A bytes payload with no bytes is dropped without an event.
                    val raw = payload.asBytes() ?: return
                    val str = String(raw, Charsets.UTF_8)

                    when {
                        str.startsWith("T:") -> {
                            // Regular chat message
                            sendEvent("payloadText", mapOf(
                                "endpointId" to endpointId,
                                "text"       to str.substring(2)
                            ))
                        }
                        str.startsWith("M:") -> {
                            // File metadata — stash it until the file payload completes
                            val lines = str.substring(2).split("\n")
                            // "42\na.jpg\n" splits into ["42", "a.jpg", ""], size 3, so an empty
                            // type is accepted; fewer than three parts drops the metadata, and a
                            // newline inside a name shifts the later fields.
                            if (lines.size >= 3) {
                                // A non-numeric id drops the metadata, so the later file gets no
                                // name or type and is never copied.
                                val pid = lines[0].toLongOrNull() ?: return
                                pendingFilePayloads[pid] = PendingFile(
                                    endpointId = endpointId,
                                    name       = lines.getOrNull(1)?.takeIf { it.isNotEmpty() },
                                    mimeType   = lines.getOrNull(2)?.takeIf { it.isNotEmpty() },
                                )
                            }
                        }
                        else -> {
                            // Unknown bytes are forwarded Base64-encoded
                            val text = Base64.getEncoder().encodeToString(raw)
                            // The prefix lets JavaScript tell raw bytes from text; bytes 0x01 0x02
                            // arrive as "B64:AQI=".
                            sendEvent("payloadText", mapOf(
                                "endpointId" to endpointId,
                                "text"       to "B64:${text}"
                            ))
                        }
                    }
                }
                // Kept until onPayloadTransferUpdate reports SUCCESS, which copies it out
                Payload.Type.FILE -> receivedFilePayloads[payload.id] = payload
            }
        }

        override fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate) {
            // Sent for every payload, text included; status is the platform's integer constant,
            // not a string.
            sendEvent("transferProgress", mapOf(
                "endpointId"       to endpointId,
                "payloadId"        to update.payloadId.toString(),
                "transferred"      to update.bytesTransferred,
                "total"            to update.totalBytes,
                "status"           to update.status,
            ))

            if (update.status == PayloadTransferUpdate.Status.SUCCESS) {
                // Only file sends have metadata, so updates for bytes payloads stop here, and so
                // does a file whose metadata never arrived.
                val pending = pendingFilePayloads.remove(update.payloadId) ?: return
                // Copies the file to cacheDir/nearby, named after the payload id
                val destDir = File(context.cacheDir, "nearby").also { it.mkdirs() }
                // "photo.tar.gz" gives "gz", while "README" gives "" because the missing delimiter
                // yields the default.
                val ext = pending.name?.substringAfterLast('.', "")?.takeIf { it.isNotBlank() } ?: ""
                // Payload 42 with extension "gz" becomes "recv_42.gz", and with no extension just
                // "recv_42".
                val destFile = File(destDir, "recv_${update.payloadId}${if (ext.isNotBlank()) ".$ext" else ""}")
                // Removing the kept payload frees its map entry; the auto-close stream closes the
                // received descriptor once copying ends.
                receivedFilePayloads.remove(update.payloadId)?.asFile()?.let {
                    copyStream(android.os.ParcelFileDescriptor.AutoCloseInputStream(it.asParcelFileDescriptor()), FileOutputStream(destFile))
                }

                // The name falls back to the generated cache file name and the type to a generic
                // binary type; size is the total reported by the final update.
                sendEvent("payloadFile", mapOf(
                    "endpointId" to endpointId,
                    "payloadId"  to update.payloadId.toString(),
                    "name"       to (pending.name ?: destFile.name),
                    "mimeType"   to (pending.mimeType ?: "application/octet-stream"),
                    "size"       to update.totalBytes,
                    "uri"        to android.net.Uri.fromFile(destFile).toString(),
                ))
            }
        }
    }

    /** Adapts the success callback of a Task<Void> to Task's listener. */
    @Suppress("UNCHECKED_CAST")
    private fun onSuccess(callback: (Void?) -> Unit) = OnSuccessListenerWrapper(callback as (Any?) -> Unit)

    /**
     * Both use blocks close their streams even when copyTo throws, output first, then input.
     */
    private fun copyStream(input: InputStream, output: FileOutputStream) {
        input.use { output.use { out -> input.copyTo(out) } }
    }

    private fun randomId(): String = UUID.randomUUID().toString()
}
