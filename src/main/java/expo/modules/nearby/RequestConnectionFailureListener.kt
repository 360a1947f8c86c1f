/*
 * On failure, rejects the promise as E_REQUEST, using "request failed" when the exception has no
 * message.
 */
package expo.modules.nearby

import com.google.android.gms.tasks.OnFailureListener
import expo.modules.kotlin.Promise

internal class RequestConnectionFailureListener(private val promise: Promise) : OnFailureListener {
  override fun onFailure(e: Exception) {
    promise.reject("E_REQUEST", e.message ?: "request failed", e)
  }
}
