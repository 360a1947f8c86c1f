/*
 * On failure, logs the exception, sends an "error" event carrying the message through the module,
 * then rejects the promise as E_ADVERTISE; a null message becomes "advertising failed".
 */
package expo.modules.nearby

import android.util.Log
import com.google.android.gms.tasks.OnFailureListener
import expo.modules.kotlin.Promise

internal class AdvertiseFailureListener(private val module: NearbyModule, private val promise: Promise) : OnFailureListener {
  override fun onFailure(e: Exception) {
    Log.e("NearbyModule", "startAdvertising failed", e)
    module.sendEvent("error", mapOf("message" to (e.message ?: "advertising failed")))
    promise.reject("E_ADVERTISE", e.message ?: "advertising failed", e)
  }
}
