// Stand-in for the Expo modules runtime (the host that loads this module): a module, its
// definition, and the app context through which the host hands it the React Context and takes
// its events. The host calls the definition's functions by name with JavaScript's arguments.
package expo.modules.kotlin.modules

import android.content.Context
import expo.modules.kotlin.Promise

class AppContext(var reactContext: Context?, val onEvent: (String, Map<String, Any?>) -> Unit)

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinition

  fun sendEvent(name: String, body: Map<String, Any?>) = appContext.onEvent(name, body)
}

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  var name: String? = null
    private set
  val events = mutableListOf<String>()
  private val functions = mutableMapOf<String, (List<Any?>) -> Any?>()
  private val asyncFunctions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()
  private var onDestroy: () -> Unit = {}

  init { block() }

  fun Name(name: String) { this.name = name }

  fun Events(vararg names: String) { events += names }

  fun <R> Function(name: String, body: () -> R) { functions[name] = { body() } }

  fun AsyncFunction(name: String, body: (Promise) -> Unit) { asyncFunctions[name] = { _, p -> body(p) } }

  fun <P0> AsyncFunction(name: String, body: (P0, Promise) -> Unit) {
    asyncFunctions[name] = { a, p -> body(a[0] as P0, p) }
  }

  fun <P0, P1> AsyncFunction(name: String, body: (P0, P1, Promise) -> Unit) {
    asyncFunctions[name] = { a, p -> body(a[0] as P0, a[1] as P1, p) }
  }

  fun <P0, P1, P2, P3> AsyncFunction(name: String, body: (P0, P1, P2, P3, Promise) -> Unit) {
    asyncFunctions[name] = { a, p -> body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3, p) }
  }

  fun OnDestroy(body: () -> Unit) { onDestroy = body }

  /** Calls a function as JavaScript does; what it throws reaches the caller. */
  fun call(name: String, vararg args: Any?): Any? = functions.getValue(name)(args.toList())

  /** Calls an async function as JavaScript does; a body that throws rejects the promise. */
  fun callAsync(name: String, vararg args: Any?): Promise = Promise().also { promise ->
    try {
      asyncFunctions.getValue(name)(args.toList(), promise)
    } catch (e: Throwable) {
      promise.reject("ERR_UNEXPECTED", e.message, e)
    }
  }

  fun destroy() = onDestroy()
}
