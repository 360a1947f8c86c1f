// Stand-in for the Expo modules runtime (the host that loads this module): the exception a module
// throws when the React context is gone.
package expo.modules.kotlin.exception

object Exceptions {
  class ReactContextLost : IllegalStateException("The React context has been lost")
}
