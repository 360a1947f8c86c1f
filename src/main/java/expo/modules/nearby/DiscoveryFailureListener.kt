/*
 * On failure, logs the exception, sends an "error" event carrying the message through the module,
 * then rejects the promise as E_DISCOVER; a null message becomes "discovery failed".
 */
package expo.modules.nearby

import android.util.Log
import com.google.android.gms.tasks.OnFailureListener
import expo.modules.kotlin.Promise

internal class DiscoveryFailureListener(private val module: NearbyModule, private val promise: Promise) : OnFailureListener {
  override fun onFailure(e: Exception) {
    Log.e("NearbyModule", "startDiscovery failed", e)
    module.sendEvent("error", mapOf("message" to (e.message ?: "discovery failed")))
    promise.reject("E_DISCOVER", e.message ?: "discovery failed", e)
  }
}
