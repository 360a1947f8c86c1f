/*
 * Resolves the promise with true and ignores the Void argument.
 */
package expo.modules.nearby

import expo.modules.kotlin.Promise

internal class DiscoverySuccessCallback(private val promise: Promise) : (Void?) -> Unit {
  override fun invoke(ignored: Void?) {
    promise.resolve(true)
  }
}
