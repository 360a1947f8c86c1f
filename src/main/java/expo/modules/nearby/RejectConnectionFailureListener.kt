/*
 * On failure, rejects the promise as E_REJECT, using "reject failed" when the exception has no
 * message.
 */
package expo.modules.nearby

import com.google.android.gms.tasks.OnFailureListener
import expo.modules.kotlin.Promise

internal class RejectConnectionFailureListener(private val promise: Promise) : OnFailureListener {
  override fun onFailure(e: Exception) {
    promise.reject("E_REJECT", e.message ?: "reject failed", e)
  }
}
