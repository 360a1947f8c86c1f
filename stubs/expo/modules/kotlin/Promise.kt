// Stand-in for the Expo modules runtime (the host that loads this module): one JavaScript promise,
// which keeps how it was settled. Only its first settlement counts, as in JavaScript.
package expo.modules.kotlin

class Promise {
  var isSettled = false
    private set
  var value: Any? = null
    private set
  var code: String? = null
    private set
  var message: String? = null
    private set

  fun resolve(value: Any?) = settle(value, null, null)

  fun reject(code: String, message: String?, cause: Throwable?) = settle(null, code, message)

  private fun settle(value: Any?, code: String?, message: String?) {
    if (isSettled) return
    isSettled = true
    this.value = value
    this.code = code
    this.message = message
  }
}
