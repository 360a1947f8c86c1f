/*
 * On failure, rejects the promise as E_ACCEPT, using "accept failed" when the exception has no
 * message.
 */
package expo.modules.nearby

import com.google.android.gms.tasks.OnFailureListener
import expo.modules.kotlin.Promise

internal class AcceptConnectionFailureListener(private val promise: Promise) : OnFailureListener {
  override fun onFailure(e: Exception) {
    promise.reject("E_ACCEPT", e.message ?: "accept failed", e)
  }
}
