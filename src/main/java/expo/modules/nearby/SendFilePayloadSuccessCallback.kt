/*
 * Resolves the promise with the id of the payload given at construction, converted to a string,
 * and ignores the Void argument.
 */
package expo.modules.nearby

import com.google.android.gms.nearby.connection.Payload
import expo.modules.kotlin.Promise

internal class SendFilePayloadSuccessCallback(private val promise: Promise, private val filePayload: Payload) : (Void?) -> Unit {
  override fun invoke(ignored: Void?) {
    promise.resolve(filePayload.id.toString())
  }
}
