/*
 * On failure, rejects the promise as E_SEND, using "send failed" when the exception has no
 * message.
 */
package expo.modules.nearby

import com.google.android.gms.tasks.OnFailureListener
import expo.modules.kotlin.Promise

internal class SendPayloadFailureListener(private val promise: Promise) : OnFailureListener {
  override fun onFailure(e: Exception) {
    promise.reject("E_SEND", e.message ?: "send failed", e)
  }
}
