/*
 * Resolves the promise with the id of the payload given at construction, converted to a string,
 * ignoring the Void argument.
 */
package expo.modules.nearby

import com.google.android.gms.nearby.connection.Payload
import expo.modules.kotlin.Promise

internal class SendPayloadSuccessCallback(private val promise: Promise, private val payload: Payload) : (Void?) -> Unit {
  override fun invoke(ignored: Void?) {
    promise.resolve(payload.id.toString())
  }
}
